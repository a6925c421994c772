/*
 * Stores the bound audio cache service on the activity and clears it again on disconnect. On
 * connect it requests the same cache file name that ListCacheServiceReceiver waits for in LOADED.
 */
package com.mivorio.dev94794.app96303;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The list screen's connection to the audio cache service. On connect it asks for this podcast's
 * cache file, whose LOADED broadcast runs CacheSyncTask, and gives the rows their status provider.
 */
final class ListCacheServiceConnection implements ServiceConnection {
	final Podcast121 podcast;

	ListCacheServiceConnection(Podcast121 activity) {
		this.podcast = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder binder) {
		// The binder must be a ServiceBinder, which means a service in the same process, or this
		// cast throws.
		podcast.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
		// The bound flag is set even if getService returned null, so unbinding still happens
		// later.
		podcast.audioCacheServiceBound = true;
		if (podcast.audioCacheService != null) {
			podcast.audioCacheService.requestFile("Podcast121_cache.dat");
			PlaylistAdapter adapter = (PlaylistAdapter)podcast.getListAdapter();
			if (adapter != null) {
				// Rows then read their cache status from the service.
				adapter.setStatusProvider(podcast.audioCacheService);
			}
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		// Clearing the reference stops other code from calling a service that is gone.
		podcast.audioCacheServiceBound = false;
		podcast.audioCacheService = null;
	}
}
