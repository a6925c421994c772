// Stand-in for the Appayable SDK's entry point (com.edealya.lib), the update/payment service the
// app registers with at start. It reaches no server: it answers as an unpaid service that could
// not be reached, i.e. isPaid is always false and every registered listener is told, on the main
// thread, that the update failed.
package com.edealya.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class Appayable {
	public static final String RESPONSE_UNREACHABLE = "Appayable service unreachable";

	private Appayable() {
	}

	public static void init(Context context, final OnAppayableUpdate listener) {
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onAppayableUpdate(false, RESPONSE_UNREACHABLE);
				}
			});
		}
	}

	public static boolean isPaid(Context context) {
		return false;
	}
}
