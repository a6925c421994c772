/*
 * Scale listener that ignores the tracker and always returns true.
 */
package com.mivorio.dev94794.app96303;

public class DefaultScaleListener implements ScaleListener {
    @Override
    public boolean onScale(MultiTouchTracker detector) {
        return true;
    }
}
