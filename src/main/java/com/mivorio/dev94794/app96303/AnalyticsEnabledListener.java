package com.mivorio.dev94794.app96303;

import android.preference.Preference;

/**
 * Listener to update the analytics enabled status when prefs change.
 */
final class AnalyticsEnabledListener implements Preference.OnPreferenceChangeListener {

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // newValue must be a Boolean; a null would throw when unboxed.
        boolean enabled = (Boolean) newValue;
        // After the flip, true means the box was unchecked.
        enabled = !enabled;  // Flip flag to properly track opt out state.
        if (enabled) {
            // Going to disable tracking, so log event first:
            AnalyticsHelper.trackEvent("Analytics", "Disabled in Prefs");
            // The disable event is logged before this call and before the tracker is reconfigured.
            com.google.analytics.tracking.android.v.a().c();
        }
        // Enable/disable tracking:
        AnalyticsTracker.getInstance().setAppOptOut(enabled);
        // The enable event is logged only after the tracker has been reconfigured.
        if (!enabled) {
            AnalyticsHelper.trackEvent("Analytics", "Enabled in Prefs");
        }
        // Returning true lets the preference store the new value.
        return true;
    }
}
