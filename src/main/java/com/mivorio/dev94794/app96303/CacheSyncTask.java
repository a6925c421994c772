/*
 * Reconciles the cache service's records with the playlist on a background thread and reports
 * whether anything was written, so onPostExecute refreshes the list only when needed. With the
 * audio service bound, it also starts queued downloads and writes the live playing, streaming or
 * paused state onto the item the service is on. Without it, only the downloaded flags are checked
 * against storage. The task reads the activity's fields directly, so it shares the playlist and
 * services with the UI thread.
 */
package com.mivorio.dev94794.app96303;

import android.os.AsyncTask;
import android.os.Environment;
import android.widget.BaseAdapter;

final class CacheSyncTask extends AsyncTask {
	final Podcast121 podcast;

	public CacheSyncTask(final Podcast121 activity) {
		super();
		this.podcast = activity;
	}

	@Override
	protected final Object doInBackground(final Object[] params) {
		// Set whenever a cache record is written; starting a download does not set it.
		boolean dirty = false;
		if (this.podcast.playlist != null && this.podcast.audioCacheService != null) {
			final String storageState = Environment.getExternalStorageState();
			final boolean externalStorageAvailable;
			// Storage mounted read-only still counts as available, because it is only used to
			// check existing files.
			if (!(Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState))) {
				externalStorageAvailable = false;
			} else {
				externalStorageAvailable = true;
			}
			// This separate check decides only whether queued downloads may start.
			final boolean externalCacheAvailable = FileUtils.isExternalStorageMounted();
			if (this.podcast.audioService != null) {
				// When the service is playing another playlist, playlistActive is false, so every
				// PLAYING or STREAMING record in this playlist is reset to STOPPED below.
				final boolean playlistActive = this.podcast.playlist.isSameAs(this.podcast.audioService.getPlaylist());
				AudioItem activeItem = AudioItem.empty();
				if (playlistActive) {
					activeItem = this.podcast.audioService.getCurrentItem();
				}
				final int size = this.podcast.playlist.size();
				// isCancelled is checked on each pass, so a cancel stops the loop between items.
				for (int index = 0; index < size && !this.isCancelled(); index++) {
					final AudioItem item = this.podcast.playlist.getItem(index);
					if (item != null) {
						final String key = item.getUri();
						final boolean isActive = item.isSameAs(activeItem);
						// Any entry, not only a downloaded one: queued and streamed items have
						// entries but no file, and the QUEUED and PLAYING/STREAMING branches are
						// for them.
						if (this.podcast.audioCacheService.contains(key)) {
							final CacheItem cacheItem = this.podcast.audioCacheService.getItem(key);
							if (cacheItem.isDownloaded()) {
								// The downloaded flag is cleared when storage is unmounted or
								// isDownloaded returns false for the key.
								final boolean validDownload;
								if (externalStorageAvailable) {
									validDownload = this.podcast.isDownloaded(key);
								} else {
									validDownload = false;
								}
								if (!validDownload) {
									this.podcast.audioCacheService.putBoolean(key, false);
									dirty = true;
								}
							}
							final CacheItemSource state = cacheItem.getStatus();
							boolean cachingAboutToStart = false;
							// Example: a QUEUED item with the cache mounted starts a download only
							// if it is downloadable and not local. A QUEUED item with no cache
							// mounted goes to the else branch, where nothing happens because it is
							// neither PLAYING nor STREAMING.
							if (externalCacheAvailable && state == CacheItemSource.QUEUED) {
								cachingAboutToStart = true;
							}
							if (cachingAboutToStart) {
								if (item.isDownloadable()) {
									if (!item.getTrackType().isLocal()) {
										this.podcast.audioCacheService.download(item.getUri(), false, false);
									}
								}
							} else {
								if (state == CacheItemSource.PLAYING || state == CacheItemSource.STREAMING) {
									if (!playlistActive || !isActive) {
										// Clears a playing or streaming state left on an item the
										// service is no longer on.
										this.podcast.audioCacheService.putState(key, CacheItemSource.STOPPED);
										dirty = true;
									}
								}
							}
						}
						// Runs whether or not the item already had a record, so the active item
						// takes the player's live state; a player that is neither playing nor
						// paused writes nothing.
						if (playlistActive && isActive) {
							if (this.podcast.audioService.isPlaying()) {
								if (this.podcast.audioService.isStreaming()) {
									this.podcast.audioCacheService.putState(key, CacheItemSource.STREAMING);
									dirty = true;
								} else {
									this.podcast.audioCacheService.putState(key, CacheItemSource.PLAYING);
									dirty = true;
								}
							} else if (this.podcast.audioService.isPaused()) {
								this.podcast.audioCacheService.putState(key, CacheItemSource.PAUSED);
								dirty = true;
							}
						}
					}
				}
			} else {
				final int size = this.podcast.playlist.size();
				for (int index = 0; index < size && !this.isCancelled(); index++) {
					final AudioItem item = this.podcast.playlist.getItem(index);
					if (item != null) {
						final String key = item.getUri();
						// Without the audio service, no states are written; only stale downloaded
						// flags are cleared.
						if (this.podcast.audioCacheService.isCached(key)) {
							final CacheItem cacheItem = this.podcast.audioCacheService.getItem(key);
							if (cacheItem.isDownloaded()) {
								final boolean validDownload;
								if (externalStorageAvailable) {
									validDownload = this.podcast.isDownloaded(key);
								} else {
									validDownload = false;
								}
								if (!validDownload) {
									this.podcast.audioCacheService.putBoolean(key, false);
									dirty = true;
								}
							}
						}
					}
				}
			}
		} else {
			if (this.podcast.playlist != null) {
				final AudioCacheService audioCacheService = this.podcast.audioCacheService;
			}
		}
		// Always returns a non-null Boolean, which onPostExecute unboxes.
		return new Boolean(dirty);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(final Object result) {
		final Boolean dirty = (Boolean)result;
		// A cancelled task never touches the adapter, even if records were changed.
		if (!this.isCancelled()) {
			if (dirty) {
				final BaseAdapter adapter = (BaseAdapter)this.podcast.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
