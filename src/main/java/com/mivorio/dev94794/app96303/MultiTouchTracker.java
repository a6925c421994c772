/*
 * Keeps two-pointer gesture state between MotionEvents. updateState copies the current event and
 * compares its first two pointers with those in prevEvent. It stores the span vectors, focus
 * midpoint, time gap and pressure sums. Spans are computed lazily from the stored vectors, with -1
 * marking a stale value. updateState needs prevEvent set, and both events must carry at least two
 * pointers.
 */
package com.mivorio.dev94794.app96303;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public final class MultiTouchTracker {
    /**
     * An owned copy from MotionEvent.obtain, recycled when replaced or on reset.
     */
    private MotionEvent currentEvent;
    /**
     * updateState reads this as the earlier event but never replaces it.
     */
    MotionEvent prevEvent;
    /**
     * -1 means not yet computed for the current event.
     */
    private float curSpan;
    private float prevSpan;
    private float curVecX;
    private float curVecY;
    private float prevVecX;
    private float prevVecY;
    Context context;
    ScaleListener listener;
    float focusX;
    float focusY;
    float prevAngle;
    long timeDelta;
    float pressureSum;
    float prevPressureSum;
    /**
     * System edge slop from ViewConfiguration, already scaled to pixels.
     */
    float edgeSlop;
    float offsetX;
    float offsetY;
    boolean active;
    boolean tracking;

    public MultiTouchTracker(Context context, ScaleListener listener) { ViewConfiguration configuration = ViewConfiguration.get(context);
        this.context = context;
        this.listener = listener;
        edgeSlop = configuration.getScaledEdgeSlop(); }

    /**
     * Adds the first pointer's view-to-screen offset to the second pointer's local X. Example:
     * getX()=10, getRawX()=110, getX(1)=50 gives 150.
     */
    static float secondPointerRawX(MotionEvent event) {
        float x0 = event.getRawX() - event.getX();
        float x1 = event.getX(1);
        return x0 + x1; }

    /**
     * Same as secondPointerRawX, for the Y axis.
     */
    static float secondPointerRawY(MotionEvent event) {
        float y0 = event.getRawY() - event.getY();
        float y1 = event.getY(1);
        return y0 + y1; }

    /**
     * Recycled events must not be used again, so both references are set to null.
     */
    final void reset() {
        if (prevEvent != null) {
            prevEvent.recycle();
            prevEvent = null; }
        if (currentEvent != null) {
            currentEvent.recycle();
            currentEvent = null; }
        active = false;
        tracking = false; }

    public final float getCurrentSpan() {
        // Example: vector (3, 4) gives span 5.
        if (curSpan == -1.0F) {
            float curVecX = this.curVecX;
            float curVecY = this.curVecY;
            curSpan = (float) Math.sqrt(curVecX * curVecX + curVecY * curVecY);
        }
        return curSpan; }

    public final float getPreviousSpan() {
        if (prevSpan == -1.0F) {
            float prevVecX = this.prevVecX;
            float prevVecY = this.prevVecY;
            prevSpan = (float) Math.sqrt(prevVecX * prevVecX + prevVecY * prevVecY);
        }
        return prevSpan;
    }

    final void updateState(MotionEvent event) {
        MotionEvent prev = prevEvent;
        // The old copy goes back to the pool before it is replaced.
        if (currentEvent != null) {
            currentEvent.recycle();
        }
        currentEvent = MotionEvent.obtain(event);
        // Marks cached spans and angle stale so the getters recompute from the new vectors.
        curSpan = -1.0F;
        prevSpan = -1.0F;
        prevAngle = -1.0F;
        float prev_x0 = prev.getX(0);
        float prev_y0 = prev.getY(0);
        float prev_x1 = prev.getX(1);
        float prev_y1 = prev.getY(1);
        float cur_x0 = event.getX(0);
        float cur_y0 = event.getY(0);
        float cur_x1 = event.getX(1);
        float cur_y1 = event.getY(1);
        float cvx = cur_x1 - cur_x0;
        float cvy = cur_y1 - cur_y0;
        // The previous vector comes from prevEvent, so it matches the current one only if the
        // caller keeps prevEvent up to date.
        prevVecX = prev_x1 - prev_x0;
        prevVecY = prev_y1 - prev_y0;
        curVecX = cvx;
        curVecY = cvy;
        // Midpoint of the two current pointers: (0, 0) and (10, 20) give (5, 10).
        focusX = 0.5F * cvx + cur_x0;
        focusY = 0.5F * cvy + cur_y0;
        // Gap between the two events in milliseconds.
        timeDelta = event.getEventTime() - prev.getEventTime();
        pressureSum = event.getPressure(0) + event.getPressure(1);
        prevPressureSum = prev.getPressure(0) + prev.getPressure(1);
    }
}
