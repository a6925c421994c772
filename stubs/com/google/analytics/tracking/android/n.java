// Stand-in for Google Analytics v2's EasyTracker (shrunk name n). It sends nothing: activity
// start/stop and the context are accepted and dropped; b() hands out the stand-in tracker.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class n {
	private static final n INSTANCE = new n();
	private static final bn TRACKER = new bn();

	public static n a() {
		return INSTANCE;
	}

	public static bn b() {
		return TRACKER;
	}

	public void a(Context context) {
	}

	public void a(Activity activity) {
	}

	public void b(Activity activity) {
	}
}
