/*
 * An image view that adds pinch zoom, double-tap zoom stepping and gesture handling on top of
 * ImageViewTouchBase. init picks a scale-gesture handler by platform level, wires it to a scale
 * listener, and builds a GestureDetector; onTouchEvent feeds events to both and pulls the scale
 * back into range when a finger lifts.
 */
package com.mivorio.dev94794.app96303;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class ImageViewTouch extends ImageViewTouchBase {
	GestureHandler gestureHandler;
	protected GestureDetector gestureDetector;
	protected GestureListener gestureListener;
	protected ZoomScaleListener scaleListener;

	protected int touchSlop;
	protected float lastScale;
	protected float zoomStep;
	protected int zoomDirection;
	protected boolean scrolled;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Cycles zoom in steps, then back to 1. With maxZoom 3 and zoomStep 1: 1 gives 2, 2 gives 3
	 * since 2+2 exceeds 3 and flips direction, and 3 gives 1.
	 */
	protected final float nextZoom(float zoom, float maxZoom) {
		if (zoomDirection == 1) {
			if (zoom + zoomStep * 2 <= maxZoom) {
				return zoom + zoomStep;
			} else {
				zoomDirection = -1;
				return maxZoom;
			}
		} else {
			zoomDirection = 1;
			return 1.0f;
		}
	}

	@Override
	protected final void init() {
		super.init();

		touchSlop = ViewConfiguration.getTouchSlop();
		gestureListener = new GestureListener(this);
		scaleListener = new ZoomScaleListener(this, (byte) 0);
		// Scale gestures need API level 8; older devices get the fallback handler
		GestureHandler handler;
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
			handler = new LegacyGestureHandler(getContext());
		} else {
			handler = new FroyoGestureHandler(getContext());
		}
		handler.listener = scaleListener;
		gestureHandler = handler;
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
			gestureDetector = new GestureDetector(getContext(), gestureListener);
		} else {
			// The four-argument form is told to ignore multitouch.
			gestureDetector = new GestureDetector(getContext(), gestureListener, null, true);
		}

		lastScale = 1f;
		zoomDirection = 1;
	}

	@Override
	protected final void onMaxZoomChanged(float maxZoom) {
		// A double tap steps by a third of the maximum zoom.
		zoomStep = maxZoom / 3f;
	}

	@Override
	protected final void onScaleChanged(float scale) {
		super.onScaleChanged(scale);

		// lastScale is frozen during a pinch, so it keeps the scale the pinch started from.
		if (!gestureHandler.isInProgress()) {
			lastScale = scale;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureHandler.handleTouch(event);
		// The detector is fed only outside a pinch, so mid-pinch movement is not read as taps or
		// scrolls.
		if (!gestureHandler.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			scrolled = false;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// A scale below 1 snaps back quickly and one above the maximum eases back more slowly;
			// every event is consumed.
			if (getScale() < 1f) {
				zoomTo(1f, 50f);
			}

			if (getScale() > getMaxZoom()) {
				zoomTo(getMaxZoom(), 500f);
			}
			break;
		}
		return true;
	}
}
