/*
 * SlidingBanner that never shows: it reports itself disabled, inflates nothing, gives 0 for layout
 * and stub ids, and returns false from show, showAnimated and onViewInflated.
 */
package com.mivorio.dev94794.app96303;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpBanner
        extends SlidingBanner
{
    @Override
    protected final boolean isEnabled()
    { return false; }

    @Override
    public final View inflate(LayoutInflater inflater)
    { return null; }

    @Override
    protected final boolean onViewInflated(View view)
    { return false; }

    @Override
    protected final int getLayoutId()
    { return 0; }

    @Override
    protected final int getStubId()
    { return 0; }

    @Override
    public final boolean show(Activity activity)
    { return false; }

    @Override
    public final boolean showAnimated(Activity activity, ViewGroup rootView, SlideDirection slideDirection)
    { return false; }
}
