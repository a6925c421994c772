// Stand-in for Google Analytics v2's GoogleAnalytics (shrunk name ap). It sends nothing: a(String)
// returns the stand-in tracker; b(boolean), the app opt-out, stops (or resumes) the tracker's
// logging; a(as), the opt-out request, never calls back, so the app's stored enable_analytics
// choice is left as it is.
package com.google.analytics.tracking.android;

import android.content.Context;

public class ap {
	private static final ap INSTANCE = new ap();
	static boolean optedOut;

	public static ap a(Context context) {
		return INSTANCE;
	}

	public bn a(String trackingId) {
		return n.b();
	}

	public void a(as callback) {
	}

	public void b(boolean appOptOut) {
		optedOut = appOptOut;
	}
}
