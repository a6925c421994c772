package com.mivorio.dev94794.app96303;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Runnable that starts an animation on a weakly referenced view,
 * unless the view is gone.
 */
final class DelayedAnimationRunnable implements Runnable {
    private final WeakReference viewRef;
    private final Animation animation;

    /**
     * Constructor
     * @param v View to be animated.
     * @param anim Animation.
     */
	public DelayedAnimationRunnable(View v, Animation anim) {
		// Held weakly so a pending post does not keep a detached view alive.
		viewRef = new WeakReference(v);
		animation = anim;
	}

    /**
     * Run animation.
     */
    public void run() {
    	View v = (View) viewRef.get();
        Animation anim = animation;
        // Skips if the view was collected, no animation was given, or the view is GONE; INVISIBLE
        // views still animate.
        if (v != null && anim != null && v.getVisibility() != View.GONE) {
	    	v.startAnimation(anim);
	    }
    }
}
