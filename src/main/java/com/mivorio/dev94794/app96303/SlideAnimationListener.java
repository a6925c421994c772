/*
 * Registered on a slide-out animation; when the animation ends, the banner view is hidden if it
 * still exists.
 */
package com.mivorio.dev94794.app96303;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Hides the banner once its slide-out animation has ended.
 */
final class SlideAnimationListener implements Animation.AnimationListener
{
	private final WeakReference viewRef;

	SlideAnimationListener(View view)
	{
		// Held weakly, like DelayedAnimationRunnable, so a pending slide keeps no view alive.
		viewRef = new WeakReference(view);
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		View view = (View) viewRef.get();
		if (view != null)
		{
			// GONE rather than INVISIBLE, so the banner's space goes back to the layout; a
			// collected view is skipped.
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}
}
