/*
 * Removes dialog 3 and shows a long toast saying track info is unavailable. Unlike the other track
 * info handlers, it changes no dialog fields or flags.
 */
package com.mivorio.dev94794.app96303;

import android.widget.Toast;

final class UnavailableTrackInfoRunnable implements Runnable {
	final Podcast121 podcast;

	UnavailableTrackInfoRunnable(Podcast121 activity) {
		this.podcast = activity;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
	}
}
