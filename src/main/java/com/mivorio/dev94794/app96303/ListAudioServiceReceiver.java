/*
 * Keeps the list screen in step with the audio service while the service holds this activity's
 * playlist. A state change redraws the rows, and a position change moves the seek bar and the
 * current-time label. An error text goes into the title line. Each action reads only the activity
 * fields it needs.
 */
package com.mivorio.dev94794.app96303;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Ignores every audio service broadcast unless the service is playing this activity's playlist.
 * Broadcasts about other playlists therefore never touch this list.
 */
public class ListAudioServiceReceiver extends BroadcastReceiver
{
	final Podcast121 activity;

	public ListAudioServiceReceiver(Podcast121 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String eventName = intent.getAction();
		
		// Checked first, so every action below applies only to this playlist.
		if (this.activity.isServicePlaylist())
		{
			if ("com.mivorio.dev94794.app96303.broadcast.STATE_CHANGED".equals(eventName))
			{
				intent.getStringExtra("com.mivorio.dev94794.app96303.extra.STATE");
				intent.getIntExtra("com.mivorio.dev94794.app96303.extra.PLAYER_TYPE", 0);

				// Redrawing all rows lets each row show the new playback state.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev94794.app96303.broadcast.POSITION_CHANGED".equals(eventName))
			{
				// Position updates apply only while the progress bar is set; onStop nulls it. The
				// same value feeds both the bar and the time label.
				if (this.activity.progressBar != null)
				{
					// A missing extra reads as 0, which puts the bar and the label back at the
					// start.
					int seek 
						= intent.getIntExtra("com.mivorio.dev94794.app96303.extra.SEEK_POSITION", 0);	
					this.activity.progressBar.setProgress(seek);
					
					// Looked up once and cached on the activity. If the layout lacks the view it
					// stays null and is looked up on each broadcast.
					if (this.activity.currentTimeView == null)
					{
						this.activity.currentTimeView = (TextView)this.activity.findViewById(R.id.time_current);
					}
					if (this.activity.currentTimeView != null)
					{
						this.activity.currentTimeView.setText(
							TimeFormat.formatTime(seek));
					}
				}
			}
			else if ("com.mivorio.dev94794.app96303.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(eventName))
			{
			}
			else if ("com.mivorio.dev94794.app96303.broadcast.TRACK_CHANGED".equals(eventName))
			{
			}
			else if ("com.mivorio.dev94794.app96303.broadcast.ERROR".equals(eventName))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.ERROR_MESSAGE");
				// A null message leaves the title as it was.
				if (errorMessage != null)
				{
					// Errors are shown in the track title slot, and they are also saved as
					// statusText.
					this.activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
