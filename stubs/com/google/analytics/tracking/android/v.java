// Stand-in for Google Analytics v2's GAServiceManager (shrunk name v). There is nothing to
// dispatch: the dispatch period is accepted and dropped, and c() (dispatch now) does nothing.
package com.google.analytics.tracking.android;

public class v {
	private static final v INSTANCE = new v();

	public static v a() {
		return INSTANCE;
	}

	public void a(int dispatchPeriodSeconds) {
	}

	public void c() {
	}
}
