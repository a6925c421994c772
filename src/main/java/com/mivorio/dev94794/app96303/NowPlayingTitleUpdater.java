/*
 * Refreshes the list screen's title line from the audio service's now-playing text, each time the
 * repeating task runs it.
 */
package com.mivorio.dev94794.app96303;

/**
 * The body of the list screen's nowPlayingUpdater RepeatingTask: while the audio service plays this
 * playlist, the title line follows the service's now-playing text.
 */
final class NowPlayingTitleUpdater implements Runnable {
	final Podcast121 podcast;

	NowPlayingTitleUpdater(Podcast121 activity) {
		this.podcast = activity;
	}

	@Override
	public final void run() {
		if (podcast.isServicePlaylist() && podcast.audioService.isActive()) {
			String text = podcast.audioService.getNowPlayingText();
			// A null text leaves the title as it was until a later run.
			if (text != null) {
				podcast.setTrackTitle(text);
			}
		}
	}
}
