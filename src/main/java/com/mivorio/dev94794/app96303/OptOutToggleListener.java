package com.mivorio.dev94794.app96303;

/**
 * Listener to update the app when the opt- out preference changes.
 */
final class OptOutToggleListener implements com.google.analytics.tracking.android.as {
    final AnalyticsTracker owner;

    OptOutToggleListener(AnalyticsTracker owner) {
        this.owner = owner;
    }

    @Override
    public void a(boolean optedOut) {
        // Stores the inverse of the incoming flag; a null appContext skips the write.
        boolean enabled = !optedOut;
        AnalyticsHelper.setAnalyticsEnabled(owner.appContext, enabled);
    }
}
