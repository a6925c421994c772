/*
 * Applies the playlist manager's broadcasts to the list activity. Loaded and expanded results take
 * the same steps: the playlist is replaced with the current shuffle and repeat OFF, attached to
 * the service, shown in the list, and handed to the playing service when appropriate. A failed
 * load falls back to expanding, and a failed expand only stops the refresh indicator. The receiver
 * reads and writes the activity's playlist and audioService fields directly.
 */
package com.mivorio.dev94794.app96303;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives playlist manager results. A loaded or expanded playlist replaces the activity's
 * playlist, is passed to the service and refreshes the list.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver
{
	final Podcast121 activity;

	public PlaylistManagerReceiver(Podcast121 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		boolean wasPlaying;
		
		String eventName = intent.getAction();
		
		if ("com.mivorio.dev94794.app96303.Podcast121.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(eventName))
		{
			// This must be computed before the playlist is replaced, because afterwards the
			// comparison would be against the new playlist. It is true when the service has no
			// playlist yet or holds the old one.
			wasPlaying = ((this.activity.audioService != null)
				&& ((this.activity.audioService.getPlaylist() == null)
					|| (this.activity.audioService.getPlaylist().isSameAs(this.activity.playlist))));
			
			// Set here and applied to the new playlist below.
			RepeatMode repeatMode = RepeatMode.OFF;
			
			// Shuffle comes from the activity, not the stored playlist, so the user's current
			// choice survives the reload.
			ShuffleMode shuffleMode = this.activity.getShuffleMode();
			
			// Without the extra, nothing on the activity changes.
			Playlist playlist = intent.getParcelableExtra("com.mivorio.dev94794.app96303.PlaylistManager.extra.PLAYLIST");
			if (playlist != null)
			{
				this.activity.playlist = playlist;
				
				// Repeat is reset to OFF on every load, whatever the stored playlist contained.
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setShuffleMode(shuffleMode);
				
				// The modes are set before this call, so the service and the list see the final
				// repeat and shuffle.
				this.activity.attachPlaylistToService(this.activity.playlist);
				
				this.activity.restoreListAdapter(
					this.activity.getListView());
				
				// Only a loaded playlist is saved back here. The expand request already asked the
				// manager to save after expanding.
				this.activity.savePlaylist();
				
				// A service that is playing some other playlist keeps it. Only a service with
				// none, or with the same id, is switched to the new object.
				if (wasPlaying)
				{
					// Set the new playlist for the audio service.
					this.activity.audioService.setPlaylist(
						this.activity.playlist);
					this.activity.audioService.syncPlaylist();
				}
				
				// This rebuilds the menu so that the visibility of "go to current track" and the
				// refresh item follow the new playlist.
				this.activity.invalidateOptionsMenu();
			}
		}
		else if ("com.mivorio.dev94794.app96303.Podcast121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(eventName))
		{
			// There was a problem loading the playlist.
			// Just do the same thing as if it wasn't there.
			this.activity.expandPlaylist();
		}
		else if ("com.mivorio.dev94794.app96303.Podcast121.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(eventName))
		{
			// Taken before the replacement, for the same reason as in the loaded case.
			wasPlaying = ((this.activity.audioService != null)
				&& ((this.activity.audioService.getPlaylist() == null)
					|| (this.activity.audioService.getPlaylist().isSameAs(this.activity.playlist))));
			
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleMode = this.activity.getShuffleMode();
			
			Playlist playlist = intent.getParcelableExtra("com.mivorio.dev94794.app96303.PlaylistManager.extra.PLAYLIST");
			if (playlist != null)
			{
				this.activity.playlist = playlist;
				
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setShuffleMode(shuffleMode);
				
				this.activity.attachPlaylistToService(this.activity.playlist);
				
				this.activity.restoreListAdapter(
					this.activity.getListView());
				
				if (wasPlaying)
				{
					// Set the new playlist for the audio service.
					this.activity.audioService.setPlaylist(
						this.activity.playlist);
					this.activity.audioService.syncPlaylist();
				}
				
				this.activity.invalidateOptionsMenu();
			}
			// Runs even when the extra is missing, so the refresh indicator stops in every case.
			this.activity.hideRefreshProgress();
		}
		else if ("com.mivorio.dev94794.app96303.Podcast121.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(eventName))
		{
		}
		else if ("com.mivorio.dev94794.app96303.Podcast121.PlaylistManager.broadcast.ERROR".equals(eventName))
		{
			// A broadcast without STATUS is ignored.
			String statusText = intent.getStringExtra("com.mivorio.dev94794.app96303.PlaylistManager.extra.STATUS");
			if (statusText != null)
			{
			// STATUS must be the name of a PlaylistStatus constant; valueOf throws
			// IllegalArgumentException for any other text. Only ERROR_EXPANDING is acted on.
			PlaylistStatus status = PlaylistStatus.valueOf(statusText);

			// Every other status passes through the switch with no action.
			switch (status)
			{
			case ERROR_EXPANDING:
				activity.hideRefreshProgress();
				break;
			}
			}
		}
	}
}
