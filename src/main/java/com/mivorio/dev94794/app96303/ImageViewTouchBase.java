/*
 * Keeps two matrices: baseMatrix, recomputed by fit() for every new drawable or changed layout,
 * and userMatrix, which fit() resets to identity. Every change to userMatrix ends with
 * setImageMatrix of their product from currentMatrix. zoomTo and panBy correct the position with
 * getCenterOffset after moving, while translateBy does not. Subclasses follow the zoom through
 * onScaleChanged and onMaxZoomChanged. Animations are posted to animationHandler.
 */
package com.mivorio.dev94794.app96303;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that fits its drawable into the view (centred, aspect kept) and zooms and pans it
 * on top of that fit. Scale 1 is the fitted size; points and distances are in view pixels.
 */
public class ImageViewTouchBase extends ImageView {
	// The fit of the drawable into the view; the zoom and pan (userMatrix) apply after it.
	private final Matrix baseMatrix = new Matrix();
	private final Matrix userMatrix = new Matrix();
	/**
	 * Reused by every currentMatrix call, so its contents are replaced each time.
	 */
	private final Matrix displayMatrix = new Matrix();
	/**
	 * Scratch array for reading userMatrix values.
	 */
	private final float[] values = new float[9];
	/**
	 * The drawable the current fit was computed for; onLayout compares it with getDrawable() to
	 * notice a swap.
	 */
	private Drawable fitted;
	/**
	 * Both sizes stay 0 when there is no drawable or the view has no size yet; getCenterOffset
	 * then returns (0, 0).
	 */
	private float drawableWidth;
	private float drawableHeight;
	private float maxZoom = 3f;
	// Runs the zoom and pan animations on the UI thread.
	protected final Handler animationHandler = new Handler();

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	protected void init() {
		// MATRIX scale type is needed for setImageMatrix to take effect.
		setScaleType(ScaleType.MATRIX);
	}

	/** Called after every change of the zoom, with the new scale. */
	protected void onScaleChanged(float scale) {
	}

	/** Called whenever a new image or view size sets the maximum zoom. */
	protected void onMaxZoomChanged(float maxZoom) {
	}

	/** Nothing listens for long presses beyond the view's own long click, which the caller performs. */
	static void notifyLongPress() {
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// ImageView's constructor sets android:src before this class's fields exist; onLayout fits it.
		if (userMatrix != null) {
			fit();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// A layout change or a new drawable refits, which also drops any zoom and pan.
		if (changed || getDrawable() != fitted) {
			fit();
		}
	}

	/** Fits the drawable into the view and resets the zoom to 1. */
	private void fit() {
		fitted = getDrawable();
		float width = getWidth();
		float height = getHeight();
		baseMatrix.reset();
		userMatrix.reset();
		drawableWidth = 0;
		drawableHeight = 0;
		if (fitted != null && width > 0 && height > 0) {
			// A drawable without its own size (a colour) fills the view.
			drawableWidth = fitted.getIntrinsicWidth() > 0 ? fitted.getIntrinsicWidth() : width;
			drawableHeight = fitted.getIntrinsicHeight() > 0 ? fitted.getIntrinsicHeight() : height;
			// Example: a 2000x1000 image in a 1000x500 view gives fit 0.5 and no offset, and
			// maxZoom max(3, 4) = 4. A 100x100 image in the same view gives fit 5, a 250 px left
			// offset, and maxZoom 3.
			float fit = Math.min(width / drawableWidth, height / drawableHeight);
			baseMatrix.setScale(fit, fit);
			baseMatrix.postTranslate((width - drawableWidth * fit) / 2, (height - drawableHeight * fit) / 2);
			// At least 3 times the fit, and far enough to show the image at twice its own size.
			maxZoom = Math.max(3f, 2f / fit);
		}
		// With nothing to fit, maxZoom keeps its previous value but is still reported.
		onMaxZoomChanged(maxZoom);
		setImageMatrix(currentMatrix());
		onScaleChanged(1f);
	}

	private Matrix currentMatrix() {
		displayMatrix.set(baseMatrix);
		// User zoom and pan apply after the fit, in view coordinates.
		displayMatrix.postConcat(userMatrix);
		return displayMatrix;
	}

	public float getScale() {
		// userMatrix is only scaled uniformly, so MSCALE_X is the zoom relative to the fit, and
		// translation does not change it.
		userMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	public float getMaxZoom() {
		return maxZoom;
	}

	/** Zooms to scale around (centerX, centerY), then keeps the image centred or at the edges. */
	public void zoomTo(float scale, float centerX, float centerY) {
		// Example: at scale 2, zoomTo(3, ...) applies a factor of 1.5 around the given point.
		float delta = scale / getScale();
		userMatrix.postScale(delta, delta, centerX, centerY);
		RectF offset = getCenterOffset();
		translateBy(offset.left, offset.top);
		onScaleChanged(getScale());
	}

	/** Zooms to scale around the view's centre over durationMs. */
	public void zoomTo(float scale, float durationMs) {
		animateZoomTo(scale, getWidth() / 2f, getHeight() / 2f, durationMs);
	}

	public void animateZoomTo(float scale, float centerX, float centerY, float durationMs) {
		float oldScale = getScale();
		// The last argument is the scale change per millisecond; e.g. 1 to 3 over 200 ms gives
		// 0.01.
		animationHandler.post(new ZoomAnimation(this, durationMs, System.currentTimeMillis(), oldScale,
				(scale - oldScale) / durationMs, centerX, centerY));
	}

	/** Moves the image, then pulls it back where it would leave a gap or lose its centring. */
	public void panBy(float dx, float dy) {
		userMatrix.postTranslate(dx, dy);
		RectF offset = getCenterOffset();
		translateBy(offset.left, offset.top);
	}

	/** Moves the image without any bounds check. */
	public void translateBy(float dx, float dy) {
		userMatrix.postTranslate(dx, dy);
		setImageMatrix(currentMatrix());
	}

	/** Pans by (dx, dy), easing out over 500 ms (CenterAnimation). */
	public void animatePanBy(float dx, float dy) {
		animationHandler.post(new CenterAnimation(this, System.currentTimeMillis(), dx, dy));
	}

	/**
	 * The move (left = dx, top = dy) that centres the image along an axis where it is smaller than
	 * the view, or closes the gap at an edge where it is larger. (0, 0) when nothing is needed.
	 */
	public RectF getCenterOffset() {
		RectF offset = new RectF();
		if (drawableWidth > 0) {
			RectF image = new RectF(0, 0, drawableWidth, drawableHeight);
			currentMatrix().mapRect(image);
			// Each axis is corrected on its own, so a wide image can be clamped horizontally and
			// centred vertically.
			offset.left = offsetAlong(image.left, image.right, getWidth());
			offset.top = offsetAlong(image.top, image.bottom, getHeight());
		}
		return offset;
	}

	private static float offsetAlong(float start, float end, float size) {
		if (end - start < size) {
			// Example: an image spanning 100..300 in a 1000 px view moves by 300 to 400..600,
			// which centres it. An image spanning -500..900 moves right by 100 to close the gap at
			// the far edge.
			return (size - (end - start)) / 2 - start;
		}
		if (start > 0) {
			return -start;
		}
		return end < size ? size - end : 0;
	}
}
