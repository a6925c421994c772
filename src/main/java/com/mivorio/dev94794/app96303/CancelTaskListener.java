package com.mivorio.dev94794.app96303;

import android.content.DialogInterface;

/**
 * Cancelling interrupts trackInfoTask and clears its dialogs and timer. Nothing happens if
 * trackInfoTask is null.
 */
final class CancelTaskListener implements DialogInterface.OnCancelListener {
	final Podcast121 podcast;

	CancelTaskListener(Podcast121 activity) {
		this.podcast = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (podcast.trackInfoTask != null) {
			podcast.trackInfoTask.cancel(true);
			podcast.dismissMediaDialogs();
			podcast.stopNowPlayingUpdater();
			podcast.removeDialog(3);
		}
	}
}
