package com.mivorio.dev94794.app96303;

import android.widget.TextView;

/**
 * Shows the service's position in the list screen's progress bar and time label, and reposts
 * itself every second while this playlist is playing.
 */
final class ProgressUpdater implements Runnable {
	final Podcast121 podcast;

	ProgressUpdater(Podcast121 activity) {
		this.podcast = activity;
	}

	@Override
	public final void run() {
		if (podcast.progressBar != null && podcast.isPlaylistPlaying()) {
			final AudioService service = podcast.audioService;
			if (service.isPlaying() || service.isPaused()) {
				final int position = Math.max(0, service.getPosition());
				podcast.progressBar.setProgress(position);
				if (podcast.currentTimeView == null) {
					podcast.currentTimeView = (TextView)podcast.findViewById(R.id.time_current);
				}
				if (podcast.currentTimeView != null) {
					podcast.currentTimeView.setText(TimeFormat.formatTime(position));
				}
				if (service.isPlaying()) {
					podcast.progressBar.postDelayed(podcast.progressUpdater, 1000);
				}
			}
		}
	}
}
