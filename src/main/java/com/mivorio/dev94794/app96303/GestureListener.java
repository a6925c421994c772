/*
 * Turns gestures on an ImageViewTouch into view actions. A double tap animates a zoom to the next
 * level around the tap point. Fling and scroll pan the view. A long press performs a long click
 * unless the view has scrolled. A confirmed single tap performs a click. Fling and scroll are
 * ignored when either event has several pointers or the view's gesture handler reports a gesture
 * in progress.
 */
package com.mivorio.dev94794.app96303;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class GestureListener extends GestureDetector.SimpleOnGestureListener {
    final ImageViewTouch view;

    GestureListener(ImageViewTouch view) {
        this.view = view; }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        float scale = view.getScale();
        float targetScale = view.nextZoom(scale, view.getMaxZoom());
        // Clamps to between 0.9 and the max zoom. Storing it in lastScale lets ZoomScaleListener's
        // next pinch start from this scale.
        float clampedScale = Math.min(view.getMaxZoom(), Math.max(targetScale, 0.9F));
        view.lastScale = clampedScale;
        view.animateZoomTo(clampedScale, e.getX(), e.getY(), 200.0F);
        view.invalidate();
        return super.onDoubleTap(e); }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1 || view.gestureHandler.isInProgress()) return false;
        // Pans by a third of the fling velocity, e.g. 900 px/s gives a 300 px pan.
        view.animatePanBy(velocityX / 3.0F, velocityY / 3.0F);
        view.invalidate();
        return super.onFling(e1, e2, velocityX, velocityY); }

    @Override
    public final void onLongPress(MotionEvent e) { super.onLongPress(e);
        if (!view.scrolled) { view.performLongClick();
            ImageViewTouch.notifyLongPress(); } }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (e1 == null || e2 == null) return false;
        if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1 || view.gestureHandler.isInProgress()) return false;
        // At scale 1.0, scrolling does nothing.
        if (view.getScale() == 1.0F) return false;
        view.panBy(-distanceX, -distanceY);
        view.invalidate();
        return super.onScroll(e1, e2, distanceX, distanceY); }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {
        if (view.performClick()) return true;
        return super.onSingleTapConfirmed(e); }
}
