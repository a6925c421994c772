/*
 * Keeps interstitial ad state in static fields, so every caller in the process shares one copy.
 * Each index field starts at -1, each object reference at null and ready at false. The shown,
 * resumed and back-press callbacks each read activeAd only after checking that it is non-null.
 */
package com.mivorio.dev94794.app96303;

public final class AdStateHolder {

    /**
     * -1 is the starting value for every index field below, before any ad slot has been recorded.
     */
    private static int nextIndex = -1;
    private static int currentIndex = -1;
    private static int pendingIndex = -1;
    private static InterstitialLoader pendingAd = null;
    private static int shownIndex = -1;
    private static InterstitialView playerView = null;
    private static InterstitialRequest adRequest = null;
    private static int resumedIndex = -1;
    private static InterstitialNetwork activeAd = null;
    private static int backPressIndex = -1;
    private static int savedIndex = -1;
    private static int readyIndex = -1;
    private static boolean ready = false;

    static void onAdShown() {
        if (activeAd != null) {
            InterstitialNetwork ad = activeAd;
        }
    }

    static void onActivityResumed() {
        String message = "onActivityResumed: " + activeAd;
        if (activeAd != null) {
            InterstitialNetwork ad = activeAd;
        }
    }

    static void onBackPressed() {
        String message = "onBackPressed: " + activeAd;
        if (activeAd != null) {
            InterstitialNetwork ad = activeAd;
        }
    }

}
