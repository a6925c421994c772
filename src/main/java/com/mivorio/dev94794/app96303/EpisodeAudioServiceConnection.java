/*
 * Connects the episode screen to the audio service and decides whose playlist is used. If the
 * screen has its own playlist, it hands it to the service and starts playback when the service has
 * none, or is idle on a different one. It adopts the service's instance when the two match, and
 * leaves a busy service alone. If the screen has no playlist, it takes over the service's playlist
 * only when that playlist belongs to this screen's class.
 */
package com.mivorio.dev94794.app96303;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeAudioServiceConnection implements ServiceConnection {
	final Podcast121_Episode episode;

	EpisodeAudioServiceConnection(Podcast121_Episode activity) {
		this.episode = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder binder) {
		episode.audioService = (AudioService)((ServiceBinder)binder).getService();
		if (episode.audioService != null) {
			episode.audioBound = true;
			episode.updateSeekBar();
			if (episode.playlist != null) {
				final Playlist playlist = episode.audioService.getPlaylist();
				// Example: if the service holds another playlist in state Stopped, the third
				// branch replaces it and plays. In Preparing, Playing or Paused that playlist is
				// left untouched.
				if (playlist == null || playlist.size() == 0) {
					episode.audioService.setPlaylist(episode.playlist);
					episode.audioService.play();
				} else if (episode.playlist.isSameAs(playlist)) {
					// Using the service's own instance means later index checks see its live
					// current position.
					episode.playlist = playlist;
				} else if (playlist.getPlayerState() != PlayerState.Preparing && playlist.getPlayerState() != PlayerState.Playing && playlist.getPlayerState() != PlayerState.Paused) {
					episode.audioService.setPlaylist(episode.playlist);
					episode.audioService.play();
				}
				episode.invalidateOptionsMenu();
				if (episode.audioService != null) {
					// The progress timer restarts only when the service is paused on this screen's
					// track and the two current items match.
					if (episode.playlist.getCurrentIndex() == episode.trackIndex) {
						if (episode.audioService.playerState == PlayerState.Paused) {
							final AudioItem currentItem = episode.playlist.getCurrentItem();
							if (currentItem != null) {
								final AudioItem serviceItem = episode.audioService.getCurrentItem();
								if (currentItem.isSameAs(serviceItem)) {
									episode.startProgressTimer();
								}
							}
						}
					}
				}
			} else {
				final Playlist playlist = episode.audioService.getPlaylist();
				if (playlist != null) {
					if (playlist.size() > 0) {
						// Only playback state 2 leads to adoption; any other value leaves the
						// screen as it is.
						if (episode.audioService.getPlaybackState() == 2) {
							final String ourClass = episode.getClass().getName();
							// The playlist counts as ours if its owner class equals our class
							// name, or if our class name contains its owner name; otherwise the
							// method returns without adopting.
							if (!ourClass.equals(playlist.getOwnerClass())) {
								if (!ourClass.contains(playlist.getOwnerName())) {
									return;
								}
							}
							episode.playlist = playlist;
							episode.loadTrack(episode.playlist.getCurrentIndex());
						}
					}
				}
			}
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		// Nulling the service makes the other listeners' null checks skip service calls after the
		// disconnect.
		episode.audioBound = false;
		episode.audioService = null;
	}
}
