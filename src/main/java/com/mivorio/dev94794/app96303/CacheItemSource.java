/*
 * Lists every cache and playback status an episode URL can have, and ties each status to a string
 * resource for its label.
 */
package com.mivorio.dev94794.app96303;

import android.content.Context;

/**
 * Cache and playback status of one episode URL. Values travel by name() and are read back with
 * valueOf.
 */
public enum CacheItemSource {
	/**
	 * A label id of 0 marks a status with no label; getLabel checks for it so that getString is
	 * never called with 0.
	 */
	NONE(0),
	QUEUED(R.string.status_queued),
	DOWNLOADING(R.string.status_downloading),
	DOWNLOADED(R.string.status_downloaded),
	READY(R.string.status_ready),
	PLAYING(R.string.status_playing),
	STREAMING(R.string.status_streaming),
	PAUSED(R.string.status_paused),
	STOPPED(R.string.status_stopped),
	ERROR(R.string.status_error),
	/**
	 * Renaming any constant breaks values already stored or sent by name(), because valueOf no
	 * longer finds them.
	 */
	CANCELLED(R.string.status_cancelled);

	private final int labelId;

	CacheItemSource(int labelId) {
		this.labelId = labelId;
	}

	/**
	 * The status text shown for this state; NONE has none and gives "".
	 */
	public String getLabel(Context context) {
		return labelId == 0 ? "" : context.getString(labelId);
	}
}
