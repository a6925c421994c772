/*
 * Shows one episode from a playlist and controls its playback through a bound audio service and an
 * audio cache service. onStart reads the playlist and track from the launching intent, binds both
 * services and registers three broadcast receivers. onStop saves the cache, unbinds and
 * unregisters, so the two methods must stay paired. loadTrack fills the views for trackIndex,
 * restores the saved seek position from the cache and syncs the buttons, status and menu items
 * with the player's state. Play requests go through playWithMode, which either sends a PLAY intent
 * to the audio service or asks the cache to download with autoplay. Download, cancel, delete and
 * go-to-track visibility is worked out in onPrepareOptionsMenu and again in updateMenuItems and
 * updateMenuVisibility, which invalidate the menu only when a value changes.
 */
package com.mivorio.dev94794.app96303;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast121_Episode extends SherlockActivity {
	// Current playlist track:
	int trackIndex = -1;
	// Index of the parent Podcast121 activity in the R.array.activity_classes array:
	int activityClassIndex = -1;
	// Playlist:
	Playlist playlist;


	private ImageView coverImage;

	/**
	 * Looked up lazily. updatePlayPauseButtons shows exactly one of the play and pause buttons and
	 * points the buttons view's click listener at the opposite action.
	 */
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Nulled in onStop and looked up again by getSeekBar or updateSeekBar. Its progress is what
	 * playWithMode sends as SEEK_TO and stores in the cache. loadTrack sets its max to the item's
	 * duration times 1000; updateSeekBar sets it to the service's duration.
	 */
	SeekBar seekBar;
	TextView currentTimeText;
	private TextView totalTimeText;
	/**
	 * Looked up on first use by setDownloadProgress.
	 */
	ProgressBar downloadProgress;
	/**
	 * Nulled in onStop; setStatus and setStatusText look it up again on their next call.
	 */
	private TextView statusText;

	/**
	 * While false, onCreateOptionsMenu removes the share item instead of building a share intent.
	 */
	private boolean shareEnabled = false;

	/**
	 * Set in onCreateOptionsMenu and null until the menu exists, so every use checks for null
	 * first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Single instances, reused by updatePlayPauseButtons when it swaps the buttons view's click
	 * target.
	 */
	private PlayClickListener playClickListener  = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * startProgressTimer posts its runnable while playback is paused, which makes the current time
	 * blink. stopProgressTimer removes it and leaves the text visible.
	 */
	private RepeatingTask progressTimer = new RepeatingTask(new ToggleVisibilityRunnable(this));

	// Service Connection for the AudioService:
	private ServiceConnection audioConnection = new EpisodeAudioServiceConnection(this);
	// true if AudioService is bound:
	boolean audioBound;
	// true once bindService has been called for the AudioService:
	private boolean bindingPending;
	// AudioService instance, when audioBound is true:
	AudioService audioService;
	// Broadcast receiver for playback status updates:
	private EpisodeAudioServiceReceiver audioReceiver;
	// Broadcast receiver for download progress updates:
	private EpisodeFileDownloaderReceiver downloaderReceiver;

	/**
	 * Service connection for the AudioCacheService. It is bound and unbound together with
	 * audioConnection in onStart and onStop.
	 */
	private ServiceConnection cacheConnection = new EpisodeCacheServiceConnection(this);
	// true if AudioCacheService is bound:
	boolean cacheBound;
	// true once bindService has been called for the AudioCacheService:
	private boolean cacheBindingPending;
	// AudioCacheService instance, when cacheBound is true:
	AudioCacheService cacheService;
	// Broadcast receiver for audio cache service notifications:
	private EpisodeCacheServiceReceiver cacheReceiver;

	/**
	 * Replaced in onStart from the preferences. The context menu's Play uses it, while the play
	 * button always uses STREAM.
	 */
	PlaybackMode streamMode = PlaybackMode.STREAM;

	// Handler for UI updates:
	final Handler handler = new Handler();

	// Periodic seek bar update, posted while playing:
	Runnable seekUpdater = new ProgressUpdateRunnable(this);

	boolean pendingStart;


	/**
	 * Looks up the buttons and registers them for the context menu, finds this activity's title,
	 * and reads the saved track index. The playlist is still unset in a new instance, so loading
	 * the restored track is left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_episode_podcast121);
		AnalyticsHelper.trackStart(this);

		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if(buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Each entry of R.array.activity_classes is prefixed with the package name and compared
		// with the full class name. For example, with package "com.mivorio.dev94794.app96303" the
		// entry "Podcast121" matches. If nothing matches, the index stays -1 and the title falls
		// back to app_name.
		if(activityClassIndex == -1) {
			final String[] activityClassNames = getResources().getStringArray(R.array.activity_classes);
			final String prefix = getPackageName() + ".";
			final String myClassName = "com.mivorio.dev94794.app96303.Podcast121";
			int idx = -1;
			for(int i=0, n=activityClassNames.length; i<n; i++) {
				if(myClassName.equals(prefix + activityClassNames[i])) {
					idx = i;
					break;
				}
			}
			activityClassIndex = idx;
		}

		final ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			UiHelper.configureActionBar(actionBar, true);
			if(activityClassIndex >= 0) {
				UiHelper.setTitle(actionBar, UiHelper.getActivityName(this, activityClassIndex));
			}
			else {
				UiHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}

		// "Track" is the key written by onSaveInstanceState. onStart loads this index once the
		// playlist has been read from the intent.
		if(savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if(playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		if(playlist != null && trackIndex == -1) {
			final Intent intent = getIntent();
			if(intent != null) {
				// Index in the playlist, of the item:
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = intent.getParcelableExtra("PLAYLIST");
				loadTrack(track);
			}
		}

		SessionTracker.attach(this);

		// Use the music stream for playback:
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Reads the playlist and track, re-reads the playback mode, binds both services, registers the
	 * receivers and syncs the seek bar. onStop undoes each binding and receiver, so a new start
	 * registers them again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		SessionTracker.start();

		// The intent is read only when no playlist is held, so a playlist set earlier, for example
		// by onNewIntent, is kept.
		if(playlist == null) {
			final Intent intent = getIntent();

			// Get the playlist from the launching intent:
			playlist = intent.getParcelableExtra("PLAYLIST");
		}

		if(playlist != null) {
			// A restored or already shown track takes priority over the intent's TRACK_INDEX, so a
			// restart does not jump back to the track the activity was launched with.
			if(trackIndex != -1) {
				loadTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if(intent != null) {
					// Index in the playlist of the item to show:
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if(track != -1) {
						loadTrack(track);
					}
				}
			}
		}

		// Re-read on every start, so a change made in the preferences screen applies when the user
		// returns here.
		streamMode = PodcastPreferences.getPlaybackMode(this);

		// bindingPending covers the time between bindService and the connection callback, so a
		// second start cannot bind twice. onStop unbinds when either flag is set, which releases a
		// pending binding too.
		if(!audioBound && !bindingPending) {
			bindingPending = true;
			final Intent intent = new Intent("com.mivorio.dev94794.app96303.audio.action.START");
			intent.putExtra("com.mivorio.dev94794.app96303.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		if(!cacheBound && ! cacheBindingPending) {
			cacheBindingPending = true;

			Intent cacheIntent = new Intent("com.mivorio.dev94794.app96303.AudioCache.action.START");
			bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// and nulls it, which keeps registration and unregistration one-to-one.
		if(audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev94794.app96303.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev94794.app96303.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev94794.app96303.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev94794.app96303.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev94794.app96303.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new EpisodeAudioServiceReceiver(this);
			if(audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}

		if(downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev94794.app96303.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev94794.app96303.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev94794.app96303.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev94794.app96303.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new EpisodeFileDownloaderReceiver(this);
			if(downloaderReceiver != null) {
				registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if(cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev94794.app96303.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev94794.app96303.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev94794.app96303.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev94794.app96303.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev94794.app96303.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev94794.app96303.AudioCache.broadcast.ERROR");
			intentFilter.addAction("com.mivorio.dev94794.app96303.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev94794.app96303.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new EpisodeCacheServiceReceiver(this);
			if(cacheReceiver != null) {
				registerReceiver(cacheReceiver, intentFilter);
			}
		}

		// On a first start audioService is still null, so this only looks up the seek bar. Once
		// the service is bound, it also syncs position, duration and buttons.
		updateSeekBar();

		AnalyticsHelper.trackScreen(this, "Podcast Episode");
	}

	@Override
	protected void onPause() {
		super.onPause();
		SessionTracker.pause();
		SessionTracker.pauseSession();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SessionTracker.resume(this);
	}

	/**
	 * Saves the cache, then releases the bindings and receivers that onStart created, resetting
	 * the flags so the next onStart binds and registers again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the cache state:
		if(cacheService != null) {
			cacheService.saveCache(FILENAME);
		}
		else {
			// Ask the service to save it:
			Intent intent = new Intent("com.mivorio.dev94794.app96303.AudioCache.action.SAVE_CACHE");
			intent.putExtra("com.mivorio.dev94794.app96303.extra.FILENAME", FILENAME);
			startService(intent);
		}

		if(audioBound || bindingPending) {
			unbindService(audioConnection);
			audioBound = false;
			bindingPending = false;
			audioService = null;
		}

		if(cacheBound || cacheBindingPending) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindingPending = false;
			cacheService = null;
		}

		if(audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// The lazy getters find these views again after the next start.
		statusText = null;
		seekBar = null;

		SessionTracker.stop();

		AnalyticsHelper.trackActivityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Release the cover image drawables:
		if(coverImage != null) {
			coverImage.setImageDrawable(null);
			coverImage.setBackgroundDrawable(null);
			coverImage = null;
		}
	}

	/**
	 * DIALOG_ABOUT builds the about dialog, and any other id goes to the superclass.
	 * onPrepareDialog refreshes its analytics notice each time the dialog is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_ABOUT:
			dialog = AboutDialog.createAboutDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == DIALOG_ABOUT) {
			AboutDialog.updateAnalyticsNotice(dialog);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the current track's index:
		outState.putInt("Track",trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Keeps references to four items so that later visibility updates can change them without the
	 * menu being passed in.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// The share text is "<listening_to> <title>", then a parenthesised part, then a space and
		// the item URI. For example, artist "A", album "B" and no date give "<listening_to> T (A,
		// B) <uri>". A date is added only when DateParser can parse it, formatted as an
		// abbreviated date.
		if(shareEnabled) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if(shareMenuItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
				shareActionProvider.setShareHistoryFileName("share_history.xml");
				final String listeningToMsg = getString(R.string.listening_to);
				String title = getTitle().toString();
				// Stays empty when a playlist is held but has no item at trackIndex.
				String shareText = "";
				if(playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if(item != null) {
						title = item.getTitle();
						title = listeningToMsg +  ' ' + title;

						String artist = item.getArtist();
						String album = item.getAlbum();
						String date = item.getDate();

						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;

						if(hasArtist || hasAlbum || hasDate) {
							title += " (";
							if(hasArtist) {
								title += artist;
								if(hasAlbum) {
									title += ", " + album;
								}
								if(hasDate) {
									final Date parsedDate = DateParser.parse(date);
									if(parsedDate != null) {
										final String shortDate = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										title += ", " + shortDate;
									}
								}
							}
							else if(hasAlbum) {
								title += album;
								if(hasDate) {
									final Date parsedDate = DateParser.parse(date);
									if(parsedDate != null) {
										final String shortDate = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										title += ", " + shortDate;
									}
								}
							}
							else if(hasDate) {
								final Date parsedDate = DateParser.parse(date);
								if(parsedDate != null) {
									final String shortDate = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									title += shortDate;
								}
							}
							title += ")";
						}

						title += " ";
						final String uri = item.getUri();
						title += uri;
						shareText = title;
					}
				}
				else {
					// Without a playlist, only the activity title is shared.
					shareText = listeningToMsg +  ' ' + title;
				}

				final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

				shareActionProvider.setShareIntent(shareIntent);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		UiHelper.addCommonMenuItems(inflater, menu);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Go-to-current-track is shown only when the service holds this playlist and the playlist's
	 * current index is set and differs from the shown track.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(gotoCurrentTrackItem != null) {
			if(playlist != null && audioService != null) {
				boolean audioServiceTrack = playlist.isSameAs(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(audioServiceTrack && currentTrack != -1 && currentTrack != trackIndex);
			}
			else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// Without a bound cache service or a playlist, download, cancel and delete are all hidden.
		if(cacheService != null && playlist != null) {
			String currentUri = getCurrentUri();
			AudioItem currentItem = playlist.getItem(trackIndex);
			// "Streaming" here means a remote item whose file the cache does not hold. Download
			// and cancel are offered only in that case, delete only when the cache holds it.
			boolean isStreaming = currentItem != null && currentItem.isRemote() && !cacheService.hasFile(currentUri);
			if(downloadItem != null) {
				downloadItem.setVisible(isStreaming && canDownload(currentUri));
			}
			if(cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isStreaming && isQueuedOrDownloading(currentUri));
			}

			if(deleteItem != null) {
				// Delete is offered only for remote items whose file the cache holds.
				deleteItem.setVisible(currentItem != null && currentItem.isRemote() && cacheService.hasFile(getCurrentUri()));
			}
		}
		else {
			if(downloadItem != null) {
				downloadItem.setVisible(false);
			}

			if(cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}

			if(deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each handled case falls through to return true. The default case tries the common items and
	 * then the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		// Stop applies whenever the service is on this playlist, even if it is playing a different
		// track of it.
		case R.id.stop:
			if(isPlaylistTrackActive()) {
				Intent intent = new Intent("com.mivorio.dev94794.app96303.audio.action.STOP");
				startService(intent);
			}
			break;
		case R.id.download:
			// The third download argument corresponds to the AUTOPLAY extra of the intent path,
			// which is false here.
			if(cacheService != null) {
				cacheService.download(getCurrentUri(), false, false);
			}
			else {
				// Ask the service to download it:
				Intent downloadIntent = new Intent("com.mivorio.dev94794.app96303.AudioCache.action.DOWNLOAD");
				downloadIntent.putExtra("com.mivorio.dev94794.app96303.extra.FROM_URI", getCurrentUri());
				downloadIntent.putExtra("com.mivorio.dev94794.app96303.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			break;

		case R.id.cancel_download:
			// Cancelling needs the bound cache service; there is no intent path.
			if(cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}
			break;

		case R.id.delete:
			if(cacheService != null) {
				cacheService.deleteCachedFile(getCurrentUri());
			}
			else {
				Intent deleteIntent = new Intent("com.mivorio.dev94794.app96303.AudioCache.action.DELETE");
				deleteIntent.putExtra("com.mivorio.dev94794.app96303.extra.FROM_URI", getCurrentUri());
				startService(deleteIntent);
			}
			break;
		case R.id.preferences:
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;
		case R.id.rewind:
			if(isPlaylistTrackActive()) {
				// The remembered position is cleared under the URI of the playlist's current item,
				// the track the service rewinds, which may differ from the shown track.
				audioService.seekTo(0);
				if(cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if(currentItem != null) {
						cacheService.putInt(currentItem.getUri(), 0);
					}
				}
				if(getSeekBar() != null) {
					// The bar and time are reset only when the shown track is the one the service
					// holds.
					if(isServiceTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			break;
		// Jumps to the playlist's current index, with a toast when there is no playlist or no
		// current track.
		case R.id.goto_current_track:
			if(playlist != null) {
				int currentTrack = playlist.getCurrentIndex();
				if(currentTrack != -1) {
					loadTrack(currentTrack);
				}
				else {
					Toast.makeText(this, R.string.error_no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		default:
			boolean handled = UiHelper.handleCommonMenuItem(this, item);
			if(!handled) {
				handled = super.onOptionsItemSelected(item);
			}
			return handled;
		}
		return true;
	}

	/**
	 * Builds the items from the cache state of the shown item and the service's state. The header
	 * is always set, but items are added only when both the cache service and the playlist are
	 * present.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if(menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if(cacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				// This branch is for a remote item whose file the cache does not hold; the else
				// branch covers local or cached items and a missing item.
				if(item != null && item.isRemote() && !cacheService.hasFile(getCurrentUri())) {
					if(canDownload(getCurrentUri())) {
						addMenuItem(menu, MI_DOWNLOAD_AND_PLAY, R.string.podcast_context_menu_download_and_play);
						addMenuItem(menu, MI_DOWNLOAD, R.string.podcast_context_menu_download);
					}
					if(isQueuedOrDownloading(getCurrentUri())) {
						addMenuItem(menu, MI_CANCEL_DOWNLOAD, R.string.podcast_context_menu_cancel_download);
					}
					final String currentUri = getCurrentUri();
					CacheItemSource state;
					// Stream is offered unless the cache already streams, downloads, holds, plays
					// or pauses this URI. For example, QUEUED or NONE gives Stream, and
					// DOWNLOADING does not.
					final boolean canStream =
							cacheService != null &&
									(state = cacheService.getState(currentUri)) != CacheItemSource.STREAMING &&
									state != CacheItemSource.DOWNLOADING &&
									state != CacheItemSource.DOWNLOADED &&
									state != CacheItemSource.PLAYING &&
									state != CacheItemSource.PAUSED;
					if(canStream) {
						addMenuItem(menu, MI_STREAM, R.string.podcast_context_menu_stream);
					}
					if(isServiceTrack() && audioService.isPlaying()) {
						addMenuItem(menu, MI_PAUSE, R.string.podcast_context_menu_pause);
					}
					if(isServiceTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, MI_STOP, R.string.podcast_context_menu_stop);
					}
				}
				else {
					if(audioService != null) {
						if(!isServiceTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, MI_PLAY, R.string.podcast_context_menu_play);
						}
						if(isServiceTrack() && audioService.isPlaying()) {
							addMenuItem(menu, MI_PAUSE, R.string.podcast_context_menu_pause);
						}
						if(isServiceTrack() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, MI_STOP, R.string.podcast_context_menu_stop);
						}
					}
					else {
						if(!isServiceTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, MI_PLAY, R.string.podcast_context_menu_play);
						}
					}
				}
				// Rewind is offered only once the bar has moved past zero.
				if(seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, MI_REWIND, R.string.podcast_context_menu_rewind);
				}
				if(cacheService.hasFile(getCurrentUri())) {
					addMenuItem(menu, MI_DELETE, R.string.podcast_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Adds the item in group 0 at order 0, only when no item with the same id is already in the
	 * menu.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int textResId) {
		if(menu.findItem(id) == null) {
			menu.add(0, id, 0, textResId);
		}
	}

	/**
	 * Handles the MI_ ids added by onCreateContextMenu; any other id goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		switch(item.getItemId()) {
		case MI_DOWNLOAD_AND_PLAY:
			if(cacheService != null) {
				cacheService.download(getCurrentUri(), false, true);
			}
			else {
				// Call the service to download, and play it:
				Intent downloadIntent = new Intent("com.mivorio.dev94794.app96303.AudioCache.action.DOWNLOAD");
				downloadIntent.putExtra("com.mivorio.dev94794.app96303.extra.FROM_URI", getCurrentUri());
				downloadIntent.putExtra("com.mivorio.dev94794.app96303.extra.AUTOPLAY", true);
				startService(downloadIntent);
			}
			AnalyticsHelper.sendEvent("Podcast Episode", "Play", "Podcast121");
			break;
		case MI_DOWNLOAD:
			if(cacheService != null) {
				cacheService.download(getCurrentUri(), false, false);
			}
			else {
				// Ask the service to download it:
				Intent downloadIntent = new Intent("com.mivorio.dev94794.app96303.AudioCache.action.DOWNLOAD");
				downloadIntent.putExtra("com.mivorio.dev94794.app96303.extra.FROM_URI", getCurrentUri());
				downloadIntent.putExtra("com.mivorio.dev94794.app96303.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			break;
		case MI_CANCEL_DOWNLOAD:
			if(cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}
			break;
		case MI_PLAY:
			// Play uses the mode from the preferences, while Stream forces STREAM even when the
			// preference would download first.
			playWithMode(streamMode);
			AnalyticsHelper.sendEvent("Podcast Episode", "Play", "Podcast121");
			break;
		case MI_STREAM:
			playWithMode(PlaybackMode.STREAM);
			AnalyticsHelper.sendEvent("Podcast Episode", "Play", "Podcast121");
			break;
		// Pause is ignored unless the service is on the shown track.
		case MI_PAUSE:
			if(isServiceTrack()) {
				pausePlayback();
			}
			break;
		case MI_STOP:
			if(isPlaylistTrackActive()) {
				Intent intent = new Intent("com.mivorio.dev94794.app96303.audio.action.STOP");
				startService(intent);
			}
			break;
		case MI_REWIND:
			if(isPlaylistTrackActive()) {
				audioService.seekTo(0);
				if(cacheService != null && playlist != null) {
					final AudioItem currentItem = playlist.getCurrentItem();
					if(currentItem != null) {
						cacheService.putInt(currentItem.getUri(), 0);
					}
				}
				if(getSeekBar() != null) {
					if(isServiceTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			break;
		case MI_DELETE:
			if(cacheService != null) {
				cacheService.deleteCachedFile(getCurrentUri());
			}
			else {
				Intent deleteIntent = new Intent("com.mivorio.dev94794.app96303.AudioCache.action.DELETE");
				deleteIntent.putExtra("com.mivorio.dev94794.app96303.extra.FROM_URI", getCurrentUri());
				startService(deleteIntent);
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Replaces the held intent so later getIntent calls see the new one. A missing playlist extra
	 * keeps the current playlist, and a TRACK_INDEX of -1 keeps the shown track.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if(intent != null) {
			setIntent(intent);
			Playlist p = intent.getParcelableExtra("PLAYLIST");
			if(p != null) {
				playlist = p;
			}
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if(track != -1) {
				loadTrack(track);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The session tracker is told before the activity finishes itself; the superclass method
		// is not called.
		SessionTracker.onBack(this);
		finish();
	}

	private static final int DIALOG_ABOUT = 0;

	/**
	 * Name under which the cache is saved, whether directly or through the SAVE_CACHE intent.
	 */
	static final String FILENAME = "Podcast121_cache.dat";

	/**
	 * Context menu item ids, used both when adding the items and when dispatching them in
	 * onContextItemSelected. addMenuItem also relies on them to skip duplicates.
	 */
	private static final int MI_DOWNLOAD_AND_PLAY = 11;
	private static final int MI_DOWNLOAD = 12;
	private static final int MI_CANCEL_DOWNLOAD = 13;
	private static final int MI_STREAM = 14;
	private static final int MI_PLAY = 15;
	private static final int MI_PAUSE = 16;
	private static final int MI_STOP = 17;
	private static final int MI_REWIND = 18;
	private static final int MI_DELETE = 19;


	/**
	 * Flips the current time text between VISIBLE and INVISIBLE on each run. INVISIBLE keeps its
	 * layout space, so the blinking does not shift other views. The activity is held through an
	 * explicit field.
	 */
	static class ToggleVisibilityRunnable implements Runnable {
		private final Podcast121_Episode activity;

		ToggleVisibilityRunnable(Podcast121_Episode activity) { this.activity = activity; }

		@Override
		public void run() {
			if(activity.currentTimeText != null) {
				activity.currentTimeText.setVisibility(activity.currentTimeText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

	/**
	 * Always plays in STREAM mode, whatever the preference says.
	 */
	private class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playWithMode(PlaybackMode.STREAM);
		}
	}

	/**
	 * Pauses only when the service is on the shown track.
	 */
	private class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if(isServiceTrack()) {
				pausePlayback();
			}
		}
	}

	/**
	 * Marks the URI PAUSED in the cache before sending the PAUSE intent, so the cache state
	 * already reads PAUSED when the service acts. The check repeats isServiceTrack.
	 */
	final void pausePlayback() {
		if(audioService != null && playlist != null) {
			boolean serviceTrack = playlist.isSameAs(audioService.getPlaylist()) && audioService.getCurrentIndex() == trackIndex;
			if(serviceTrack) {
				if(cacheService != null) {
					cacheService.putState(getCurrentUri(), CacheItemSource.PAUSED);
				}
				Intent intent = new Intent("com.mivorio.dev94794.app96303.audio.action.PAUSE");
				startService(intent);
			}
		}
	}

	/**
	 * Returns 0 without a seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Looks up the seek bar on every call. When the service has prepared the shown track, the bar
	 * shows the live position and duration. Otherwise it shows the position remembered in the
	 * cache under the item's URI.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null && audioService != null) {
			boolean serviceTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.getCurrentIndex() == trackIndex;
			if(audioService.isPrepared() && serviceTrack) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				// A position of 0 or less shows "0:00" instead of a formatted time.
				if(position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.formatTime(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration;
				if((duration = audioService.getDuration()) > 0) {
					setTotalTime(TimeFormat.formatTime(duration));
				}
				else {
					setTotalTime("0:00");
				}
				if(audioService.isPlaying()) {
					// While playing, seekUpdater is posted to run one second later.
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
			else {
				AudioItem playingItem = null;
				if(playlist != null) {
					playingItem = playlist.getItem(trackIndex);
				}
				if(cacheService != null && playingItem != null) {
					int position = cacheService.getInt(playingItem.getUri());
					if(position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.formatTime(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					// Without a cache service or an item, only the bar is reset and the time text
					// is left as it was.
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBarProgressListener(this));
			// The pause button shows only when the service is playing the shown track.
			updatePlayPauseButtons(audioService.isPlaying() && serviceTrack);
		}
	}

	final SeekBar getSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	final void setCurrentTime(String currentTime) {
		if(currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeText != null) {
			currentTimeText.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if(totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}

	/**
	 * Sets both the bar and the current time text back to zero.
	 */
	final void resetSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * enabled keeps a second call from posting the runnable again while it is already scheduled.
	 */
	final void startProgressTimer() {
		if(progressTimer != null) {
			RepeatingTask task = progressTimer;
			if(!task.enabled) {
				// The first toggle runs one interval after the start, not at once.
				task.handler.postDelayed(task.repeater, task.intervalMs);
				task.enabled = true;
			}
		}
	}

	/**
	 * Needs currentTimeText to be set. It forces the text back to visible, because the timer may
	 * stop while the text is toggled invisible.
	 */
	final void stopProgressTimer() {
		if(progressTimer != null && currentTimeText != null) {
			RepeatingTask task = progressTimer;
			task.handler.removeCallbacks(task.repeater);
			task.enabled = false;
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * For example, playing=true hides play, shows pause and makes a tap on the buttons view pause.
	 * playing=false does the reverse.
	 */
	final void updatePlayPauseButtons(boolean playing) {
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if(buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		if(playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if(pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Without a playlist or an item at trackIndex this is empty. Receivers require non-empty URIs
	 * before comparing against it.
	 */
	final String getCurrentUri() {
		return playlist != null && playlist.getItem(trackIndex) != null ? playlist.getItem(trackIndex).getUri() : "";
	}

	/**
	 * A null or empty filename never matches, so the empty result of getCurrentUri never counts as
	 * the current track.
	 */
	final boolean isCurrentTrack(String filename) {
		return filename != null && filename.length() > 0 && filename.equals(getCurrentUri());
	}

	// true if the AudioService is working on this playlist:
	private boolean isPlaylistTrackActive() {
		// Unlike isServiceTrack, this does not compare the track index, so any track of this
		// playlist counts.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	// true if the AudioService is on this playlist and on the shown track, whether playing or not:
	final boolean isServiceTrack() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.getCurrentIndex() == trackIndex;
	}

	/**
	 * Shows the playlist item at index and makes it the current track. An index with no item
	 * changes nothing, not even trackIndex.
	 */
	void loadTrack(int index) {
		if(playlist != null) {
			AudioItem item = playlist.getItem(index);
			if(item != null) {
				trackIndex = index;

				String title = item.getTitle();
				String details = item.getDescription();

				// A parsed date becomes an abbreviated relative span at minute resolution, such as
				// three hours before now. A date that fails to parse is shown as given, and an
				// empty date hides the date view.
				String date = "";
				if(item.getDate() != null && item.getDate().length() > 0) {
					Date parsedDate = DateParser.parse(item.getDate());
					Date now = new Date();
					if(parsedDate != null) {
						date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					}
					else {
						date = item.getDate();
					}
				}

				TextView titleText = (TextView)findViewById(R.id.title_text);
				if(titleText != null) {
					titleText.setText(title);
				}

				TextView trackText = (TextView)findViewById(R.id.track_text);
				if(trackIndex != -1 && playlist != null) {
					// Shown one-based: index 0 of a five-item playlist gives 1 and 5 to x_of_y.
					String trackLabel = getString(R.string.x_of_y, trackIndex+1, playlist.size());
					if(trackText != null) {
						trackText.setText(trackLabel);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				TextView dateText = (TextView)findViewById(R.id.date_text);
				if(date != null && date.length() > 0) {
					if(dateText != null) {
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}

				TextView detailsText = (TextView)findViewById(R.id.description_text);
				if(detailsText != null) {
					if(details != null) {
						detailsText.setText(details);
					}
					else {
						detailsText.setText(getString(R.string.no_description));
					}
				}

				TextView artistHeader = (TextView)findViewById(R.id.artist_heading);
				View artistHeaderLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				if("".length() > 0) {
					if(artistHeader != null) {
						artistHeader.setVisibility(View.VISIBLE);
					}
					if(artistHeaderLine != null) {
						artistHeaderLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null) {
						artistText.setText("");
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(artistHeader != null) {
						artistHeader.setVisibility(View.GONE);
					}
					if(artistHeaderLine != null) {
						artistHeaderLine.setVisibility(View.GONE);
					}
					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Sets the status from the cache's state for this URI, but only when the cache
				// service is bound.
				updateStatusFor(item.getUri());

				// Update the duration, if available:
				if(item.getDuration() > 0) {
					setTotalTime(TimeFormat.formatDuration(item.getDuration()));
					if(getSeekBar() != null) {
						seekBar.setMax(item.getDuration() * 1000);
					}
				}

				// After the max, so the restored position is not cut to the previous one; from 0
				// and "0:00", so an episode with none saved shows none of the previous one's.
				resetSeekBar();
				restoreSeekPosition(item.getUri());

				// Both methods invalidate the options menu only when a visibility has changed.
				updateMenuItems();
				updateMenuVisibility();

				if(audioService != null) {
					// The player's state is this episode's only while the service is on this track.
					boolean serviceTrack = isServiceTrack();
					updatePlayPauseButtons(audioService.isPlaying() && serviceTrack);
					PlayerState playerState = serviceTrack ? audioService.getPlayerState() : null;
					// When playing, updateSeekBar pulls the live position, and resolveStatus
					// prefers the cache's state for this URI over PLAYING.
					if(playerState == PlayerState.Playing) {
						updateSeekBar();
						stopProgressTimer();
						setStatus(resolveStatus(getCurrentUri(), CacheItemSource.PLAYING));
					}
					else if(playerState == PlayerState.Paused) {
						// When paused, the current time blinks through the progress timer.
						startProgressTimer();
						setStatus(CacheItemSource.PAUSED);
					}
					else if(playerState == PlayerState.Stopped) {
						// When stopped, the position restored just above is cleared back to zero.
						resetSeekBar();
						stopProgressTimer();
						setStatus(resolveStatus(getCurrentUri(), CacheItemSource.STOPPED));
					}
					else if(playerState == PlayerState.Preparing) {
						// When preparing, the buffering text is shown only for a remote item the
						// cache does not hold.
						stopProgressTimer();
						if(playlist != null) {
							AudioItem playingItem = playlist.getItem(trackIndex);
							// Show buffering while an uncached remote item is being prepared:
							if(playingItem != null && playingItem.isRemote() && (cacheService == null || !cacheService.hasFile(playingItem.getUri()))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				}

				AnalyticsHelper.sendEvent(
						"Podcast (" + UiHelper.getActivityName(this, activityClassIndex) + ")",
						"Show Track",
						title
				);
			}
		}

	}

	/**
	 * Starts the service with the given intent, then binds with the same intent when not yet
	 * bound. If it is already bound, the seek bar is synced at once.
	 */
	void startAudioService(Intent intent) {
		startService(intent);
		if(!audioBound) {
			bindingPending = true;
			// Bind to the AudioService:
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}

	/**
	 * Returns false without a cache service. Otherwise download is refused while the URI is
	 * QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; for example, NONE or PAUSED allow it.
	 */
	private boolean canDownload(String uri) {
		boolean allowed = false;
		if(cacheService != null) {
			CacheItemSource state = cacheService.getState(uri);
			allowed =
					state != CacheItemSource.QUEUED &&
							state != CacheItemSource.DOWNLOADING &&
							state != CacheItemSource.DOWNLOADED &&
							state != CacheItemSource.PLAYING;
		}
		return allowed;
	}

	/**
	 * True only for QUEUED or DOWNLOADING, and false without a cache service.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		boolean queuedOrDownloading = false;
		if(cacheService != null) {
			CacheItemSource state = cacheService.getState(uri);
			queuedOrDownloading =
					state == CacheItemSource.QUEUED || state == CacheItemSource.DOWNLOADING;
		}
		return queuedOrDownloading;
	}

	final void setStatusText(String status) {
		if(statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if(statusText != null) {
			statusText.setText(status);
		}
	}

	/**
	 * Hidden once bytes reach total. For example, 500 of 1000 shows the bar, while 1000 of 1000,
	 * or 0 of 0, hides it.
	 */
	void setDownloadProgress(int bytes, int total) {
		if(downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if(downloadProgress != null) {
			downloadProgress.setMax(total);
			downloadProgress.setProgress(bytes);
			downloadProgress.setVisibility(bytes < total ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * STOPPED and READY clear the text; any other state shows its label.
	 */
	void setStatus(CacheItemSource status) {
		if(statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if(statusText != null) {
			if(status == CacheItemSource.STOPPED || status == CacheItemSource.READY) {
				statusText.setText("");
			}
			else {
				String statusMessage = status.getLabel(this);
				statusText.setText(statusMessage);
			}
		}
	}

	/**
	 * Go-to-current-track is visible when a track is shown, the service holds this playlist, and
	 * the playlist's current index differs from trackIndex. The menu is invalidated only when this
	 * changes.
	 */
	final void updateMenuItems() {
		if(gotoCurrentTrackItem != null) {
			boolean oldVisible = gotoCurrentTrackItem.isVisible();
			boolean newVisible =
					audioService != null && trackIndex != -1 &&
							isPlaylistTrackActive() &&
							(playlist != null && playlist.getCurrentIndex() != trackIndex);

			if(oldVisible != newVisible) {
				gotoCurrentTrackItem.setVisible(newVisible);
				invalidateOptionsMenu();
			}
		}
	}

	/**
	 * Applies the same rules as onPrepareOptionsMenu to the held items, except that cancel is
	 * shown here only for DOWNLOADING. The menu is invalidated once if any item changed.
	 */
	final void updateMenuVisibility() {
		boolean menuChanged = false;
		if(cacheService != null && playlist != null) {
			String currentUri = getCurrentUri();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean isStreaming = currentItem != null && currentItem.isRemote() && !cacheService.hasFile(currentUri);
			if(downloadItem != null) {
				boolean oldEnabled = downloadItem.isVisible();
				boolean newEnabled = isStreaming && canDownload(currentUri);
				if(oldEnabled != newEnabled) {
					downloadItem.setVisible(newEnabled);
					menuChanged = true;
				}
			}
			if(cancelDownloadItem != null) {
				boolean oldEnabled = cancelDownloadItem.isVisible();
				boolean newEnabled = isStreaming &&
						cacheService != null && cacheService.getState(currentUri) == CacheItemSource.DOWNLOADING;
				if(oldEnabled != newEnabled) {
					cancelDownloadItem.setVisible(newEnabled);
					menuChanged = true;
				}
			}
			if(deleteItem != null) {
				boolean oldEnabled = deleteItem.isVisible();
				boolean newEnabled = currentItem != null && currentItem.isRemote() && cacheService.hasFile(getCurrentUri());
				if(oldEnabled != newEnabled) {
					deleteItem.setVisible(newEnabled);
					menuChanged = true;
				}
			}
		}
		else {
			if(downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if(deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuChanged = true;
			}
		}
		if(menuChanged) {
			invalidateOptionsMenu();
		}
	}

	/**
	 * The cache's state wins unless it is NONE or there is no cache service. For example, NONE
	 * with PLAYING as the default gives PLAYING, while STREAMING gives STREAMING.
	 */
	final CacheItemSource resolveStatus(String uri, CacheItemSource defaultStatus) {
		CacheItemSource state = cacheService != null ? cacheService.getState(uri) : CacheItemSource.NONE;
		return state == CacheItemSource.NONE ? defaultStatus : state;
	}

	/**
	 * Without a cache service, the status text is left unchanged.
	 */
	final void updateStatusFor(String uri) {
		if(cacheService != null) {
			setStatus(cacheService.getState(uri));
		}
	}

	/**
	 * Local or cached items play at once. A remote item plays at once when the cache already
	 * holds its file or the mode is STREAM. Otherwise it is downloaded with autoplay, and the
	 * cache's DOWNLOADED broadcast starts playback. Each path first stores the current bar
	 * position under the item's URI, so playback resumes there. Nothing happens when trackIndex is
	 * not a valid playlist index.
	 */
	void playWithMode(PlaybackMode mode) {
		if(playlist != null && playlist.isValidIndex(trackIndex)) {
			// The service is given this playlist and reset before the PLAY intent, so TRACK_INDEX
			// refers to this playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.reset();
				audioService.setPlaybackEnabled(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null) {
				if(item.isLocal() || item.isCached()) {
					Intent intent = new Intent("com.mivorio.dev94794.app96303.audio.action.PLAY");
					intent.putExtra("com.mivorio.dev94794.app96303.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev94794.app96303.extra.PLAYER_TYPE", 2);
					int positionToPlay = getSeekPosition();
					intent.putExtra("com.mivorio.dev94794.app96303.extra.SEEK_TO", positionToPlay);
					if(cacheService != null) {
						cacheService.putInt(item.getUri(), positionToPlay);
					}
					setStatus(CacheItemSource.PLAYING);
					startAudioService(intent);
				}
				else if(!item.isInternal() && item.isRemote()) {
					if(cacheService != null) {
						if(cacheService.hasFile(item.getUri())) {
							Intent intent = new Intent("com.mivorio.dev94794.app96303.audio.action.PLAY");
							intent.putExtra("com.mivorio.dev94794.app96303.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev94794.app96303.extra.PLAYER_TYPE", 2);
							int positionToPlay = getSeekPosition();
							intent.putExtra("com.mivorio.dev94794.app96303.extra.SEEK_TO", positionToPlay);
							cacheService.putInt(item.getUri(), positionToPlay);
							// STREAMING is shown when the service is already on this URI and
							// streaming it; otherwise PLAYING is shown.
							if(audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
								setStatus(CacheItemSource.STREAMING);
							}
							else {
								setStatus(CacheItemSource.PLAYING);
							}
							startAudioService(intent);
						}
						else if(mode == PlaybackMode.STREAM) {
							Intent intent = new Intent("com.mivorio.dev94794.app96303.audio.action.PLAY");
							intent.putExtra("com.mivorio.dev94794.app96303.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev94794.app96303.extra.PLAYER_TYPE", 2);
							int positionToPlay = getSeekPosition();
							intent.putExtra("com.mivorio.dev94794.app96303.extra.SEEK_TO", positionToPlay);
							cacheService.putInt(item.getUri(), positionToPlay);
							// For a stream request, PLAYING is shown only when the service is
							// already on this URI and playing a local file; otherwise STREAMING is
							// shown.
							if(audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isLocalFile()) {
								setStatus(CacheItemSource.PLAYING);
							}
							else {
								setStatus(CacheItemSource.STREAMING);
							}
							startAudioService(intent);
						}
						else {
							if(canDownload(item.getUri())) {
								String uri = item.getUri();
								if(uri != null && uri.length() > 0) {
									// The download needs mounted external storage. Its failure, or
									// a missing storage, is reported by a toast.
									if(FileUtils.isExternalStorageMounted()) {
										// Call the service to download and play, remember the seek position:
										cacheService.putInt(item.getUri(), getSeekPosition());
										// The third argument requests autoplay once the file is
										// downloaded.
										if(!cacheService.download(uri, false, true)) {
											Toast.makeText(this, "Error: unable start download.", Toast.LENGTH_LONG).show();
										}
									}
									else {
										Toast.makeText(this, "Error: external storage not available (no SD card).", Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					else {
						// A remote item cannot be played or downloaded without a bound cache
						// service.
						Toast.makeText(this, "Error: unable to access cache.", Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Only a positive remembered position moves the bar. Zero leaves the bar as resetSeekBar left
	 * it.
	 */
	final void restoreSeekPosition(String uri) {
		if(cacheService != null) {
			int position = cacheService.getInt(uri);
			if(position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormat.formatTime(position));
			}
		}
	}


}
