/*
 * Updates the seek bar and elapsed-time text once from the audio service, showing the position
 * only when the service is on this screen's playlist and track. While the service is playing, it
 * posts episode.seekUpdater again after 1000 ms. No repost happens once playback stops or pauses,
 * or when the seek bar or service is null.
 */
package com.mivorio.dev94794.app96303;

final class ProgressUpdateRunnable implements Runnable {
	final Podcast121_Episode episode;

	ProgressUpdateRunnable(Podcast121_Episode activity) {
		this.episode = activity;
	}

	@Override
	public final void run() {
		boolean isCurrent = false;
		if (episode.seekBar != null && episode.audioService != null) {
			if (episode.audioService.isPlaying() || episode.audioService.isPaused()) {
				if (episode.playlist != null) {
					final boolean activePlaylist = episode.playlist.isSameAs(episode.audioService.getPlaylist());
					if (activePlaylist) {
						if (episode.audioService.getCurrentIndex() == episode.trackIndex) {
							isCurrent = true;
						}
					}
				}
				if (isCurrent) {
					final int playbackPosition = episode.audioService.getPosition();
					// A zero or negative position resets the bar and shows "0:00".
					if (playbackPosition > 0) {
						episode.seekBar.setProgress(playbackPosition);
						episode.setCurrentTime(TimeFormat.formatTime(playbackPosition));
					} else {
						episode.seekBar.setProgress(0);
						episode.setCurrentTime("0:00");
					}
				}
				if (episode.audioService.isPlaying()) {
					episode.seekBar.postDelayed(episode.seekUpdater, 1000);
				}
			}
		}
	}
}
