/*
 * Handles user drags on the episode seek bar. The audio service seeks only when it is on this
 * playlist and track, while the time text and the cache service's saved position for the current
 * URI are updated either way. Changes made by code rather than the user are ignored, as is every
 * drag while no audio service is bound.
 */
package com.mivorio.dev94794.app96303;

import android.widget.SeekBar;

final class SeekBarProgressListener implements SeekBar.OnSeekBarChangeListener {
	final Podcast121_Episode episode;

	SeekBarProgressListener(final Podcast121_Episode activity) {
		super();
		this.episode = activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			if (episode.audioService != null) {
				boolean isCurrent = false;
				boolean activePlaylist = false;
				if (episode.playlist != null) {
					activePlaylist = episode.playlist.isSameAs(episode.audioService.getPlaylist());
				}
				if (activePlaylist) {
					if (episode.audioService.getCurrentIndex() == episode.trackIndex) {
						isCurrent = true;
					}
				}
				if (isCurrent) {
					episode.audioService.seekTo(progress);
				}
				episode.setCurrentTime(TimeFormat.formatTime(progress));
				if (episode.cacheService != null) {
					episode.cacheService.putInt(episode.getCurrentUri(), progress);
				}
			}
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {}
}
