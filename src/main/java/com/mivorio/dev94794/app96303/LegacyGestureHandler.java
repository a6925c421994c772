/*
 * Drives a MultiTouchTracker from raw touch events. A second pointer going down starts tracking,
 * moves feed the tracker, and any pointer going up or a cancel stops it. Each move asks onScale
 * for a step; onScale turns the span ratio into a factor for the shared listener.
 */
package com.mivorio.dev94794.app96303;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Pinch detection for devices below API level 8: a MultiTouchTracker fed with the two-pointer
 * events, the factor being the ratio of the pointers' current to previous span.
 */
final class LegacyGestureHandler extends GestureHandler implements ScaleListener {
	private final MultiTouchTracker tracker;

	LegacyGestureHandler(Context context) {
		tracker = new MultiTouchTracker(context, this);
	}

	@Override
	boolean handleTouch(MotionEvent event) {
		// The mask strips the pointer index from the action so pointer-down and pointer-up events
		// match their cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_DOWN:
			// Only the second pointer starts a pinch; a third pointer going down changes nothing.
			if (event.getPointerCount() == 2) {
				tracker.reset();
				// A copy is kept because the platform reuses the event passed in. The copy is
				// recycled when it is replaced.
				tracker.prevEvent = MotionEvent.obtain(event);
				tracker.tracking = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (tracker.tracking && event.getPointerCount() >= 2) {
				tracker.updateState(event);
				// As with the platform detector, a consumed step becomes the new reference.
				if (tracker.listener.onScale(tracker)) {
					tracker.prevEvent.recycle();
					tracker.prevEvent = MotionEvent.obtain(event);
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		// Any pointer leaving ends the pinch, even when two others remain.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			tracker.reset();
			break;
		}
		// Events count as consumed only while a pinch is being tracked.
		return tracker.tracking;
	}

	@Override
	boolean isInProgress() {
		return tracker.tracking;
	}

	@Override
	public boolean onScale(MultiTouchTracker tracker) {
		float previous = tracker.getPreviousSpan();
		// A span of 0 would divide by zero, so no step is reported and the reference event is
		// kept.
		if (listener == null || previous <= 0) {
			return false;
		}
		// Example: a previous span of 200 px and a current span of 250 px give a factor of 1.25.
		return listener.onScale(tracker.getCurrentSpan() / previous, tracker.focusX, tracker.focusY);
	}
}
