/*
 * Base of the two pinch detectors, holding the listener they both report to.
 */
package com.mivorio.dev94794.app96303;

import android.view.MotionEvent;

/**
 * Turns the touch events of a view into pinch steps for its listener.
 */
abstract class GestureHandler {
	/**
	 * Set from outside; both subclasses report nothing while it is null.
	 */
	OnScaleListener listener;

	/**
	 * Returns whether the event was consumed as part of a pinch.
	 */
	abstract boolean handleTouch(MotionEvent event);

	/** True while a pinch is going on. */
	abstract boolean isInProgress();
}
