// Stand-in for Google Analytics v2's Tracker (shrunk name bn). It sends nothing: views, events,
// the app version and the anonymize flag are accepted and dropped.
package com.google.analytics.tracking.android;

public class bn {
	public void a(boolean flag) {
	}

	public void b(String appVersion) {
	}

	public void c(String screenName) {
	}

	public void a(String category, String action, String label, Long value) {
	}
}
