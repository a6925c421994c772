/*
 * Base class for banners shown either by inflating a ViewStub in an activity or by adding an
 * inflated view to a container. Subclasses supply the enable flag, stub id, layout id and
 * onViewInflated. show inflates only when AdEligibility allows, gives the view a minimum height of
 * 50 dp, and hides the stub when nothing became visible. showAnimated adds the view to the
 * container and, on tablets, schedules a 500 ms slide off-screen up or down after 20 seconds.
 */
package com.mivorio.dev94794.app96303;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * Abstract class for inflating/showing banners, either through a view stub or
 * added to a container with an optional delayed slide-out animation.
 */
public abstract class SlidingBanner {

    boolean dismissed = false;
    BannerHandler host;
    protected abstract boolean isEnabled();
    protected abstract int getStubId();

    public boolean show(Activity activity) {
        // A disabled banner or a null activity returns false before any view lookup.
        if (!isEnabled() || activity == null) {
            return false;
        }
        ViewStub stub = (ViewStub) activity.findViewById(getStubId());
        // If the stub is not in the activity's current layout, nothing is shown and false is
        // returned.
        if (activity == null || stub == null) {
            return false;
        }
        boolean adVisible = false;
        if (AdEligibility.canShowAds(activity)) {
            float density = activity != null ?
                    activity.getResources().getDisplayMetrics().density : 1.0f;
            // Converts 50 dp to pixels with rounding: density 2.0 gives (int)(100 + 0.5) = 100 px,
            // and density 1.5 gives 75 px.
            int minHeight = (int) (50 * density + 0.5f);
            stub.setLayoutResource(getLayoutId());
            // With View.NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view != null) {
                if (minHeight > 0) view.setMinimumHeight(minHeight);
                // The subclass's result becomes the return value and decides whether the hide step
                // below runs.
                adVisible = onViewInflated(view);
            }
        }
        if (!adVisible) {
            // Collapses the stub when ads are not allowed, inflation produced no view, or the
            // subclass reported failure.
            stub.setVisibility(View.GONE);
        }
        return adVisible;
    }

    public View inflate(LayoutInflater inflater) {
        View view = null;
        int layout = getLayoutId();
        if (isEnabled() && inflater != null) {
            // Inflated without a parent, so the root element's layout params are not applied until
            // a caller adds the view to a container.
            view = inflater.inflate(layout, null);
            if (view != null) {
                // Unlike show, this ignores the subclass's result; any non-null view is returned.
                onViewInflated(view);
            }
        }
        return view;
    }

    public boolean showAnimated(Activity activity, ViewGroup container, SlideDirection direction) {
        boolean adVisible = false;
        if (activity == null || container == null) {
            return adVisible;
        }
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflate(inflater);
        if (view != null) {
            container.addView(view);
            // Visibility is reported as soon as the view is added, whatever onViewInflated
            // returned.
            adVisible = true;
            switch(direction) {
                case DOWN:
                    // Only tablets get the delayed slide-out; on other devices the banner stays in
                    // place.
                    if (TabletCheck.isTablet(activity)) {
                        Handler handler = new Handler();
                        // Moves the view from its place down by one full height of itself, since
                        // toYDelta is 1.0 relative to self.
                        TranslateAnimation slide = new TranslateAnimation(
                                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
                        slide.setDuration(500);
                        slide.setInterpolator(new AccelerateInterpolator(1.0f));
                        slide.setAnimationListener(new SlideAnimationListener(view));
                        // The slide starts 20 seconds after the banner is added, and its events go
                        // to a SlideAnimationListener on the view.
                        handler.postDelayed(new DelayedAnimationRunnable(view, slide), 20000);
                    }
                    break;
                case UP:
                    if (TabletCheck.isTablet(activity)) {
                        Handler handler = new Handler();
                        // Same as DOWN, except toYDelta -1.0 moves the view up by one height of
                        // itself.
                        TranslateAnimation slide = new TranslateAnimation(
                                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
                        slide.setDuration(500);
                        slide.setInterpolator(new AccelerateInterpolator(1.0f));
                        slide.setAnimationListener(new SlideAnimationListener(view));
                        handler.postDelayed(new DelayedAnimationRunnable(view, slide), 20000);
                    }
                    break;
                default:
                    break;
            }
        }
        return adVisible;
    }

    protected abstract int getLayoutId();
    protected abstract boolean onViewInflated(View view);
}
