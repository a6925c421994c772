package com.mivorio.dev94794.app96303;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;

/**
 * Listener to keep the opt- out preference in sync.
 */
final class OptOutSyncListener implements com.google.analytics.tracking.android.as {

    /**
     * Both references come from setupPreferences and are used only inside the callback.
     */
    final SharedPreferences prefs;
    final CheckBoxPreference preference;

    OptOutSyncListener(SharedPreferences prefs, CheckBoxPreference preference) {
        this.prefs = prefs;
        this.preference = preference;
    }

    @Override
    public void a(boolean enabled) {
        // The incoming flag is stored inverted: true writes false and unchecks the box.
        enabled = !enabled;  // Flip flag to properly track opt out state.
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("enable_analytics", enabled);
        prefsEditor.commit();
        // The checkbox is set after the stored value, so the two agree.
        preference.setChecked(enabled);
    }
}
