/*
 * Keeps an episode screen in step with the audio service's broadcasts, dispatching on the action.
 * State changes drive the play and pause buttons, the seek bar, the progress timer and the status.
 * Position updates move the bar and save the position in the cache service, and a track change
 * loads the new index. The episode's playlist, trackIndex, cacheService and audioService are read
 * again at every broadcast, so they reflect the screen's state at that moment.
 */
package com.mivorio.dev94794.app96303;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EpisodeAudioServiceReceiver extends BroadcastReceiver {
	final Podcast121_Episode episode;

	public EpisodeAudioServiceReceiver(Podcast121_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The constant comes first in each comparison, so a null action matches nothing and is
		// ignored.
		if("com.mivorio.dev94794.app96303.broadcast.STATE_CHANGED".equals(action)) {
			String state = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.STATE");
			// A missing player type reads as 0. That fails the type check below, so such a
			// broadcast takes the reset branch.
			int playerType = intent.getIntExtra("com.mivorio.dev94794.app96303.extra.PLAYER_TYPE", 0);
			// A broadcast without an item also takes the reset branch.
			AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev94794.app96303.extra.CURRENT_ITEM");
			// Updates apply only for player type 2 on this playlist, when the playlist's current
			// index is the shown track and the broadcast item matches the playlist's current item.
			// Any other state change resets the bar and buttons as if stopped.
			if(playerType == 2 &&
					episode.playlist != null &&
					currentItem != null && episode.playlist.getCurrentIndex() == episode.trackIndex &&
					currentItem.isSameAs(episode.playlist.getCurrentItem())) {
				// A missing or unknown state string ends handling without touching the UI.
				PlayerState playerState = parsePlayerState(state);
				if(playerState == null) {
					return;
				}
				// The buttons are set before the state branches, so Preparing and Stopped both
				// show Play.
				episode.updatePlayPauseButtons(playerState == PlayerState.Playing);
				if(playerState == PlayerState.Playing) {
					episode.updateSeekBar();
					episode.stopProgressTimer();
					episode.setStatus(episode.resolveStatus(episode.getCurrentUri(), CacheItemSource.PLAYING));
				}
				else if(playerState == PlayerState.Paused) {
					// Only Paused starts the progress timer; every other state handled here stops
					// it.
					episode.startProgressTimer();
					episode.setStatus(CacheItemSource.PAUSED);
				}
				else if(playerState == PlayerState.Stopped) {
					episode.resetSeekBar();
					episode.stopProgressTimer();
					episode.setStatus(episode.resolveStatus(episode.getCurrentUri(), CacheItemSource.STOPPED));
				}
				else if(playerState == PlayerState.Preparing) {
					episode.stopProgressTimer();
					if(episode.playlist != null) {
						AudioItem playingItem = episode.playlist.getItem(episode.trackIndex);
						// Show buffering while an uncached remote item is being prepared:
						if(playingItem != null && playingItem.isRemote() && (episode.cacheService == null || !episode.cacheService.hasFile(playingItem.getUri()))) {
							// For a local or cached item nothing is set, so the status text from
							// before stays while it prepares.
							episode.setStatusText(episode.getString(R.string.buffering));
						}
					}
				}
				// The go-to-current menu item is refreshed only on Playing.
				if(playerState == PlayerState.Playing) {
					episode.updateMenuItems();
				}
			}
			else {
				// State change for another track; the bar shows the shown track's saved position:
				episode.resetSeekBar();
				episode.restoreSeekPosition(episode.getCurrentUri());
				// Swap 'Pause' back to 'Play':
				episode.updatePlayPauseButtons(false);
				episode.stopProgressTimer();
			}
		}
		else if("com.mivorio.dev94794.app96303.broadcast.POSITION_CHANGED".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FILE");
			// The same FILE string both identifies the track and keys its saved position in the
			// cache service.
			if(episode.isCurrentTrack(fileName)) {
				// A missing position reads as 0, moving the bar to the start.
				int seekPosition = intent.getIntExtra("com.mivorio.dev94794.app96303.extra.SEEK_POSITION", 0);
				if(episode.getSeekBar() != null) {
					episode.seekBar.setProgress(seekPosition);
					episode.setCurrentTime(TimeFormat.formatTime(seekPosition));
				}
				// Saving does not depend on the seek bar, so the position is stored even when the
				// bar is missing.
				if(episode.cacheService != null) {
					// Remember the seek position of the track:
					episode.cacheService.putInt(fileName, seekPosition);
				}
			}
		}
		else if("com.mivorio.dev94794.app96303.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			// Nothing to update for the now-playing text.
		}
		else if("com.mivorio.dev94794.app96303.broadcast.TRACK_CHANGED".equals(action)) {
			// A missing index reads as -1. loadTrack ignores indexes without an item.
			int trackIndex = intent.getIntExtra("com.mivorio.dev94794.app96303.extra.TRACK_INDEX", -1);
			// A repeated broadcast for the index already shown is skipped, so the screen is not
			// reloaded.
			if(trackIndex != episode.trackIndex) {
				episode.loadTrack(trackIndex);
			}
		}
		else if("com.mivorio.dev94794.app96303.broadcast.ERROR".equals(action)) {
			// The error status is shown only while the service is bound.
			if(episode.audioService != null) {
				episode.setStatus(CacheItemSource.ERROR);
			}
		}
	}

	/**
	 * Matches the exact, case-sensitive constant name, e.g. "Playing"; "PLAYING" gives null.
	 */
	private static PlayerState parsePlayerState(String state) {
		if(state == null) {
			return null;
		}
		try {
			return PlayerState.valueOf(state);
		}
		catch(IllegalArgumentException e) {
			return null;
		}
	}
}
