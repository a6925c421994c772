/*
 * Callback for one step of a pinch gesture, reporting the relative scale and its focus point.
 */
package com.mivorio.dev94794.app96303;

/**
 * Receives a pinch step: the factor since the previous step and its focus point in view pixels.
 * Returning true makes the next factor relative to this step.
 */
interface OnScaleListener {
	boolean onScale(float scaleFactor, float focusX, float focusY);
}
