/*
 * Binds the list activity to the audio service by writing the activity's audioService and
 * audioServiceConnected fields directly. On connect it also hands the activity's playlist to the
 * service, redraws the rows and rebuilds the options menu. On disconnect it only clears those two
 * fields.
 */
package com.mivorio.dev94794.app96303;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.BaseAdapter;

/**
 * The list screen's connection to the audio service. On connect the activity gets the service,
 * the service gets the activity's playlist (keeping its current track), and the rows and the
 * options menu follow the service's state.
 */
final class AudioServiceConnection implements ServiceConnection {
	final Podcast121 podcast;

	AudioServiceConnection(Podcast121 activity) {
		this.podcast = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder binder) {
		// The binder must be a ServiceBinder; any other binder makes this cast throw
		// ClassCastException.
		podcast.audioService = (AudioService)((ServiceBinder)binder).getService();
		podcast.audioServiceConnected = true;
		// The playlist is attached before the rows are redrawn, so the redraw below already sees
		// the service holding this playlist.
		podcast.attachPlaylistToService(podcast.playlist);
		BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
		// Until the activity has an adapter there are no rows to redraw.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		// "Go to current track" is shown only while the service holds this playlist.
		podcast.invalidateOptionsMenu();
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		// The flag and the reference are cleared together, so checks on either one agree that the
		// service is gone.
		podcast.audioServiceConnected = false;
		podcast.audioService = null;
	}
}
