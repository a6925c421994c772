package com.mivorio.dev94794.app96303;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.google.ads.c_2;

import java.lang.ref.WeakReference;

/**
 * Ad listener that steps to fallback ads on failure and opens
 * a website when the ad view is tapped.
 */
public final class AdMobListener implements View.OnClickListener, c_2 {

    /**
     * Weak references, so this listener keeps neither the host view nor the handler alive.
     */
    final WeakReference viewRef;
    final int fallbackPrefId;
    final WeakReference fallbackRef;
    final int adViewId;

    /**
     * Constructor
     * @param view View that hosts the ad, will be passed back on fallback.
     * @param adViewId Layout ID of the AdView to be hidden on failure.
     * @param adHost Interface used to step through fallback ads.
     */
    public AdMobListener(View view, int adViewId, BannerHandler adHost) {
        viewRef = new WeakReference(view);
        fallbackPrefId = 0;
        this.adViewId = adViewId;
        "adFallbackHandler ".concat(adHost == null ? "" : "!").concat("= null");
        fallbackRef = new WeakReference(adHost);
    }

    @Override
    public void onClick(View view) {
        Context context = view.getContext();
        if (context != null) {
            // If no activity can handle the URL, a short toast is shown instead of letting the
            // exception escape.
            try {
                IntentUtils.openUrl(context, "http://www.appmaker.example");
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "Error loading URL", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void b() {
        // Reports a click only; no ad state changes.
        AnalyticsHelper.trackAdMobClick();
    }

    @Override
    public void a(com.google.ads.e error) {
        "onFailedToReceiveAd error".concat(String.valueOf(error));
        // Hides the failed ad view and asks the handler for the next network; if the view has been
        // collected, no fallback is tried.
        if (viewRef != null) {
            View view = (View) viewRef.get();
            if (view != null) {
                View adView = view.findViewById(adViewId);
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
                //Try the next network
                BannerHandler adFallbackHandler = (BannerHandler) fallbackRef.get();
                // The handler may already be gone, and then the chain stops here.
                if (adFallbackHandler != null) {
                    adFallbackHandler.showNextFallback(view);
                }
            }
        }

        // The failure is reported even when no fallback could run.
        AnalyticsHelper.trackAdMobFailed();
    }

    @Override
    public void a() {
        AnalyticsHelper.trackAdMobReceived();
        // After a success, resetIndex lets the next failure start again from the first fallback.
        BannerHandler fallbackHandler = (BannerHandler) fallbackRef.get();
        if (fallbackHandler != null) {
            fallbackHandler.resetIndex();
        }
    }
}
