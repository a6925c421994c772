// Stand-in for Google Analytics v2's Tracker (shrunk name bn). It sends nothing: unless the app
// has opted out (ap.b(true)), each screen view and event is written to the device log under the
// tag "Analytics" instead; the app version and the anonymize flag are accepted and dropped.
package com.google.analytics.tracking.android;

import android.util.Log;

public class bn {
	public void a(boolean flag) {
	}

	public void b(String appVersion) {
	}

	public void c(String screenName) {
		if (!ap.optedOut) {
			Log.i("Analytics", "view " + screenName);
		}
	}

	/**
	 * The value is left out of the log, whereas GA's sendEvent sends it.
	 */
	public void a(String category, String action, String label, Long value) {
		if (!ap.optedOut) {
			Log.i("Analytics", "event " + category + "/" + action + "/" + label);
		}
	}
}
