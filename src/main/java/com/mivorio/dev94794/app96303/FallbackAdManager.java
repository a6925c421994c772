/*
 * Picks the next banner network to show after the current one fails, keeping all state in static
 * fields that every instance shares. Callers reach it through BannerHandler: AdMobListener calls
 * showNextFallback after a failed request and resetIndex after an ad is received. showNextFallback
 * advances fallbackIndex and scans slots up to maxFallbackCount for an enabled network. It creates
 * that network's adapter on first use, points the adapter back at this manager and inflates its
 * layout into the given root view. The release methods walk every adapter slot and skip any that
 * are still null.
 */
package com.mivorio.dev94794.app96303;

import android.view.View;

/**
 * Global fallback banner ad hosting manager.
 */
public final class FallbackAdManager implements BannerHandler {

    private static final boolean adMobEnabled = false;
    private static final boolean adWhirlEnabled = false;
    /**
     * Evaluates to 7: with adMobEnabled false this is max(0, 7), and with it true it would be
     * max(1, 7), so 7 either way.
     */
    private static final int maxFallbackCount = Math.max(adMobEnabled ? 1 : 0, 7);

    /**
     * Adapters are static, so one created for any instance is reused by all later scans.
     */
    private static AdMobNetwork adMobAdapter;
    private static NoOpBanner adWhirlAdapter;
    private static InMobiNetwork inMobiAdapter;
    private static GreystripeNetwork greystripeAdapter;
    private static LeadBoltNetwork leadBoltAdapter;
    private static VserveNetwork vserveAdapter;
    private static NullAdNetwork nullAdapter;

    private static int adMobId = -1;
    private static int adWhirlId = -1;
    private static int inMobiId = -1;
    private static int greystripeId = 0;
    private static int leadBoltId = -1;
    private static int vserveId = -1;

    private static int adMobIndex = -1;
    private static int adWhirlIndex = -1;
    private static int inMobiIndex = -1;
    private static int greystripeIndex = -1;
    private static int leadBoltIndex = -1;
    private static int vserveIndex = -1;
    private static int nullIndex = -1;

    private static int activeIndex = -1;
    private static boolean fallbackActive = false;
    /**
     * Slot the last scan started from; at 0 the next scan begins at slot 1.
     */
    private static int fallbackIndex = 0;

    static void releaseAll() {
        if (adMobAdapter != null) {
            AdMobNetwork adapter = adMobAdapter;
        }
        if (adWhirlAdapter != null) {
            NoOpBanner adapter = adWhirlAdapter;
        }
        if (inMobiAdapter != null) {
            InMobiNetwork adapter = inMobiAdapter;
        }
        if (leadBoltAdapter != null) {
            LeadBoltNetwork adapter = leadBoltAdapter;
        }
        if (greystripeAdapter != null) {
            GreystripeNetwork adapter = greystripeAdapter;
        }
        if (nullAdapter != null) {
            NullAdNetwork adapter = nullAdapter;
        }
        if (vserveAdapter != null) {
            VserveNetwork adapter = vserveAdapter;
        }
    }

    static void releaseAdapters() {
        if (adMobAdapter != null) {
            AdMobNetwork adapter = adMobAdapter;
        }
        if (adWhirlAdapter != null) {
            NoOpBanner adapter = adWhirlAdapter;
        }
        if (inMobiAdapter != null) {
            InMobiNetwork adapter = inMobiAdapter;
        }
        if (leadBoltAdapter != null) {
            LeadBoltNetwork adapter = leadBoltAdapter;
        }
        if (greystripeAdapter != null) {
            GreystripeNetwork adapter = greystripeAdapter;
        }
        if (nullAdapter != null) {
            NullAdNetwork adapter = nullAdapter;
        }
        if (vserveAdapter != null) {
            VserveNetwork adapter = vserveAdapter;
        }
    }

    static void releaseViews() {
        if (adMobAdapter != null) {
            AdMobNetwork adapter = adMobAdapter;
        }
        if (adWhirlAdapter != null) {
            NoOpBanner adapter = adWhirlAdapter;
        }
        if (inMobiAdapter != null) {
            InMobiNetwork adapter = inMobiAdapter;
        }
        if (leadBoltAdapter != null) {
            LeadBoltNetwork adapter = leadBoltAdapter;
        }
        if (greystripeAdapter != null) {
            GreystripeNetwork adapter = greystripeAdapter;
        }
        if (nullAdapter != null) {
            NullAdNetwork adapter = nullAdapter;
        }
        if (vserveAdapter != null) {
            VserveNetwork adapter = vserveAdapter;
        }
    }

    @Override
    public void resetIndex() {
        // The next showNextFallback pre-increments this to 1, so the scan starts again from the
        // first slot.
        fallbackIndex = 0;
    }

    @Override
    public void showNextFallback(View root) {
        // A null root skips the scan and leaves fallbackIndex unchanged.
        if (root != null) {
            SlidingBanner network = null;
            "getNextFallbackNetwork starting from: ".concat(
                    String.valueOf(fallbackIndex+1));

            // Look through networks based on index's
            for (int i = ++fallbackIndex; i <= maxFallbackCount; i++) {
                // A slot matches only when its network's enable flag is set and i equals that
                // network's index. Each call raises fallbackIndex by one until resetIndex runs.
                // Starting from 0, the first call scans slots 1 to 7 and the second scans 2 to 7.
                // After seven calls the index is 7, so the eighth call starts at 8 and the loop
                // body does not run.
                if (adMobEnabled && i == -1) {
                    // Created on first selection and kept in the static field for later scans.
                    if (leadBoltAdapter == null) {
                        leadBoltAdapter = new LeadBoltNetwork();
                    }
                    network = leadBoltAdapter;
                    "chose LeadBolt, ".concat("index: ").concat(String.valueOf(i));
                    break;
                }
            }

            if (network != null) {
                network.host = this;
                network.dismissed = true;
            }

            if (network != null) {
                // Inflates the chosen network's layout id into root. onViewInflated runs only when
                // a view comes back, and its boolean result is ignored.
                View rootView = AdViewInflater.inflate(root, network.getLayoutId());
                if (rootView != null) {
                    network.onViewInflated(rootView);
                }
            }
        }
    }
}
