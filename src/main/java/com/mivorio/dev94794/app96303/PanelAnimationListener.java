/*
 * Ties a sliding panel's visibility to an animation's lifetime. The panel is made visible when the
 * animation starts and removed from layout when it ends, so the panel ends hidden whatever it
 * showed before.
 */
package com.mivorio.dev94794.app96303;

import android.view.View;
import android.view.animation.Animation;

/**
 * Listens to the panel's fade-out (R.anim.fade): the panel shows while it plays and is gone once
 * it ends.
 */
final class PanelAnimationListener implements Animation.AnimationListener {
	private final SlidingPanel panel;

	PanelAnimationListener(SlidingPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		panel.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// GONE rather than INVISIBLE, so the hidden panel also gives up its layout space.
		panel.setVisibility(View.GONE);
	}

	/**
	 * The panel's visibility is left as it is on a repeat.
	 */
	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
