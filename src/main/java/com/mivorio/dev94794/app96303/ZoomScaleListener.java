/*
 * Pinch handler for ImageViewTouch. It multiplies lastScale by the gesture's factor, clamps the
 * result to between 0.9 and the max zoom, and zooms around the focus. The clamped scale is stored
 * for the next step.
 */
package com.mivorio.dev94794.app96303;

final class ZoomScaleListener implements OnScaleListener {
    final ImageViewTouch view;

    private ZoomScaleListener(ImageViewTouch view) {
        this.view = view; }

    ZoomScaleListener(ImageViewTouch view, byte unused) {
        this(view); }

    @Override
    public final boolean onScale(float scaleFactor, float focusX, float focusY) {
        // Setting scrolled stops GestureListener's long press from firing.
        view.scrolled = true;
        // Example: lastScale 2 and factor 1.1 give 2.2 before clamping.
        float scale = view.lastScale * scaleFactor;
        float clampedScale = Math.min(view.getMaxZoom(), Math.max(scale, 0.9F));
        view.zoomTo(clampedScale, focusX, focusY);
        view.lastScale = Math.min(view.getMaxZoom(), Math.max(clampedScale, 0.9F));
        view.zoomDirection = 1;
        view.invalidate();
        return true; }
}
