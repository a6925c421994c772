/*
 * Routes audio cache broadcasts to the list screen. Status changes redraw the rows. A finished or
 * already-cached download of a playlist track starts playback when autoplay is set, and a deleted
 * file of a playlist track shows a toast. A LOADED broadcast for this podcast's cache file starts
 * a CacheSyncTask and redraws the list. The receiver shares playlist, audioService and
 * cacheSyncTask with the activity.
 */
package com.mivorio.dev94794.app96303;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/**
 * Reacts to audio cache broadcasts for this activity's list, and only for URIs found in its
 * playlist. It is registered in onStart and unregistered in onStop.
 */
public class ListCacheServiceReceiver extends BroadcastReceiver
{
	final Podcast121 activity;

	public ListCacheServiceReceiver(Podcast121 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String eventName = intent.getAction();
		
		// Any status change redraws the whole list, with no URI check.
		if ("com.mivorio.dev94794.app96303.AudioCache.broadcast.STATUS_CHANGE".equals(eventName))
		{
			BaseAdapter adapter = 
				(BaseAdapter)activity.getListAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
		else if ("com.mivorio.dev94794.app96303.AudioCache.broadcast.DOWNLOADED".equals(eventName)
			|| "com.mivorio.dev94794.app96303.AudioCache.broadcast.ALREADY_IN_CACHE".equals(eventName))
		{
			String uri = intent.getStringExtra(
				"com.mivorio.dev94794.app96303.extra.FROM_URI");
			if ((uri != null) 
				&& (uri.length() > 0))
			{
				int trackIndex = -1;
				
				if (activity.playlist != null)
				{
					// indexOfUri gives -1 for a URI outside the playlist, and the broadcast is
					// then ignored.
					trackIndex 
						= activity.playlist.indexOfUri(uri);
				}
				
				if (trackIndex != -1)
				{
					// One of our tracks was downloaded
					boolean autoplay = intent.getBooleanExtra(
						"com.mivorio.dev94794.app96303.extra.AUTOPLAY", 
						/* defValue */ false);
					
					// For autoplay, the service must hold this playlist before the PLAY intent
					// arrives. startAudioService then binds if no bind has been made yet.
					if (autoplay)
					{
						// Without a bound service the PLAY intent is still sent, but the playlist
						// is not handed over first.
						if (activity.audioService != null)
						{
							activity.audioService.setPlaylist
							(activity.playlist);
							activity.audioService.syncPlaylist();
							activity.audioService.setPlaylistActive(true);
						}
						
						Intent playIntent
							= new Intent("com.mivorio.dev94794.app96303.audio.action.PLAY");
						
						playIntent.putExtra(
							"com.mivorio.dev94794.app96303.extra.TRACK_INDEX", 
							trackIndex);
						// The track index tells the service which playlist entry to play.
						playIntent.putExtra("com.mivorio.dev94794.app96303.extra.PLAYER_TYPE", 2);
						
						activity.startService(
							playIntent);
					
						activity.startAudioService();
					}
				}
			}
		}
		else if ("com.mivorio.dev94794.app96303.AudioCache.broadcast.DELETED".equals(eventName))
		{
			String uri = intent.getStringExtra(
				"com.mivorio.dev94794.app96303.extra.FROM_URI");
			if ((uri != null) 
				&& (uri.length() > 0))
			{
				int trackIndex = -1;
				
				if (this.activity.playlist != null)
				{
					trackIndex 
						= this.activity.playlist.indexOfUri(uri);
				}
				
				if (trackIndex != -1)
				{
					Toast.makeText(
						this.activity, 
						context.getString(R.string.downloaded_file_deleted),
						Toast.LENGTH_LONG).show();
				}
			}
		}
		else if ("com.mivorio.dev94794.app96303.AudioCache.broadcast.LOADED".equals(eventName))
		{
			String cacheName = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FILENAME");
			
			// Only this podcast's cache file triggers the sync. The task is stored on the activity
			// so that onStop can cancel it.
			if ((cacheName != null) && (cacheName.equals("Podcast121_cache.dat")))
			{
				this.activity.cacheSyncTask 
					= new CacheSyncTask(
						this.activity);
				if (this.activity.cacheSyncTask != null)
				{
					this.activity.cacheSyncTask.execute();
				}
				
				BaseAdapter adapter = 
					(BaseAdapter)this.activity.getListAdapter();
				if (adapter != null)
				{
					// Redraws the rows right away rather than waiting for the sync task to finish.
					adapter.notifyDataSetChanged();
				}
			}
		}
		else if ("com.mivorio.dev94794.app96303.AudioCache.broadcast.CANCELLED".equals(eventName))
		{
		}
		else if ("com.mivorio.dev94794.app96303.AudioCache.broadcast.ERROR".equals(eventName))
		{
		}
	}
}
