/*
 * Connects the episode screen to the cache service, requests the file named by FILENAME, and then
 * refreshes the shown track's status, saved seek position and menu. cacheBound is set as soon as a
 * binder arrives, even if getService returned null.
 */
package com.mivorio.dev94794.app96303;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheServiceConnection implements ServiceConnection {
	final Podcast121_Episode episode;

	EpisodeCacheServiceConnection(Podcast121_Episode activity) {
		this.episode = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder binder) {
		episode.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
		episode.cacheBound = true;
		if (episode.cacheService != null) {
			episode.cacheService.requestFile(Podcast121_Episode.FILENAME);
			if (episode.playlist != null) {
				final AudioItem item = episode.playlist.getItem(episode.trackIndex);
				if (item != null) {
					episode.updateStatusFor(item.getUri());
					if (episode.audioService != null) {
						boolean isCurrent = false;
						if (episode.playlist.isSameAs(episode.audioService.getPlaylist())) {
							if (episode.audioService.isPrepared() && episode.audioService.getCurrentIndex() == episode.trackIndex) {
								isCurrent = true;
							}
						}
						// A saved position is restored only when the service is not prepared on this
						// track, so a live position is not replaced.
						if (!isCurrent) {
							episode.restoreSeekPosition(item.getUri());
						}
					} else {
						// With no audio service bound there is no live position, so the saved one
						// is always restored.
						episode.restoreSeekPosition(item.getUri());
					}
				}
				// The menu is refreshed only when a playlist exists.
				episode.updateMenuVisibility();
			}
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		episode.cacheBound = false;
		episode.cacheService = null;
	}
}
