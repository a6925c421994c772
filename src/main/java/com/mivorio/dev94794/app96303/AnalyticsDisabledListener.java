package com.mivorio.dev94794.app96303;

import android.preference.Preference;

/**
 * Listener to update the analytics disabled status when prefs change.
 */
final class AnalyticsDisabledListener implements Preference.OnPreferenceChangeListener {

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // True when the box is being unchecked; a null newValue would throw when unboxed.
        boolean disabled = !(Boolean) newValue;
        if (disabled) {
            // Going to disable tracking, so log event first:
            AnalyticsHelper.trackEvent("Analytics", "Disabled in Prefs");
            // The disable event is logged before this call, the enable event only on the other
            // path.
            com.google.analytics.tracking.android.v.a().c();
        }
        EmptyHolder holder = EmptyHolderSingleton.INSTANCE;
        if (!disabled) {
            AnalyticsHelper.trackEvent("Analytics", "Enabled in Prefs");
        }
        // Returning true accepts the change so it is saved.
        return true;
    }
}
