/*
 * Turns download and cache events into updates on the episode screen. Each action compares its URI
 * with the episode's current URI at that moment. On a match the handler updates the progress bar,
 * menu visibility and status. For a finished download it also stores the new state and may start
 * playback.
 */
package com.mivorio.dev94794.app96303;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Handles AudioCacheService broadcasts, acting only on those whose URI equals the shown episode's
 * URI.
 */
public class EpisodeCacheServiceReceiver extends BroadcastReceiver {
	final Podcast121_Episode episode;

	public EpisodeCacheServiceReceiver(Podcast121_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// LOADED is matched on the file name, not a URI: only the episode screen's own cache file
		// causes a menu refresh.
		if("com.mivorio.dev94794.app96303.AudioCache.broadcast.LOADED".equals(action)) {
			String dataFilename = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FILENAME");
			if(dataFilename != null && dataFilename.equals(Podcast121_Episode.FILENAME)) {
				episode.updateMenuVisibility();
			}
		}
		else if("com.mivorio.dev94794.app96303.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FROM_URI");
			// The null and empty checks stop a broadcast without FROM_URI from matching an episode
			// whose current URI is also empty.
			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				episode.updateMenuVisibility();
			}
		}
		else if("com.mivorio.dev94794.app96303.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev94794.app96303.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {

				// The view is looked up once and kept in the episode field. If the layout has no
				// such view, the field stays null and the lookup runs again next time.
				if(episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
				}
				if(episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateMenuVisibility();

				// Start playback if requested:
				boolean playAfterDownload = intent.getBooleanExtra("com.mivorio.dev94794.app96303.extra.AUTOPLAY", false);
				if(playAfterDownload) {
					Intent playIntent = new Intent("com.mivorio.dev94794.app96303.audio.action.PLAY");
					// PLAYING is shown as soon as the download ends, before the audio service
					// reports any state.
					episode.setStatus(CacheItemSource.PLAYING);
					// With no cache service or no playlist nothing is stored, but playback is
					// still requested.
					if(episode.cacheService != null && episode.playlist != null) {
						// The service's current position is stored together with the new state when
						// the service is on this track. Otherwise this is -1, and only the state is
						// written.
						int seekOffset = episode.isServiceTrack() ? episode.audioService.getPosition() : -1;
						if(seekOffset != -1) {
							// Example: with the service on this track at 90000 ms, position 90000
							// is stored together with PLAYING. On any other track only PLAYING is
							// written.
							episode.cacheService.putIntWithState(fromUri, seekOffset, CacheItemSource.PLAYING);
						}
						else {
							episode.cacheService.putState(fromUri, CacheItemSource.PLAYING);
						}
					}
					// The shown track is played, since the URI check above ties this download to
					// it.
					playIntent.putExtra("com.mivorio.dev94794.app96303.extra.TRACK_INDEX", episode.trackIndex);
					playIntent.putExtra("com.mivorio.dev94794.app96303.extra.PLAYER_TYPE", 2);
					// PLAYER_TYPE 2 is the only type EpisodeAudioServiceReceiver accepts, so state
					// broadcasts for this playback update the same screen.
					episode.startAudioService(playIntent);
				}
				else {
					// Without autoplay, the same step of storing the position or the state runs
					// with DOWNLOADED instead of PLAYING.
					episode.setStatus(CacheItemSource.DOWNLOADED);
					if(episode.cacheService != null && episode.playlist != null) {
						int seekOffset = episode.isServiceTrack() ? episode.audioService.getPosition() : -1;
						if(seekOffset != -1) {
							episode.cacheService.putIntWithState(fromUri, seekOffset, CacheItemSource.DOWNLOADED);
						}
						else {
							episode.cacheService.putState(fromUri, CacheItemSource.DOWNLOADED);
						}
					}
				}
			}
		}
		else if("com.mivorio.dev94794.app96303.AudioCache.broadcast.DELETED".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				// The deleted text is a plain resource string, not a CacheItemSource, so
				// setStatusText is used.
				episode.setStatusText(context.getString(R.string.status_deleted));
				// Without a handler no CacheStateRunnable is posted, and the deleted text stays.
				if(episode.handler != null) {
					// The "deleted" text stays for 4.5 s before CacheStateRunnable runs.
					episode.handler.postDelayed(new CacheStateRunnable(this), 4500L);
				}
				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		}
		else if("com.mivorio.dev94794.app96303.AudioCache.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				episode.setStatus(CacheItemSource.CANCELLED);
				episode.updateMenuVisibility();
			}
		}
		else if("com.mivorio.dev94794.app96303.AudioCache.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
				final String errorMsg = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.ERROR_MESSAGE");
				if(errorMsg != null && errorMsg.length() > 0) {
					// A non-empty message replaces the ERROR label. The "Error: " prefix is fixed
					// text, not a resource.
					episode.setStatusText("Error: " + errorMsg);
				}
				else {
					episode.setStatus(CacheItemSource.ERROR);
				}
				episode.updateMenuVisibility();
			}
		}
		else if("com.mivorio.dev94794.app96303.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// STATUS_CHANGE carries its URI in FILE, not in FROM_URI like the other actions.
			String fileUri = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FILE");
			if(fileUri != null && fileUri.length() > 0 && fileUri.equals(episode.getCurrentUri())) {
				String statusString = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.STATUS");
				if(statusString != null) {
					CacheItemSource status;
					// Unknown status names are ignored instead of throwing from the receiver.
					try {
						status = CacheItemSource.valueOf(statusString);
					}
					catch(IllegalArgumentException e) {
						return;
					}
					// Any valid name is shown as sent, NONE included, and the menu is refreshed
					// after it.
					episode.setStatus(status);
					episode.updateMenuVisibility();
				}
			}
		}
	}
}
