// Stand-in for Google Analytics v2's GoogleAnalytics (shrunk name ap). It sends nothing: a(String)
// returns the stand-in tracker; b(boolean), the app opt-out, stops (or resumes) the tracker's
// logging and is kept on the device, in a small preferences file of its own that a(Context) reads
// again, so it lasts across starts; a(as), the opt-out request, answers with the kept opt-out.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.content.SharedPreferences;

public class ap {
	private static final ap INSTANCE = new ap();
	static boolean optedOut;
	private static SharedPreferences stored;

	public static ap a(Context context) {
		stored = context.getSharedPreferences("ga_app_opt_out", Context.MODE_PRIVATE);
		optedOut = stored.getBoolean("app_opt_out", false);
		return INSTANCE;
	}

	public bn a(String trackingId) {
		// trackingId is ignored and one shared tracker is returned; GA's getTracker gives a
		// tracker for that ID.
		return n.b();
	}

	public void a(as callback) {
		callback.a(optedOut);
	}

	public void b(boolean appOptOut) {
		optedOut = appOptOut;
		if (stored != null) {
			stored.edit().putBoolean("app_opt_out", appOptOut).commit();
		}
	}
}
