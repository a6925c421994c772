/*
 * Shows a podcast episode list backed by a Playlist and drives playback through a bound
 * AudioService, with downloads and saved play positions handled by a bound AudioCacheService.
 * onCreate either builds the playlist from a fixed asset path or, when the playlist is expandable,
 * asks the playlist manager service to LOAD it from a JSON file. onStart binds both services and
 * registers four broadcast receivers, and onStop undoes each of these steps and may ask the
 * manager to save the playlist. Button clicks, option items and context items become intents or
 * direct calls on the bound services. Track info goes through two dialogs: dialog 3 shows progress
 * while a fetch task runs, and dialog 2 shows the result. The texts for dialog 2 are kept in
 * fields and in the saved-state Bundle, so the dialog can be rebuilt after the activity is
 * recreated.
 */
package com.mivorio.dev94794.app96303;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * onClick branches on the clicked view's id to handle the play, pause, stop, prev, next and repeat
 * controls. Fields without a private modifier are package-visible, so the helper objects built
 * with this instance can reach them.
 */
public class Podcast121 extends SherlockListActivity implements
	View.OnClickListener
{
	/**
	 * Passed to bindService by startAudioService and playTrackAt. onStop unbinds it only while
	 * audioServiceConnected is set.
	 */
	private ServiceConnection              audioServiceConnection = new AudioServiceConnection(this);
	/**
	 * Bound in onStart and unbound in onStop, but only while audioCacheServiceBound is set.
	 */
	private ServiceConnection              audioCacheConnection = new ListCacheServiceConnection(this);
	/**
	 * Each of these four receivers is non-null exactly while it is registered: onStart creates and
	 * registers it, and onStop unregisters it and clears the field. The null test in onStart
	 * therefore prevents a double registration.
	 */
	private ListAudioServiceReceiver             audioServiceReceiver;
	private ListCacheServiceReceiver        audioCacheReceiver;
	private PlaylistManagerReceiver          playlistManagerReceiver;
	private SetRingtoneReceiver              ringtoneReceiver;
	/**
	 * onStart and stopNowPlayingUpdater drive its enabled flag, handler and repeater directly.
	 */
	private RepeatingTask                  nowPlayingUpdater = new RepeatingTask(new NowPlayingTitleUpdater(this));
	Runnable progressUpdater = new ProgressUpdater(this);

	/**
	 * -1 means the class index has not been looked up yet. It is used to style the action bar and,
	 * in share text, to name this screen.
	 */
	int          activityClassIndex = -1;
	/**
	 * Replaced from PodcastPreferences on each onStart.
	 */
	private PlaybackMode         playMode = PlaybackMode.STREAM;
	/**
	 * A single Toast is created on first need and then reused by setRepeatMode, which replaces its
	 * text on each call.
	 */
	private Toast                statusToast = null;

	/**
	 * Every use in this class checks it for null first. onDestroy clears it, but onStop only
	 * clears the connection flags.
	 */
	AudioService             audioService;
	/**
	 * audioCacheServiceBound and audioCacheBindRequested guard the cache binding the same way the
	 * next two flags guard the audio binding. onStop clears both after unbinding.
	 */
	boolean                  audioCacheServiceBound;
	/**
	 * Together with audioServiceBindPending, this flag stops startAudioService from binding a
	 * second time.
	 */
	boolean                  audioServiceConnected = false;
	private boolean          audioCacheBindRequested;
	private boolean          audioServiceBindPending = false;
	/**
	 * When this is null, downloads and deletes are sent as intents to the cache service instead of
	 * direct calls.
	 */
	AudioCacheService        audioCacheService;

	private boolean                  showRingtoneItemsEnabled = false;
	private boolean                  showNotificationItemsEnabled = false;
	private boolean                  showAlarmItemsEnabled = false;
	private boolean                  shareEnabled = true;
	private boolean                  shareMenuEnabled = false;

	/**
	 * onCreate builds this only for a non-expandable playlist, so in the expandable case it can
	 * stay null for a while. Nearly every handler tests it first.
	 */
	Playlist                         playlist;
	CacheStore                       cacheStore;
	SeekBar                          progressBar;
	TextView                         currentTimeView;

	private TextView trackTitleView;
	private ImageView            albumArtView;

	/**
	 * onStop cancels this task with interruption and clears it.
	 */
	CacheSyncTask                           cacheSyncTask;
	boolean              trackInfoRequested = false;

	/**
	 * The flags and texts below are written to the saved-state Bundle and read back in onCreate,
	 * so dialog 2 can be filled again after recreation.
	 */
	boolean        showingTrackInfo;
	/**
	 * Set just before showDialog(3). onPrepareDialog(3) reads it to choose and start a fetch task.
	 */
	AudioItem  pendingTrackInfoItem;
	/**
	 * Holds whichever fetch task onPrepareDialog(3) started. onDestroy cancels it.
	 */
	Cancellable                             trackInfoTask;
	private View                      trackInfoView;
	/**
	 * Saved only while dialog 2 is showing. setupTrackInfoDialog resets it to 0 when a new result
	 * arrives.
	 */
	int                  trackInfoScrollY;
	String               trackInfoTitleText;
	String               trackInfoAlbumText;
	String               trackInfoArtistText;
	String               trackInfoYearText;
	String               trackInfoShoutcastText;
	String               trackInfoDescriptionText;

	/**
	 * Carries the list state from onRestoreInstanceState to onResume, which applies it once and
	 * then clears it.
	 */
	private Parcelable               savedListState;

	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and also null when the refresh action
	 * is removed.
	 */
	private MenuItem                 refreshMenuItem;
	/**
	 * Records a request to show the refresh spinner that arrived before the menu existed.
	 * onCreateOptionsMenu replays it.
	 */
	private boolean                  refreshProgressPending;
	/**
	 * Both flags are restored from saved state and can then be recomputed in onCreate, as its
	 * branches show.
	 */
	private boolean                  playlistExpandable;
	private boolean                  needRefreshAction;

	/**
	 * Created on the thread that builds the activity. onPrepareDialog uses it to post track-info
	 * error runnables.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Mirrors the last text passed to setTrackTitle, so the text survives recreation even when the
	 * view was not found.
	 */
	private String statusText;
	/**
	 * Added to list positions to turn them into playlist indexes, both in the context menu and in
	 * item clicks.
	 */
	private int                      playlistOffset;
	/**
	 * Set by onRetainNonConfigurationInstance and reset in onPause.
	 */
	private boolean              stoppedForConfigChange;

	/**
	 * onStart calls this on every start. The intent names the service by action and carries a
	 * player-type extra.
	 */
	final void startAudioService()
	{
		// A call made while connected, or while a bind is still in flight, does nothing. onStop
		// clears both flags after unbinding, so the next onStart binds again.
		if ((!audioServiceConnected) && (!audioServiceBindPending))
		{
			// The flag is set before bindService so that a repeated call made before the
			// connection answers sees the pending bind.
			audioServiceBindPending = true;

			Intent intent = new Intent("com.mivorio.dev94794.app96303.audio.action.START");
			intent.putExtra("com.mivorio.dev94794.app96303.extra.PLAYER_TYPE", 2);
			
			bindService(intent, audioServiceConnection, 
				Context.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * Builds the share text for one item: the listening_to string, the title, an optional
	 * parenthesised artist/album/date part, and then the URI. Example: title "Ep1", artist "Ann",
	 * no album and an unparsable date "spring" give "<listening_to> Ep1 (Ann, spring) <uri>". An
	 * item with no title gives "<listening_to> <uri>". A null item, or one with neither a title
	 * nor a URI, gives "".
	 */
	private String describeItem(AudioItem item)
	{
		String message = "";
		
		if (item != null)
		{
			String listeningTo = getString(R.string.listening_to);
			String title = item.getTitle();
			
			if ((title != null) && (title.length() > 0))
			{
				// We have the title of the track.
				message = listeningTo + ' ' + title;
				
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getDate();
				
				// A null value and an empty string both count as absent.
				boolean hasArtist = !((artist == null) || (artist.length() == 0));
				boolean hasAlbum  = !((album  == null) || (album.length()  == 0));
				boolean hasYear   = !((year   == null) || (year.length()   == 0));
				
				// The date string goes through DateParser and is shown as an abbreviated date; text
				// that DateParser cannot read is shown as it is.
				java.util.Date date = hasYear ? DateParser.parse(year) : null;
				String dateText = (date == null) ? year : DateUtils.formatDateTime(
						this,
						date.getTime(),
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				
				// The parenthesised part appears only when at least one of the three parts is
				// present, and commas go only between parts that are present. Album and date alone
				// give "(album, date)".
				if (hasArtist || hasAlbum || hasYear)
				{
					message += " (";
					
					if (hasArtist)
					{
						message += artist;
						
						if (hasAlbum)
						{
							message += ", " + album;
						}
						if (hasYear)
						{
							message += ", " + dateText;
						}
					}
					else if (hasAlbum)
					{
						message += album;
						
						if (hasYear)
						{
							message += ", " + dateText;
						}
					}
					else if (hasYear)
					{
						message += dateText;
					}
					
					message += ')';
				}
				
				// message already holds at least the space after listening_to, so the URI is
				// always separated from the rest by a space.
				if (message.length() > 0)
				{
					message += ' ';
				}
				message += item.getUri();
			}
			else
			{
				// With no title, only the URI is reported.
				String uri = item.getUri();
				
				if ((uri != null) && (uri.length() > 0))
				{
					message = listeningTo + ' ' + item.getUri();
				}
			}
		}
		
		return message;
	}

	/**
	 * Checks run in this order: external storage is mounted, a playlist exists, the index is
	 * valid, and the item is not a stream. Each failure shows a long toast. On success the item,
	 * the playlist folder and the type go to SetRingtoneService. Its outcome arrives as
	 * RINGTONE_SET or ERROR broadcasts at ringtoneReceiver.
	 */
	private void setAsRingtone(int position, /* RingtoneManager.RingtoneType */ int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
	
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				
				if (item != null)
				{
					// A live stream has no file to copy, so the toast names the requested kind
					// using ringtoneTypeName.
					if (item.getTrackType().isStream())
					{
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, 
									ringtoneTypeName(ringtoneType)), 
								Toast.LENGTH_LONG)
							.show();
					}
					else
					{
						// Set the ringtone.
						Intent intent = new Intent(this, SetRingtoneService.class);
						// The extras carry the item as a Parcelable together with the folder,
						// which the service needs to locate the item's file.
						intent.putExtra("com.mivorio.dev94794.app96303.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev94794.app96303.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.mivorio.dev94794.app96303.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		
						this.startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG)
					.show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
					ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
				.show();
		}
	}
	
	/**
	 * The first call creates the PlaylistAdapter. Later calls reuse it, swap in the current
	 * playlist, and replace the status provider only when the cache service is bound. The call
	 * then asks the cache to load its data file and restores the scroll position that
	 * saveListPosition stored.
	 */
	void restoreListAdapter(ListView listView)
	{
		if (listView != null)
		{
			// A missing adapter is created with whatever audioCacheService holds at that moment,
			// which may be null.
			if (getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist, 
					audioCacheService));
			}
			else
			{
				// The cast assumes the only adapter ever set here is a PlaylistAdapter.
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
				if (playlistAdapter != null)
				{
					playlistAdapter.setPlaylist(playlist);
					if (audioCacheService != null)
					{
						playlistAdapter.setStatusProvider(audioCacheService);
					}
				}
			}
			// A LOADED that came before the playlist found nothing to sync: the cache's LOADED
			// (again, if loaded already) runs CacheSyncTask over this playlist.
			if (audioCacheService != null)
			{
				audioCacheService.requestFile("Podcast121_cache.dat");
			}
			
			// getPreferences is private to this activity's class. saveListPosition writes the same
			// listIndex and listTop keys.
			SharedPreferences prefs = 
				getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				// Both values default to 0, which means the top of the list. Example: stored
				// values 7 and -35 scroll item 7 to 35 pixels above the list's top edge.
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop   = prefs.getInt("listTop", 0);
				
				getListView().setSelectionFromTop(listIndex, listTop);
			}
		}		
	}
	
	/**
	 * Applies the mode to the service and to the playlist, skipping whichever is null. It then
	 * stores the mode's name under REPEAT_MODE in a shared preferences file and, if a message is
	 * given, shows it. The menu items pass null and stay silent, while the repeat indicator box
	 * passes a message.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null)
		{
			playlist.setRepeatMode(repeatMode);
		}
		
		// This named file is a different store from the activity-private preferences used for the
		// list position.
		SharedPreferences prefs = 
			getSharedPreferences("com.mivorio.dev94794.app96303.SoundBoardActivity", 
						MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor
				= prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(
						"REPEAT_MODE", 
						repeatMode.name());
				// commit writes synchronously, so the mode is stored before the toast appears.
				prefsEditor.commit();
			}
		}

		// A null or empty message skips the toast, but the mode change has already been applied.
		if ((message != null)
			&& (message.length() > 0))
		{
			if (statusToast == null)
			{
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (statusToast != null)
			{
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}
	
	/**
	 * Records the text first, so it is saved even when no view is found. The TextView lookup is
	 * cached, and playTrackAt and onStop clear the cache so the next call looks the view up again.
	 */
	void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	// Whether the given URI has a downloaded file in the audio cache.
	boolean isDownloaded(String uri)
	{
		// Returns false while the cache service is unbound or the URI is empty. Otherwise it
		// checks whether a file exists on disk at the cache service's path for that URI.
		return (audioCacheService != null)
			&& (uri != null)
			&& (uri.length() > 0)
			&& new File(audioCacheService.getPath(uri)).exists();
	}
	
	/**
	 * Marks the index as current, then asks the audio service to play it. If the cache holds a
	 * saved position, playback resumes there. Without a connected audio service, only the
	 * playlist's current index changes.
	 */
	private void playTrackAt(/* index */ int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(/* index */ index);
		}
		
		// The item is read through the list adapter, so getListAdapter must already be set.
		AudioItem item = (AudioItem)getListAdapter().getItem(/* index */ index);
		if (item != null)
		{
			// The handover order matters: the service gets the playlist, syncs to it and marks it
			// active before the play intent names an index inside it.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				audioService.setPlaylistActive(true);
				
				Intent intent = new Intent(audioService.getPlayAction());
				intent.putExtra("com.mivorio.dev94794.app96303.extra.TRACK_INDEX", /* index */ index);

				if (audioCacheService != null)
				{
					// Example: a stored position of 42000 adds SEEK_TO 42000. A negative value
					// adds no seek, and 0 seeks to the start.
					int position = audioCacheService.getInt(item.getUri());
												
					if (position >= 0)
					{
						intent.putExtra(
							"com.mivorio.dev94794.app96303.extra.SEEK_TO",
							position);
					}
				}
				
				startService(intent);

				// Clearing the cached view makes the next setTrackTitle look the title view up
				// again.
				trackTitleView = null;
				
				// onStop clears audioServiceConnected but leaves audioService set until onDestroy,
				// so a play here can need a fresh bind using the same intent.
				if (!audioServiceConnected)
				{
					audioServiceBindPending = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}
	
	// Hands the given playlist to the audio service, keeping the service's current track.
	void attachPlaylistToService(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			// A service with no playlist simply receives newPlaylist below, and no index or state
			// is carried over.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.verify();
				
				// This compares against the playlist field, not newPlaylist. When the two are
				// equal, the index carry-over is skipped and only the player state is copied.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						// A service that holds some other playlist keeps it, and nothing is
						// attached.
						return;
					}
					
					// The service playlist's index is kept only while it still points at the
					// service's current item.
					int currentIndex = servicePlaylist.getCurrentIndex();
					// Example: the service index is 3 but the current item now sits at 5.
					// indexOfItem finds 5, and if it finds nothing, indexOfUri is tried with the
					// item's URI.
					if ((currentIndex == -1)
						|| !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOfItem(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					
					// If the result is -1 or out of range, newPlaylist keeps its own current
					// index.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				
				// Copies the service's player state so that newPlaylist reports the same state for
				// its current track.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			
			// Syncing right after setPlaylist makes the service act on the list it was just given.
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}
	
	/**
	 * Maps one of the three RingtoneManager types to a display string for the failure toasts in
	 * setAsRingtone. Any other value throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		String ringtoneName = null;
		
		switch(ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return ringtoneName;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * SessionTracker is told before super runs, because super may finish the activity.
	 */
	@Override
	public void onBackPressed()
	{
		SessionTracker.onBack(this);
		super.onBackPressed();
	}

	/**
	 * Play and the other buttons work only while audioService is set. A click made before the
	 * service connects does nothing and shows no message.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					Intent intent = new Intent(audioService.getPlayAction());
					
					// With no playlist, index 0 is sent.
					intent.putExtra(
						"com.mivorio.dev94794.app96303.extra.TRACK_INDEX", 
						(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev94794.app96303.extra.PLAYER_TYPE", 2);
					startService(intent);
					
			        AnalyticsHelper.sendEvent("Podcast", "Play", "Podcast121");
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction()));
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction()));
				}
			}
			else if (viewId == R.id.prev)
			{
				// When the service plays this playlist, the rewind action is sent. Otherwise only
				// the local current index moves back, no audio is touched, and the list is redrawn
				// to show the new current row.
				if (isServicePlaylist())
				{
					startService(new Intent(audioService.getRewindAction()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (isServicePlaylist())
				{
					startService(new Intent(audioService.getSkipAction()));
				}
				else if (playlist != null)
				{
					// The MANUAL reason passes to the playlist's advance logic, which may treat a
					// user skip differently from the end of a track.
					playlist.advance(AdvanceReason.MANUAL);
					
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
			}
			else if (viewId == R.id.indicator_shuffle_box)
			{
				ShuffleMode shuffleMode = this.getShuffleMode();
				
				if (shuffleMode == ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = ShuffleMode.SHUFFLE;
				}
				else 
				{
					shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			}
			else if (viewId == R.id.indicator_repeat_box)
			{
				// The cycle goes on from the mode in force, the playlist's: OFF, ONE_TRACK, ALL_TRACKS, OFF.
				RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
				
				switch (repeatMode)
				{
				case OFF:
					// Change state to RepeatMode.ONE_TRACK.
					setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
					
					break;
				case ONE_TRACK:
					// Change state to RepeatMode.ALL_TRACKS.
					setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
					
					break;
				case ALL_TRACKS:
					// Change state to RepeatMode.OFF.
					setRepeatMode(RepeatMode.OFF, "Repeat is off.");
					
					break;
				}
			}
		}
	}

	/**
	 * onCreateContextMenu sets each item's id to the raw list position and its group id to the
	 * command. Here the position is turned back into a playlist index by adding playlistOffset.
	 * The groups are 1 to 3 for ringtones, 4 for share, 6 for track info, 11 and 12 for download,
	 * 13 for cancel, 14 and 15 for play, 16 pause, 17 stop, 18 rewind and 19 delete.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem)
	{
		boolean handled = false;
		int itemId = menuItem.getItemId();
		
		// An item with id -1 carries no list position, so the superclass handles it.
		if (itemId != -1)
		{
			int position = itemId + playlistOffset;
			int groupId = menuItem.getGroupId();
			
			switch (groupId)
			{
			// Each group sets handled even when its flag is off, so the superclass never sees
			// these groups.
			case 1:
				handled = true;
				if (showRingtoneItemsEnabled)
				{		
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				handled = true;
				if (showNotificationItemsEnabled)
				{		
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				handled = true;
				if (showAlarmItemsEnabled)
				{		
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				handled = true;
				if (shareEnabled)
				{
					Intent sendIntent = null;
		
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							// Uses the same describeItem text as the share action, but for the
							// long-pressed item rather than the current one.
							String description = describeItem(item);
							
							// An empty description means describeItem had neither a title nor a
							// URI, so the share text falls back to the name of this screen.
							if (description.length() == 0)
							{
								// The playlist is not in use, so just report the name of this screen.
								String activityName = UiHelper.getActivityName(this, 
									activityClassIndex);
								
								description = getString(R.string.listening_to) + " " + activityName;
							}
							
							// A plain-text ACTION_SEND lets the user choose the app that receives
							// the description.
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, description);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG)
							.show();
					}
					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}
				break;
			case 6:
				handled = true;
				if (playlist != null)
				{
					// Get track info
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						item.getTrackType().isStream();
						
						// onPrepareDialog(3) reads this item and starts the fetch. It runs on
						// every showDialog, so each request starts a new task.
						pendingTrackInfoItem = item;
						showDialog(3);
					}
				}
				break;
			case 11:
				handled = true;
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					// Only downloadable items that are not streams can be fetched. Other items are
					// consumed without any action.
					if ((item != null) 
						&& (item.isDownloadable()) && (!item.getTrackType().isStream()))
					{
						if (audioCacheService != null)
						{
							// With the service bound, this is a direct call. Unbound, the same
							// request goes as a DOWNLOAD intent with AUTOPLAY true, where group 12
							// sends false.
							audioCacheService.download(item.getUri(), false, true);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev94794.app96303.AudioCache.action.DOWNLOAD");
							intent.putExtra("com.mivorio.dev94794.app96303.extra.FROM_URI", item.getUri());
							intent.putExtra("com.mivorio.dev94794.app96303.extra.AUTOPLAY", true);
							startService(intent);
						}
					
				        AnalyticsHelper.sendEvent("Podcast", "Play", "Podcast121");
					}
				}
				break;
			case 12:
				handled = true;
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if ((item != null) 
						&& (item.isDownloadable()) && (!item.getTrackType().isStream()))
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(item.getUri(), false, false);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev94794.app96303.AudioCache.action.DOWNLOAD");
							intent.putExtra("com.mivorio.dev94794.app96303.extra.FROM_URI", item.getUri());
							intent.putExtra("com.mivorio.dev94794.app96303.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				handled = true;
				// Cancelling needs the bound service, because there is no intent to fall back on.
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						audioCacheService.cancelDownload(item.getUri());
					}
				}
				break;				
			// Groups 14 and 15 take the same path, with only the menu label differing.
			case 14:
				handled = true;
				playTrackAt(position);
				
		        AnalyticsHelper.sendEvent("Podcast", "Play", "Podcast121");	
				break;
			case 15:
				handled = true;
				playTrackAt(position);
				
		        AnalyticsHelper.sendEvent("Podcast", "Play", "Podcast121");	
				break;
			// Pause acts only when the service plays this playlist and the chosen row is its
			// current track. Otherwise nothing is sent, but the item still counts as handled.
			case 16:
				if (audioService != null)
				{
					boolean success = false;
					
					if (playlist != null)
					{
						// The service is re-synced and activated before the pause intent, so the
						// command applies to this playlist.
						if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position))
						{
							audioService.syncPlaylist();
							audioService.setPlaylistActive(true);
							success = true;
						}
					}
					
					if (success)
					{
						Intent intent = new Intent(audioService.getPauseAction());
						startService(intent);
					}
				}
				handled = true;
				break;
			case 17:
				if (audioService != null)
				{
					boolean success = false;
						
					if (playlist != null)
					{
						if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position))
						{
							audioService.syncPlaylist();
							audioService.setPlaylistActive(true);
							success = true;
						}
					}
					
					if (success)
					{
						Intent intent = new Intent(audioService.getStopAction());
						startService(intent);
					}
				}
				handled = true;
				break;
			// Rewinding the playing track seeks the service to 0 and clears its saved position.
			// For any other row, only the cache's saved position is set to 0, so the next
			// playTrackAt sends SEEK_TO 0. Example: an item paused earlier at 42000 then starts
			// from 0.
			case 18:
				if (audioService != null)
				{
					if (playlist != null)
					{
						boolean success = false;
					
						if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position))
						{
							audioService.syncPlaylist();
							audioService.setPlaylistActive(true);
							
							audioService.seekTo(
								/* position */ 0);
							
							if (audioCacheService != null)
							{
								audioCacheService.putInt(
									playlist.getItemUri(position), 
									/* position */ 0);
							}
							success = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.putInt(
								playlist.getItemUri(position), 
								/* position */ 0);
							success = true;
						}
						
						// The list is redrawn only when something changed.
						if (success)
						{
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				handled = true;
				break;
			// Deletes through the bound cache service, or through a DELETE intent when it is
			// unbound.
			case 19:
				handled = true;
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(item.getUri());
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev94794.app96303.AudioCache.action.DELETE");
							intent.putExtra("com.mivorio.dev94794.app96303.extra.FROM_URI", item.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(menuItem);
				break;
			}
		}
		else
		{
			handled = super.onContextItemSelected(menuItem);
		}
		
		return handled;
	}

	/**
	 * The layout must be set before getListView. Saved state is restored before the playlist
	 * branch, because the track-info flags decide how old a loaded playlist may be.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// Analytics tracking starts before any branch can return early or throw.
		AnalyticsHelper.trackStart(this);
		
		// activityClassIndex is read only once, even if onCreate runs again on the same instance.
		if (activityClassIndex == -1)
		{
			activityClassIndex = UiHelper.getActivityClassIndex(this);
		}
		
		// Get the ActionBar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			UiHelper.configureActionBar(actionBar, false);
			
			// Customize the ActionBar display.
			UiHelper.styleActionBar(
				actionBar, 
				activityClassIndex);
		}
				
		ListView listView = getListView();
		// Long presses on list rows then reach onCreateContextMenu.
		registerForContextMenu(listView);

		boolean restoringState = false;
		
		// The key strings here must match the ones written in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			// Restore the showing track info flags
			showingTrackInfo = savedInstanceState.getBoolean(
				"ShowingTrackInfo");
			
			pendingTrackInfoItem = savedInstanceState.
				getParcelable("GettingTrackInfo");
			
			// Track info is being shown or fetched.
			restoringState = (pendingTrackInfoItem != null) || showingTrackInfo;
			
			trackInfoTitleText = savedInstanceState.
				getString("TrackInfoTitle");
			trackInfoAlbumText = savedInstanceState.
				getString("TrackInfoAlbum");
			trackInfoArtistText = savedInstanceState.
				getString("TrackInfoArtist");
			trackInfoYearText = savedInstanceState.
				getString("TrackInfoYear");
			trackInfoShoutcastText = savedInstanceState.
				getString("TrackInfoShoutcast");
			trackInfoDescriptionText = savedInstanceState.
				getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.
				getInt("TrackInfoScrollY", /* defValue */ 0);
			
			// The saved title text is pushed back into the view straight away.
			statusText = savedInstanceState.
				getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			refreshProgressPending = savedInstanceState.
				getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.
				getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.
				getBoolean("PlaylistIsExpandable");
		}
		
		// When the manager is not already busy, the playlist is either loaded by the manager or
		// built here. When it is busy, a load started earlier is still running and is not started
		// again.
		if (!Podcast121_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this);
			
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// One day is 86,400,000 milliseconds, the longest the manager is asked to accept
				// for a stored playlist before it reloads.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo 
					|| restoringState)
				{
					// We aren't paying attention to how old this is if 
					// we're returning from viewing a track info dialog.
					maxAge = 0;
				}
				
				// Now that this is expandable, we need to load the playlist manager
				// to get it loaded.
				Intent intent = new Intent("com.mivorio.dev94794.app96303.Podcast121.PlaylistManager.action.LOAD", null,
					this, Podcast121_PlaylistManager.class);
			
				// The manager reads and writes this JSON file name. expandPlaylist and
				// savePlaylist use the same name.
				intent.putExtra("com.mivorio.dev94794.app96303.PlaylistManager.extra.FILENAME", "Podcast121_playlist.json");
				intent.putExtra("com.mivorio.dev94794.app96303.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				
				startService(intent);
			}
			else
			{
				// The playlist field is null on a fresh instance, so getShuffleMode takes the
				// connected service's mode if there is one, and SEQUENTIAL otherwise.
				playlist = new PlaylistBuilder(this)
					.setPath("Podcast121/podcast_playlist_96303_94794_121")
					.setContext(this)
					.setSource(PlaylistSource.MANUAL)
					.setShuffleMode(getShuffleMode())
					.setRepeatMode(RepeatMode.OFF)
					.setItemActivity("com.mivorio.dev94794.app96303.Podcast121_Episode")
					.build();
				// A non-expandable playlist is ready at once, so the adapter is set here rather
				// than after a manager broadcast.
				restoreListAdapter(listView);
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// On a fresh start the flags are computed here. After recreation, the values
				// restored from the Bundle stand.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
			}
			// We have a manager load playlist in progress.
			if (Podcast121_PlaylistManager.isExpanding(this))
			{
				// show the progress indicating that it's refreshing.
				showRefreshProgress();
			}
		}
		
		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// SessionTracker places its content into the layout's contentLayout container.
		SessionTracker.attach(this,
				(LinearLayout)findViewById(R.id.contentLayout));
        AppInitializer.init(this);        
	}

	/**
	 * The menu is built fresh on each long press. With the cache service unbound, only Share is
	 * offered. Items that need no download get Play, Pause, Stop, Rewind and Delete according to
	 * player state. Other items get Download, Cancel, Stream, Pause, Stop and Rewind according to
	 * cache state.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		boolean isPlayingPlaylist = false;
		
		// The cast assumes that the menu was registered on the list view, as onCreate does.
		AdapterView.AdapterContextMenuInfo info
			= (AdapterView.AdapterContextMenuInfo)menuInfo;
		// This index finds the item, while info.position stays as the menu item id, and
		// onContextItemSelected adds the offset again.
		int position = info.position + playlistOffset;
		
		if ((playlist != null)
			&& (playlist.isValidIndex(position)))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.getTitle());
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			
			if (this.audioCacheService != null)
			{
				// This branch covers items that can play without a download: null,
				// non-downloadable, live or already cached.
				if (audioItem == null
					|| !audioItem.isDownloadable()
					|| audioItem.isLive()
					|| this.audioCacheService.isCached(audioItem.getUri()))
				{
					if (this.audioService != null)
					{
						isPlayingPlaylist = playlist.isSameAs(this.audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					}
					
					// Here the state comes from the playlist, while the other branch asks the
					// service's isPlaying and isPaused.
					PlayerState state = playlist.getPlayerState();
					
					// Play (for this audio item)
					if ((!isPlayingPlaylist)
						|| (state != PlayerState.Playing))
					{
						// Play is offered unless this exact row is the one playing. Example: the
						// current row while Paused gets Play and Stop but not Pause.
						menu.add(15,
							info.position, 
							/* order */ 0, 
							R.string.podcast_context_menu_play);
					}
					
					// Pause is offered while Playing or Preparing, Stop in any state except
					// Stopped, and Rewind once the service position is above 0. A row that is not
					// current instead gets Rewind when the cache holds a saved position above 0.
					if (isPlayingPlaylist)
					{
						// Pause
						if ((state == PlayerState.Playing)
							|| (state == PlayerState.Preparing))
						{
							menu.add(16,
								info.position, 
								/* order */ 0, 
								R.string.podcast_context_menu_pause);
						}
						
						// Stop
						if (state != PlayerState.Stopped)
						{
							menu.add(17,
								info.position, 
								/* order */ 0, 
								R.string.podcast_context_menu_stop);
						}
					
						// Rewind (from beginning)
						if ((audioService != null) && (audioService.getPosition() > 0))
						{
							menu.add(18,
								info.position, 
								/* order */ 0, 
								R.string.podcast_context_menu_rewind);
						}
					}
					
					else if (this.audioCacheService.getInt(audioItem.getUri()) > 0)
					{
						// Rewind (from saved position)
						menu.add(18,
							info.position, 
							/* order */ 0, 
							R.string.podcast_context_menu_rewind);
					}
						
					// Delete
					if ((audioItem != null) 
						&& this.audioCacheService.isCached(audioItem.getUri()))
					{
						// Delete is offered only for a file the cache already holds.
						menu.add(19,
							info.position, 
							/* order */ 0, 
							R.string.podcast_context_menu_delete);
					}
					
				}
				else
				{
					String uri = audioItem.getUri();
					boolean showDownload = true;
					
					// To avoid confusion, don't show the download command if it's already been downloaded.
					if (audioCacheService != null)
					{
						CacheItemSource source
							= this.audioCacheService.getState(uri);
						
						// Download is hidden while the item is QUEUED, DOWNLOADING, DOWNLOADED or
						// PLAYING.
						showDownload = !((source == CacheItemSource.QUEUED)
							|| (source == CacheItemSource.DOWNLOADING)
							|| (source == CacheItemSource.DOWNLOADED)
							|| (source == CacheItemSource.PLAYING));
					}
					
					if (showDownload)
					{
						// Download-and-play is also hidden while the item streams, but plain
						// Download stays available.
						if (this.audioCacheService.getState(audioItem.getUri()) !=
							CacheItemSource.STREAMING)
						{
							menu.add(11,
								info.position, 
								/* order */ 0, 
								R.string.podcast_context_menu_download_and_play);
						}
						
						menu.add(12,
							info.position, 
							/* order */ 0, 
							R.string.podcast_context_menu_download);
					}
					
					uri = audioItem.getUri();
					// Cancel appears only during an active download.
					boolean showCancelDownload = (audioCacheService != null) && 
						(this.audioCacheService.getState(uri)
						 == CacheItemSource.DOWNLOADING);					

					// To avoid confusion, only show the cancel download menu item if
					// the item is currently downloading.
					if (showCancelDownload)
					{
						menu.add(13,
							info.position, 
							/* order */ 0, 
							R.string.podcast_context_menu_cancel_download);
					}
					
					uri = audioItem.getUri();
					showDownload = true;
					
					// To avoid confusion, don't show the stream command if it's already been downloaded.
					if (audioCacheService != null)
					{
						CacheItemSource source
							= this.audioCacheService.getState(uri);
						
						// Stream is hidden for STREAMING, DOWNLOADING, DOWNLOADED and PLAYING, so
						// a QUEUED item can still be streamed.
						showDownload = !((source == CacheItemSource.STREAMING)
							|| (source == CacheItemSource.DOWNLOADING)
							|| (source == CacheItemSource.DOWNLOADED)
							|| (source == CacheItemSource.PLAYING));
					}
					
					if (showDownload)
					{
						menu.add(14,
							info.position, 
							/* order */ 0, 
							R.string.podcast_context_menu_stream);
					}

					if (this.audioService != null)
					{
						isPlayingPlaylist = playlist.isSameAs(this.audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					}
					
					// Pause (only if playing)
					if (isPlayingPlaylist
						&& this.audioService.isPlaying())
					{
						// Pause needs both this playlist's current row and a service that reports
						// playing.
						menu.add(16,
							info.position, 
							/* order */ 0, 
							R.string.podcast_context_menu_pause);
					}
					
					// Stop and Rewind are offered while playing or paused. Otherwise Rewind
					// appears when the cache holds a saved position above 0.
					if (isPlayingPlaylist
						&& (this.audioService.isPlaying()
							|| this.audioService.isPaused()))
					{
						// Stop (only if playing or paused)
						menu.add(17,
							info.position, 
							/* order */ 0, 
							R.string.podcast_context_menu_stop);
					
						// Rewind (only if currently playing or contains a position)
						if ((audioService != null) 
							&& (audioService.getPosition() > 0))
						{
							menu.add(18,
								info.position, 
								/* order */ 0, 
								R.string.podcast_context_menu_rewind);
						}
					}
					else if (this.audioCacheService.getInt(audioItem.getUri()) > 0)
					{
						// Rewind (from saved position)
						menu.add(18,
							info.position, 
							/* order */ 0, 
							R.string.podcast_context_menu_rewind);
					}
				}
			}
			
			
			if (shareEnabled)
			{
				// Share is added in both branches, and also when the cache service is unbound.
				menu.add(4, 
					info.position, /* order */ 0, 
					R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * The framework calls this once per id until removeDialog, and onPrepareDialog runs before
	 * every show. Dialog 2 holds the track info, dialog 3 is the fetch progress, and dialog 0 is
	 * the about box.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		switch(id)
		{
		case 2:
			// Track info
			LayoutInflater inflater = LayoutInflater.from(this);
			
			// trackInfoView belongs to the newest dialog 2. onPrepareDialog fills it, and
			// onSaveInstanceState reads its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, /* root */ null);
			// Both OK and cancel go to listeners built with this activity, which hold the dialog's
			// flags.
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(R.string.ok, new ClearFlagClickListener(this))
					.setOnCancelListener(new CancelFlagListener(this))
					.create();
			break;
		case 3:
			ProgressDialog progressDialog
				= new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog goes to a listener built with this activity.
			progressDialog.setOnCancelListener(new CancelTaskListener(this));
			break;
		case 0:
			dialog = AboutDialog.createAboutDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

	/**
	 * onCreate and expandPlaylist can call this before the menu exists. The request is then stored
	 * and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			// The pending flag is cleared once the spinner shows, so a later menu rebuild does not
			// apply it again.
			refreshProgressPending = false;
		}
		else
		{
			refreshProgressPending = true;
		}
	}

	/**
	 * Clears both the spinner and any pending request, so nothing is replayed after onStop.
	 */
	final void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		refreshProgressPending = false;
	}
	
	/**
	 * The menu may be rebuilt several times. refreshMenuItem is reassigned each time, so it always
	 * points into the newest menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share provider gets the intent computed at menu creation. The plain share item in
		// onOptionsItemSelected builds a new one on each tap.
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				ShareActionProvider shareActionProvider =
					(ShareActionProvider)shareItem.getActionProvider();
				
				shareActionProvider.setShareHistoryFileName("share_history.xml");
				
				shareActionProvider.setShareIntent(createShareIntent());
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		UiHelper.addCommonMenuItems(
			inflater, 
			menu);
		
		// The refresh item survives only when the playlist can be expanded. Otherwise it is
		// removed and the spinner reference dropped.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (refreshProgressPending)
			{
				showRefreshProgress();
			}
		}
		else
		{
		    refreshMenuItem = null;
		    menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Work is released after super. The fetch task is cancelled with interruption, and clearing
	 * the drawables drops the view's references to its images.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingTrackInfoItem = null;
		this.audioService = null;
		if (albumArtView != null)
		{
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}
	
	/**
	 * Opens the episode screen for the tapped row. CLEAR_TOP reuses an instance already in the
	 * task stack, and the playlist goes along as a Parcelable extra.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		int index = playlistOffset + position;
		if (index >= 0)
		{
            Intent intent = new Intent(this, Podcast121_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            intent.putExtra("PLAYLIST", playlist);
            
            startActivity(intent);
		}
		
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Items not handled here go first to UiHelper's common items and then to the superclass. The
	 * || stops at the first handler that returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId())
		{
		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction()));
			}
			handled = true;
			break;
		case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is stored before the refresh, so restoreListAdapter can return
			// to it afterwards.
			saveListPosition();
	
			expandPlaylist();

	        AnalyticsHelper.sendEvent("Podcast", "Refresh", "Podcast121");
	        AnalyticsHelper.sendFallbackEvent("Podcast", "Refresh", null);
	        
			handled = true;
			break;
		case R.id.share:
            startActivity(createShareIntent());
			handled = true;
			break;
        case R.id.shuffle_mode_on:
        {
            ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
            break;
        }
        case R.id.shuffle_mode_off:
        {
            ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
            break;
        }
        // The repeat items need a playlist. Without one they are left unhandled and passed on.
        case R.id.repeat_mode_off:
			if (playlist != null)
			{
	            setRepeatMode(RepeatMode.OFF, null);
	            handled = true;
			}
            break;
        case R.id.repeat_mode_single:
			if (playlist != null)
			{
	            setRepeatMode(RepeatMode.ONE_TRACK, null);
	            handled = true;
			}
           break;
        case R.id.repeat_mode_all:
			if (playlist != null)
			{
	            setRepeatMode(RepeatMode.ALL_TRACKS, null);
	            handled = true;
			}
           break;
        // Uses the same test as onPrepareOptionsMenu, but reports the failure with a toast, since
        // the item can still be tapped before the menu is prepared again.
        case R.id.goto_current_track:
    		int currentIndex = -1;
    		
    		if ((playlist != null) && (audioService != null))
    		{
    			boolean valid = true;
    			
    			if (valid)
    			{
    				valid = playlist.isSameAs(audioService.getPlaylist());
    				
    				if (valid)
    				{
    					currentIndex = playlist.getCurrentIndex();
            			if (currentIndex == -1)
            			{
            				valid = false;
            			}
    				}
    			}
    			
    			if (valid)
    			{
    	            Intent intent 
    	            	= new Intent(this, Podcast121_Episode.class);
    	            
    				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				intent.putExtra("TRACK_INDEX", currentIndex);
    				intent.putExtra("PLAYLIST", playlist);
    				startActivity(intent);
    			}
    			else
    			{
   				 Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
    			}
    		}
    		else
    		{
   				 Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
    		}
        	handled = true;
        	break;
		default:
			handled = false;
			break;
		}
  		// Cases that set handled skip the common and superclass handlers.
  		return handled || UiHelper.handleCommonMenuItem(this, item) || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Used by the share action provider and by the share menu item. The text for the current item
	 * comes from describeItem, and any empty result falls back to the screen name.
	 */
	private Intent createShareIntent()
	{
		// Share text is chosen in this order: the service's now-playing text plus its item URI
		// while the service is active, then a description of the playlist's current item, then the
		// name of this screen. The "no track" placeholder text is never shared.
		String description = "";
		
		// See what's showing.
		if ((audioService != null) && audioService.isActive())
		{
			String trackTitle = audioService.getNowPlayingText();
			
			if ((trackTitle != null) 
				&& (trackTitle.length() > 0))
			{
				// The service's placeholder is not shared, but the item URI is still appended
				// below.
				if (!trackTitle.equals(
					getString(R.string.no_track)))
				{
					description 
						= getString(R.string.listening_to) + " " + trackTitle;
				}
			}
			
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null)
			{
				if (description.length() > 0)
				{
					description += " ";
				}
				description += audioItem.getUri();
			}
		}
		else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
		{
			// Show a description of this item
			AudioItem item = playlist.getCurrentItem();

			description = describeItem(item);
		}
		
		if (description.length() == 0)
		{
			// The playlist is not in use, so just report the name of this screen.
			String activityName = UiHelper.getActivityName(this, 
					activityClassIndex);
			
			description = getString(R.string.listening_to) + " " + activityName;
		}
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, description);
		
		return intent;
	}

	/**
	 * Stores the list position, the player state and the current track, then pauses the session
	 * tracking.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		saveListPosition();
		
    	SessionTracker.pauseSession();
    	SessionTracker.pause();
    	
    	stoppedForConfigChange = false;
	}

	/**
	 * Runs before every show of a dialog. Case 2 fills the track info view from the stored texts.
	 * Case 3 starts a fetch for pendingTrackInfoItem, where a stream uses TrackInfoFetchTask, a
	 * bundled asset uses MetadataLoadTask and any other item uses RemoteTrackInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
		case 2:
			// Prepare the restored track info dialog.
			if ((showingTrackInfo) 
				&& (trackInfoView != null))
			{
				TextView textView;
				View headingView;
				View lineView;
				
				if (trackInfoView != null)
				{
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					
					if (textView != null)
					{
						// The title row always shows, with the no_title string standing in for an
						// empty title.
						if ((trackInfoTitleText != null) && (trackInfoTitleText.length() > 0))
						{
							textView.setText(trackInfoTitleText);
						}
						else
						{
							textView.setText(getString(R.string.no_title));
						}
					}
					
					// Artist, album, year, Shoutcast and description each follow one rule: a
					// non-empty text shows its heading, divider line and text, and an empty or
					// null text hides all three with GONE.
					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					
					if ((trackInfoArtistText != null) && (trackInfoArtistText.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtistText);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					
					if ((trackInfoAlbumText != null) && (trackInfoAlbumText.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbumText);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					
					if ((trackInfoYearText != null) && (trackInfoYearText.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYearText);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					
					if ((trackInfoShoutcastText != null) && (trackInfoShoutcastText.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcastText);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					
					if ((trackInfoDescriptionText != null) && (trackInfoDescriptionText.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescriptionText);
							textView.setVisibility(View.VISIBLE);
							
							// restore the scroll position
							ScrollView scrollView = (ScrollView)trackInfoView.
								findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the view has been laid out with
								// the new description text.
								scrollView.post(new ScrollToPositionRunnable(
									this, scrollView));
							}
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;					
		case 3:
			// Get track info
			if (pendingTrackInfoItem != null)
			{
				AudioItem item = pendingTrackInfoItem;
				
				// A stream is read through its own fetch task, with a callback that is given the
				// item.
				if (item.getTrackType().isStream())
				{
					pendingTrackInfoItem = item;
					TrackInfoFetchCallback trackInfoFetchCallback 
						= new TrackInfoFetchCallback(this, item);
					TrackInfoFetchTask remoteTask 
						= new TrackInfoFetchTask(
							trackInfoFetchCallback);
					trackInfoTask = remoteTask;
					remoteTask.execute(item.getUri());
				}
				else
				{
					pendingTrackInfoItem = item;
					TrackInfoCallback trackInfoCallback 
						= new TrackInfoCallback(this, item);
					if (item.isAsset())
					{
						// Read the metadata from the bundled asset.
						MetadataLoadTask localTask 
							= new MetadataLoadTask(
								trackInfoCallback);
						trackInfoTask = localTask;
	
						try
						{
							AssetFileDescriptor afd;
							String url = item.getUri();
							String baseURL = playlist.getFolder();
		
							// Example: folder "Podcast121" and URI "ep1.mp3" open the asset
							// "Podcast121/ep1.mp3". A null or empty folder leaves the URI
							// unchanged.
							if ((baseURL != null) && (!"".equals(baseURL)))
							{
								url = baseURL + '/' + url;
							}
							
							afd = getAssets().openFd(url);							
							localTask.execute(afd);
						} catch (IOException e)
						{
							e.printStackTrace();
							// Clearing these keeps onSaveInstanceState from storing an item whose
							// fetch has already failed.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (uiHandler != null)
							{
								// The error is posted rather than shown from inside
								// onPrepareDialog, which is still preparing dialog 3.
								uiHandler.post(new TrackInfoErrorRunnable(this, item));
							}
						}
					}
					else
					{
						RemoteTrackInfoTask remoteTask 
							= new RemoteTrackInfoTask(trackInfoCallback);
						trackInfoTask = remoteTask;
						remoteTask.execute(item.getUri());
					}
				}
			}
			else
			{
				// With no item to fetch, a runnable posted to the UI thread reports that track
				// info is unavailable.
				if (uiHandler != null)
				{
					uiHandler.post(new UnavailableTrackInfoRunnable(this));
				}
				
				AnalyticsHelper.sendFallbackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		case 0:
			AboutDialog.updateAnalyticsNotice(dialog);
			break;
		}
	}

	/**
	 * goto_current_track is shown only when the service plays this playlist and the playlist has a
	 * current index, which is the same test used in onOptionsItemSelected.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean enable = false;
		MenuItem item = menu.findItem(R.id.goto_current_track);
		
		if (item != null)
		{
			int trackIndex = -1;
			
			if ((playlist != null) && (audioService != null))
			{
				enable = true;
				
				if (enable)
				{
					enable = (playlist.isSameAs(audioService.getPlaylist()));
					
					if (enable)
					{
						trackIndex = playlist.getCurrentIndex();
						if (trackIndex == -1)
						{
							enable = false;
						}
					}
				}
				
				item.setVisible(enable);
			}
			else 
			{
				item.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * This runs between onStart and onResume. The state is only stored here, and onResume applies
	 * it to the list.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		// Restore the list state
		savedListState = savedInstanceState.getParcelable("listState");
	}
	
	/**
	 * Applying the state once and then clearing it keeps later resumes from jumping back to an old
	 * position.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (savedListState != null)
		{
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}

    	SessionTracker.resume(this);
	}
	
	/**
	 * Called when the activity is recreated for a configuration change. onPause clears the flag
	 * again.
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		stoppedForConfigChange = true;
		
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Every key written here is read back in onCreate, except listState, which
	 * onRestoreInstanceState reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		savedListState = getListView().onSaveInstanceState();
		
		savedInstanceState.putParcelable("listState", savedListState);

		// When no fetch is pending, the key is left out, and onCreate then reads null.
		if (pendingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		
		savedInstanceState.putBoolean(
			"ShowingTrackInfo",
			showingTrackInfo);
		
		// save the scroll position if we're showing the dialog
		if (showingTrackInfo 
			&& (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The live scroll offset replaces the stored one only while the dialog is showing.
				// Otherwise the key is absent and onCreate falls back to 0.
				trackInfoScrollY = scrollView.getScrollY();
				
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		// save the track info data
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitleText);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbumText);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtistText);
		savedInstanceState.putString("TrackInfoYear", trackInfoYearText);
		savedInstanceState.putString(
			"TrackInfoShoutcast", 
			trackInfoShoutcastText);
		savedInstanceState.putString(
			"TrackInfoDescription", 
			trackInfoDescriptionText);
		savedInstanceState.putBoolean(
			"StartProgressWhenActionReady",
			refreshProgressPending);
		savedInstanceState.putBoolean(
			"NeedRefreshAction",
			needRefreshAction);
		savedInstanceState.putBoolean(
			"PlaylistIsExpandable",
			playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Runs in this order: action bar update, playback mode, audio bind, title updater, cache bind,
	 * then the four receivers. Each step is guarded, so a repeated onStart does not bind or
	 * register twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

        SessionTracker.start();
        
	    // Customize the ActionBar display.
	    UiHelper.updateActionBar(
	    	getSupportActionBar(), 
			activityClassIndex);
	      
		playMode =
			PodcastPreferences.getPlaybackMode(this);		
        
    	// The audio bind starts before the receivers register, and bound results arrive through
    	// audioServiceConnection.
    	startAudioService();
    	
		// While the screen is shown, the title line follows the service's now-playing text.
		if (!nowPlayingUpdater.enabled)
		{
			nowPlayingUpdater.enabled = true;
			nowPlayingUpdater.handler.post(nowPlayingUpdater.repeater);
		}
		
		// The cache service is bound only when neither a bind is already requested nor the
		// connection is marked bound. onStop unbinds it when audioCacheServiceBound is set and clears
		// both flags.
		if ((!audioCacheServiceBound) && (!audioCacheBindRequested))
		{
			// The flag is set before bindService, so a second onStart before the connection
			// answers does not bind again.
			audioCacheBindRequested = true;
			bindService(new Intent("com.mivorio.dev94794.app96303.AudioCache.action.START"),
				audioCacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache receiver listens for the download, status, delete, load, cancel and error
		// broadcasts.
		if (audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev94794.app96303.AudioCache.broadcast.DOWNLOADED");
			
			filter.addAction("com.mivorio.dev94794.app96303.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev94794.app96303.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev94794.app96303.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev94794.app96303.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev94794.app96303.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev94794.app96303.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new ListCacheServiceReceiver(this);
			if (audioCacheReceiver != null)
			{
				registerReceiver(audioCacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev94794.app96303.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev94794.app96303.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev94794.app96303.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev94794.app96303.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev94794.app96303.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new ListAudioServiceReceiver(this);
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev94794.app96303.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev94794.app96303.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Playlist manager results, such as load, save, expand and error, reach the activity
		// through this receiver.
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev94794.app96303.Podcast121.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev94794.app96303.Podcast121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev94794.app96303.Podcast121.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev94794.app96303.Podcast121.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev94794.app96303.Podcast121.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
        AnalyticsHelper.trackScreen(this, "Podcast");
	}

	/**
	 * Undoes onStart: it may save the playlist, cancels cache syncing, unbinds both services,
	 * unregisters all four receivers, stops the title updater and hides the refresh spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// A save is skipped while the manager is already saving.
		if (playlistExpandable 
			&& (!Podcast121_PlaylistManager.isSaving(this)))
		{
			savePlaylist();
		}
		
		if (cacheSyncTask != null)
		{
	    	cacheSyncTask.cancel(/* mayInterruptIfRunning */ true);
	    	cacheSyncTask = null;
		}

		if (audioServiceConnected)
		{
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioServiceBindPending = false;
		}
		
		// The adapter drops its status provider before the cache service is unbound.
		PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
		if (adapter != null)
		{
			adapter.setStatusProvider(null);
		}
		
		// After unbinding, both flags are cleared, so the next onStart binds again.
		if (audioCacheServiceBound)
		{
			unbindService(audioCacheConnection);
			audioCacheServiceBound = false;
			audioCacheBindRequested = false;
		}
		
		if (audioCacheReceiver != null)
		{
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		stopNowPlayingUpdater();
		// The cached views are released, and setTrackTitle looks its view up again after a
		// restart.
		trackTitleView = null;
		progressBar = null;
		
		hideRefreshProgress();
		
		SessionTracker.stop();
		
		AnalyticsHelper.trackActivityStop(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Asks the playlist manager to expand a freshly built playlist using the track files, titles,
	 * descriptions and types resource arrays, then save the result. The local playlist shadows the
	 * field, so the field is not changed here.
	 */
	final void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.mivorio.dev94794.app96303.Podcast121.PlaylistManager.action.EXPAND", null,
			this, Podcast121_PlaylistManager.class);

		Playlist playlist = (new PlaylistBuilder(this)).setPath("Podcast121/podcast_playlist_96303_94794_121")
			.setSource(PlaylistSource.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF).
			setItemActivity("com.mivorio.dev94794.app96303.Podcast121_Episode").
			build();
		// If the builder returns null, the user sees a toast and the adapter is rebuilt from the
		// existing playlist field.
		if (playlist != null)
		{
			intent.putExtra("com.mivorio.dev94794.app96303.PlaylistManager.extra.PLAYLIST", playlist);
			intent.putExtra("com.mivorio.dev94794.app96303.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Podcast121_track_files);
			intent.putExtra("com.mivorio.dev94794.app96303.PlaylistManager.extra.TITLES_RES_ID", 
					R.array.Podcast121_track_titles);
			intent.putExtra("com.mivorio.dev94794.app96303.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Podcast121_track_descriptions);
			intent.putExtra("com.mivorio.dev94794.app96303.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
					R.array.Podcast121_track_types);
			intent.putExtra("com.mivorio.dev94794.app96303.PlaylistManager.extra.FILENAME", "Podcast121_playlist.json");
			// SAVE_AFTER_EXPANDING asks the manager to write the expanded playlist to the same
			// JSON file.
			intent.putExtra("com.mivorio.dev94794.app96303.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			
			startService(intent);
			// The spinner is requested right after the service starts. If the menu is not built
			// yet, it waits as a pending request.
			showRefreshProgress();
		}
		else
		{
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			restoreListAdapter(getListView());
		}
	}
	
	/**
	 * Sends the current playlist field to the manager under the shared JSON file name. onStop
	 * calls this for expandable playlists.
	 */
	final void savePlaylist()
	{
		Intent intent = new Intent(
			"com.mivorio.dev94794.app96303.Podcast121.PlaylistManager.action.SAVE", null,
			this, Podcast121_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev94794.app96303.PlaylistManager.extra.FILENAME", "Podcast121_playlist.json");
		intent.putExtra("com.mivorio.dev94794.app96303.PlaylistManager.extra.PLAYLIST", playlist);
		
		startService(intent);
	}

	/**
	 * Returns the playlist's mode first, then the service's mode, and SEQUENTIAL when neither
	 * exists.
	 */
	final ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = null;
		
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.getShuffleMode();
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}


	/**
	 * Stores the first visible row and its top offset under the activity's private preferences,
	 * together with the player state and current index when a playlist exists. Example: row 7
	 * showing with its top at -35 stores 7 and -35.
	 */
	private void saveListPosition()
	{
		int listIndex = getListView().getFirstVisiblePosition();
		// Child 0 is the first visible row. With an empty list it is null and the offset stays 0.
		View firstView = getListView().getChildAt(0);
		 
		int listTop = 0;
		
		if (firstView != null)
		{
			listTop = firstView.getTop();
		}
		
		SharedPreferences prefs = 
			getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor
				= prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor
					.putInt(
							"listIndex", 
							listIndex);
				prefsEditor
				.putInt(
						"listTop", 
						listTop);
				
				if (playlist != null)
				{
					prefsEditor
					.putString(
							"playerState", 
							playlist.getPlayerState().name());
					prefsEditor
					.putInt(
							"currentTrack",
							playlist.getCurrentIndex());
				}
				
				// commit writes synchronously, so restoreListAdapter reads the new values even
				// right after onPause.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * onClick uses this to choose between sending prev/next commands to the service and moving
	 * only the local index.
	 */
	final boolean isServicePlaylist()
	{
		// Whether the audio service is using this activity's playlist.
		return (audioService != null)
			&& (playlist != null)
			&& (playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Stops nowPlayingUpdater, the repeating task that onStart starts. onStop calls it, and the
	 * track info paths once their result or cancel arrives, so no periodic work runs under the
	 * track info dialog.
	 */
	final void stopNowPlayingUpdater()
	{
		nowPlayingUpdater.enabled = false;
		// removeCallbacks drops a repeater that was posted but has not run yet, and clearing
		// enabled lets the next onStart post it again.
		nowPlayingUpdater.handler.removeCallbacks(nowPlayingUpdater.repeater);
	}

	/**
	 * Removes the track info dialog (2) and its progress dialog (3) when they exist, so the next
	 * showDialog(2) inflates a fresh view. removeDialog is safe for a dialog never shown.
	 */
	final void dismissMediaDialogs()
	{
		removeDialog(2);
		removeDialog(3);
	}

	/**
	 * Readies a fresh track info result: the fetch is over, so no task or item is pending, and the
	 * new text starts at the top. onPrepareDialog(2) then fills the view from the trackInfo texts.
	 */
	final void setupTrackInfoDialog()
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		trackInfoScrollY = 0;
	}
}
