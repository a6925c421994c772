/*
 * Adapts the platform ScaleGestureDetector to GestureHandler. Touch events go straight to the
 * detector, which calls back into onScale. That call forwards the factor and focus point to the
 * shared listener.
 */
package com.mivorio.dev94794.app96303;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Pinch detection by the platform's ScaleGestureDetector (API level 8 and up); a class of its own
 * so that older devices never load it.
 */
final class FroyoGestureHandler extends GestureHandler implements ScaleGestureDetector.OnScaleGestureListener {
	private final ScaleGestureDetector detector;

	FroyoGestureHandler(Context context) {
		detector = new ScaleGestureDetector(context, this);
	}

	@Override
	boolean handleTouch(MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	@Override
	boolean isInProgress() {
		return detector.isInProgress();
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// With no listener this returns false. By the platform detector's contract, the detector
		// then keeps accumulating movement until a step is handled.
		return listener != null && listener.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Returning true accepts every pinch, so the detector goes on to report onScale steps.
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}
}
