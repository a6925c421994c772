package com.mivorio.dev94794.app96303;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Helper class for working with analytics.
 */
public final class AnalyticsHelper {

    /**
     * No method in this class reassigns these flags, so each branch below is fixed for the life of
     * the process.
     */
    private static boolean gaEnabled = true;

    private static boolean fallbackEnabled = true;

    private static boolean debugEnabled = false;

    /**
     * Track starting.
     * @param context Application context.
     */
    static void trackStart(Context context) {
        // Each enabled system is started on its own; turning one flag off leaves the others
        // running.
        if (gaEnabled) {
            com.google.analytics.tracking.android.n.a().a(context);
        }
        if (fallbackEnabled) {
            // start ignores a null context, and only the first call that creates a tracker
            // installs its listener and crash handler.
            AnalyticsTracker.getInstance().start(context);
        }
        if (debugEnabled) {
            EmptyHolder holder = EmptyHolderSingleton.INSTANCE;
        }
    }

    /**
     * Track stopping.
     * @param activity The activity stopping.
     */
    static void trackActivityStop(Activity activity) {
        if (gaEnabled) {
            com.google.analytics.tracking.android.n.a().b(activity);
        }
        if (fallbackEnabled) {
            AnalyticsTracker.getInstance().stop();
        }
        if (debugEnabled) {
            EmptyHolder holder = EmptyHolderSingleton.INSTANCE;
        }
    }

    /**
     * Track screen view.
     * @param activity Activity being shown.
     * @param name Screen name.
     */
    static void trackScreen(Activity activity, String name) {
        if (gaEnabled) {
            com.google.analytics.tracking.android.n.a().a(activity);
        }
        if (fallbackEnabled) {
            AnalyticsTracker.getInstance().trackView(name);
        }
        if (debugEnabled) {
            EmptyHolder holder = EmptyHolderSingleton.INSTANCE;
        }
    }

    /**
     * Send a Google Analytics screen view.
     * @param name Screen name.
     */
    static void sendScreenView(String name) {
        // Goes to Google Analytics only; the fallback tracker gets screen names through
        // trackScreen.
        if (gaEnabled) {
            com.google.analytics.tracking.android.n.a();
            com.google.analytics.tracking.android.n.b().c(name);
        }
    }

    /**
     * Track event.
     * @param category Event category.
     * @param action Event action.
     */
    static void trackEvent(String category, String action) {
        // Sent to both systems with no label; the fallback tracker replaces a null label with the
        // package name.
        sendEvent(category, action, null);
        sendFallbackEvent(category, action, null);
        if (debugEnabled) {
            EmptyHolder holder = EmptyHolderSingleton.INSTANCE;
        }
    }

    /**
     * Send a Google Analytics event.
     * @param category Event category.
     * @param action Event action.
     * @param label Event label.
     */
    static void sendEvent(String category, String action, String label) {
        if (gaEnabled) {
            com.google.analytics.tracking.android.n.a();
            com.google.analytics.tracking.android.n.b().a(category, action, label, null);
        }
    }

    /**
     * Send a custom event.
     * @param category Event category.
     * @param action Event action.
     * @param label Event label.
     */
    static void sendFallbackEvent(String category, String action, String label) {
        if (fallbackEnabled) {
            AnalyticsTracker.getInstance().sendEvent(category, action, label, null);
        }
    }

    /**
     * Sync UI with analytics settings.
     * @param activity Preferences activity.
     */
    static void setupPreferences(SherlockPreferenceActivity activity) {
        // With every flag off, the preferences screen gets no analytics entries at all.
        if (isAnalyticsEnabled()) {
            // Show opt-out prefs if analytics is enabled:
            activity.addPreferencesFromResource(R.xml.analytics_prefs);
            // findPreference returns null when the key is not in the XML; then no listener is
            // installed.
            CheckBoxPreference prefCheckBox = (CheckBoxPreference) activity.findPreference(
                    "enable_analytics");
            if (prefCheckBox != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                if (prefs != null) {
                    // The listener stores the inverse of the flag it receives under
                    // "enable_analytics" and sets the checkbox to the same value.
                    OptOutSyncListener optOutListener = new OptOutSyncListener(prefs, prefCheckBox);
                    if (fallbackEnabled) {
                        // Install opt-out listener for custom analytics events:
                        AnalyticsTracker.getInstance().setOptOutListener(optOutListener);
                        // Checkbox changes then reconfigure the fallback tracker through
                        // AnalyticsEnabledListener.
                        prefCheckBox.setOnPreferenceChangeListener(new AnalyticsEnabledListener());
                    } else if (debugEnabled) {
                        EmptyHolder holder = EmptyHolderSingleton.INSTANCE;
                        // Without the fallback tracker, checkbox changes only log the enable and
                        // disable events.
                        prefCheckBox.setOnPreferenceChangeListener(new AnalyticsDisabledListener());
                    }
                }
            }
        }
    }

    /**
     * Sync preference with analytics setting.
     * @param context Application context.
     * @param enabled True if analytics enabled.
     */
    static void setAnalyticsEnabled(Context context, boolean enabled) {
        // A null context is ignored rather than treated as an error.
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putBoolean("enable_analytics", enabled);
                // commit writes to storage before returning.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Read whether analytics is enabled in the preferences.
     * @param context Application context.
     */
    static boolean isEnabledInPrefs(Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs != null) {
                // A missing key reads as true, so analytics stays on until the user turns it off.
                return prefs.getBoolean("enable_analytics", true);
            }
        }
        // No context or no preferences reads as false, the opposite of the missing-key default.
        return false;
    }

    /**
     * Report that an AdMob ad was received.
     */
    static void trackAdMobReceived() {
        trackEvent("AdMob", "Received");
    }

    /**
     * Report that an AdMob click through was detected.
     */
    static void trackAdMobClick() {
        trackEvent("AdMob", "Clicked");
    }

    /**
     * Report that an AdMob ad request failed.
     */
    static void trackAdMobFailed() {
        trackEvent("AdMob", "Failed (Nothing Received)");
    }

    /**
     * Is analytics enabled.
     * @return True if any analytics system enabled.
     */
    static boolean isAnalyticsEnabled() {
        // True if any one flag is set; with the values above this is always true.
        return gaEnabled || fallbackEnabled || debugEnabled;
    }
}
