package com.mivorio.dev94794.app96303;

/**
 * Callback that receives the tracker on each scale step and returns a boolean.
 */
public interface ScaleListener {
    boolean onScale(MultiTouchTracker multiTouchTracker);
}
