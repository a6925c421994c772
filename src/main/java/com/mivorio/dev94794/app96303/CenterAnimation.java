/*
 * Runnable that eases the view's translation toward (startX, startY) over 500 ms. It reposts
 * itself on the view's animation handler each frame. When time runs out, it pans away any
 * remaining center offset.
 */
package com.mivorio.dev94794.app96303;

import android.graphics.RectF;

final class CenterAnimation implements Runnable {
    final ImageViewTouchBase view;
    final float duration;
    final long startTime;
    final float startX;
    final float startY;
    float lastX;
    float lastY;

    CenterAnimation(ImageViewTouchBase view, long startTime, float startX, float startY) {
        this.view = view;
        duration = 500;
        this.startTime = startTime;
        this.startX = startX;
        this.startY = startY;
        lastX = 0;
        lastY = 0; }

    @Override
    public final void run() {
        long now = System.currentTimeMillis();
        float currentMs = Math.min(duration, now - startTime);
        float newX = CubicEaseOut.easeOutCubic(currentMs, startX, duration);
        float newY = CubicEaseOut.easeOutCubic(currentMs, startY, duration);
        // Moves only by the change since the last frame, so the steps add up to the full eased
        // offset.
        view.translateBy(newX - lastX, newY - lastY);
        lastX = newX;
        lastY = newY;
        if (currentMs < duration) { view.animationHandler.post(this);
        } else { RectF centerRect = view.getCenterOffset();
            if (centerRect.left != 0.0F || centerRect.top != 0.0F) view.panBy(centerRect.left, centerRect.top); } }
}
