/*
 * A Runnable kept for the list screen whose run does nothing, since position updates arrive by
 * broadcast.
 */
package com.mivorio.dev94794.app96303;

/**
 * The list screen's progressUpdater. Nothing posts it: the progress bar and time label follow the
 * service's POSITION_CHANGED broadcasts (ListAudioServiceReceiver), so it does nothing.
 */
final class ProgressUpdater implements Runnable {
	final Podcast121 podcast;

	ProgressUpdater(Podcast121 activity) {
		this.podcast = activity;
	}

	@Override
	public final void run() {
	}
}
