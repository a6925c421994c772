/*
 * A SlidingBanner that reports itself disabled and does nothing. It inflates no view, returns
 * false from both show methods and from onViewInflated, and gives 0 for both its layout and stub
 * ids.
 */
package com.mivorio.dev94794.app96303;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad network that does nothing.
 */
public class NullAdNetwork extends SlidingBanner {
    @Override
    protected boolean isEnabled() {
        return false;
    }

    @Override
    public View inflate(LayoutInflater inflater) {
        // Returns null instead of a view, so callers that inflate through this method must handle
        // a missing view.
        return null;
    }

    @Override
    public boolean show(Activity activity) {
        return false;
    }

    @Override
    public boolean showAnimated(Activity activity, ViewGroup group, SlideDirection slideDirection) {
        return false;
    }

    @Override
    protected boolean onViewInflated(View adView) {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected int getStubId() {
        return 0;
    }
}
