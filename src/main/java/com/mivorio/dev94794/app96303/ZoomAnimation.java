/*
 * Runnable that changes the view's scale linearly over duration milliseconds around a fixed focus
 * point. It calls zoomTo on each frame and reposts itself on the view's animation handler until
 * time runs out.
 */
package com.mivorio.dev94794.app96303;

final class ZoomAnimation implements Runnable {
    final ImageViewTouchBase view;
    final float duration;
    final long startTime;
    final float startScale;
    final float scaleDelta;
    final float focusX;
    final float focusY;

    ZoomAnimation(ImageViewTouchBase view, float duration, long startTime, float startScale, float scaleDelta, float focusX, float focusY) {
        this.view = view;
        this.duration = duration;
        this.startTime = startTime;
        this.startScale = startScale;
        this.scaleDelta = scaleDelta;
        this.focusX = focusX;
        this.focusY = focusY; }

    @Override
    public final void run() {
        long now = System.currentTimeMillis();
        // Capping at duration makes the last frame land exactly on startScale + scaleDelta ×
        // duration.
        float currentMs = Math.min(duration, now - startTime);
        // scaleDelta is per millisecond: going from 1 to 2 over 200 ms needs 0.005, and at 100 ms
        // the scale is 1.5.
        float targetScale = startScale + scaleDelta * currentMs;
        view.zoomTo(targetScale, focusX, focusY);
        if (currentMs < duration) {
            view.animationHandler.post(this); } }
}
