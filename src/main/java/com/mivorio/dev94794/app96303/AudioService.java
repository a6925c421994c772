/*
 * Runs the player as a bound and started service: screens hand it a Playlist and call play(),
 * while PLAY, PAUSE, STOP, SKIP and REWIND intents arrive through onStartCommand. Every new track
 * goes request, queue, play, prepareAsync, onPrepared; queue may hold a request up to two seconds
 * for the cache connection, so a downloaded file plays from disk. setPlayerState alone changes the
 * state, mirroring it to the playlist and the cache and broadcasting it. A one-second tick on the
 * main Handler reports and saves the position and starts due ICY lookups.
 */
package com.mivorio.dev94794.app96303;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the items of a playlist, one at a time: a bundled asset from the assets, a downloaded
 * item from its cached file, anything else by streaming its URL. Screens bind it with
 * audio.action.START and drive it with the play, pause, stop, skip and rewind actions; it reports
 * through the broadcast.* intents, keeps each item's position and play state in the audio cache
 * and shows a notification while active.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioFocusCallback {

	private static final String TAG = "AudioService";
	private static final String PREFIX = "com.mivorio.dev94794.app96303.";
	/**
	 * Broadcast actions heard by the screens; each carries the extras defined below.
	 */
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
	static final String EXTRA_FILE = PREFIX + "extra.FILE";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	static final String EXTRA_URL = PREFIX + "extra.URL";

	private static final int NOTIFICATION_ID = 1;
	/**
	 * Interval of the position tick, and also its first delay after a start.
	 */
	private static final long TICK_MS = 1000;
	/** How long a stream's head may be read while looking for its ICY metadata. */
	static final long ICY_TIMEOUT_MS = 10000;

	// Stream metadata timing. NetworkUtils.isMobileOrRoamingConnected is true on mobile data and false
	// on Wi-Fi or Ethernet, so the "connected"/"online" values are the sparing ones for metered data.
	static final long METADATA_INTERVAL_CONNECTED = 30000;
	static final long METADATA_INTERVAL_DISCONNECTED = 15000;
	static long onlineMetadataInterval = 30000;
	static long offlineMetadataInterval = 15000;
	static long onlineRetryInterval = 30000;
	static long offlineRetryInterval = 15000;
	static int onlineMaxRetries = 5;
	static int offlineMaxRetries = 10;

	/**
	 * Null until the cache connection sets it, so every cache use in this class checks it first.
	 */
	AudioCacheService cacheService;
	boolean cacheServiceBound;
	/**
	 * Starts as the empty item and is never null, so getUri and getTitle calls on it need no null
	 * check.
	 */
	AudioItem currentItem = AudioItem.empty();
	/** The item of the last play request. */
	AudioItem lastRequest;
	/**
	 * Cleared on each request, and again by resetMetadataRetries after a valid stream title.
	 */
	int metadataRetryCount;
	Handler handler;
	/** The position tick (ServiceTickRunnable), posted while playing. */
	Runnable updateRunnable;
	boolean released;
	MediaPlayerWrapper playback;
	AudioFocusState audioFocusState = AudioFocusState.NoFocusNoDuck;
	AudioFocusHelper audioFocusHelper;
	PlayerState playerState = PlayerState.Stopped;

	private Playlist playlist;
	/**
	 * -1 when there is no playlist position, which includes a URL played on its own by
	 * processUrlRequest.
	 */
	private int currentIndex = -1;
	/**
	 * play() requires it; stopPlayback and setPlaybackEnabled(false) clear it.
	 */
	private boolean playbackEnabled;
	/**
	 * True only for a pause caused by lost focus, so onFocusGained resumes that pause and never
	 * one the user asked for.
	 */
	private boolean pausedForFocus;
	/**
	 * Records whether startForeground has run, so later updates use notify and a stop removes the
	 * notification only once.
	 */
	private boolean foreground;
	private int playerType;
	/**
	 * Milliseconds to seek to once prepared, from the request or from a seekTo during Preparing;
	 * set back to 0 when playback starts.
	 */
	private int pendingSeek;
	/**
	 * Counts the waits for the cache connection within one request, so queue delays a request at
	 * most once.
	 */
	private int queueWaits;
	/**
	 * The single pending QueueRunnable or PlayRunnable; haltPlayback and onDestroy remove it from
	 * the handler.
	 */
	private Runnable queued;
	private long prepareStart;
	private AudioCacheConnection cacheConnection;
	private boolean cacheBindRequested;
	private IcyMetadataTask metadataTask;
	private String metadataUrl;
	private long metadataDue;
	private MetadataLoadTask metadataLoadTask;
	/**
	 * A second descriptor of the asset, handed to MetadataLoadTask and closed by
	 * onMetadataLoadDone.
	 */
	private AssetFileDescriptor metadataSource;

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
		updateRunnable = new ServiceTickRunnable(this);
		playback = new MediaPlayerWrapper();
		playback.preparedListener = this;
		playback.completionListener = this;
		playback.errorListener = this;
		audioFocusHelper = new AudioFocusHelper(this, this);
		cacheConnection = new AudioCacheConnection(this);
		// If binding fails, cacheBindRequested stays false and queue plays without waiting for the
		// cache.
		cacheBindRequested = bindService(new Intent(PREFIX + "AudioCache.action.START"), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		released = true;
		// Stopping first saves the position and removes the notification while the player still
		// works; the release comes after the queued runnable is removed.
		processStopRequest();
		handler.removeCallbacks(queued);
		playback.release();
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBindRequested = false;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A bind may change the player type sent in later STATE_CHANGED broadcasts; without the
		// extra the previous value stays.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;
		// A null intent or action, as in a restart without an intent, changes nothing.
		if (action == null) {
			return getRestartCode();
		}
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (action.equals(getPlayAction())) {
			playFromIntent(intent);
		} else if (action.equals(getPauseAction())) {
			processPauseRequest();
		} else if (action.equals(getStopAction())) {
			processStopRequest();
		} else if (action.equals(getSkipAction())) {
			processSkipRequest();
		} else if (action.equals(getRewindAction())) {
			processRewindRequest();
		}
		// Sticky while something is playing, so the system brings the player back.
		return (playerState != PlayerState.Stopped) ? getResumeCode() : getRestartCode();
	}

	public String getPlayAction() { return PREFIX + "audio.action.PLAY"; }
	public String getPauseAction() { return PREFIX + "audio.action.PAUSE"; }
	public String getStopAction() { return PREFIX + "audio.action.STOP"; }
	public String getSkipAction() { return PREFIX + "audio.action.SKIP"; }
	public String getRewindAction() { return PREFIX + "audio.action.REWIND"; }

	/** START_NOT_STICKY. */
	int getRestartCode() { return Service.START_NOT_STICKY; }
	/** START_STICKY. */
	int getResumeCode() { return Service.START_STICKY; }

	protected void logMessage(String message) {
		Log.d(TAG, message);
	}

	protected void logProgress(String tag, long duration) {
		Log.d(TAG, tag + " took " + duration + " ms");
	}

	protected void onPlaybackPaused() {
	}

	protected void onPlaybackResumed() {
	}

	protected void onTrackEnded() {
	}

	protected void onTrackStarted() {
	}

	// ---- requests -------------------------------------------------------------------------

	/**
	 * PLAY: TRACK_INDEX (default: the playlist's current index) of the service's playlist, from
	 * SEEK_TO ms or else the position saved in the cache. The paused current track resumes.
	 */
	void playFromIntent(Intent intent) {
		playbackEnabled = true;
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : -1);
		if (index == -1 && playlist != null && playlist.size() > 0) {
			index = 0; // no current item: the first, as Playlist.advance starts
		}
		int seek = intent.getIntExtra(EXTRA_SEEK_TO, -1);
		if (playlist == null || !playlist.isValidIndex(index)) {
			showError(getString(R.string.error_no_playlist));
		} else if (index == currentIndex && playerState == PlayerState.Paused) {
			if (seek >= 0) {
				playback.seekTo(seek);
			}
			resume();
		} else if (index != currentIndex || playerState == PlayerState.Stopped) {
			request(index, playlist.getItem(index), seek);
		}
	}

	void processPauseRequest() {
		// A user's pause cancels any pending resume on focus gain, so regaining focus later does
		// not restart playback.
		pausedForFocus = false;
		pause();
	}

	void processStopRequest() {
		if (playerState != PlayerState.Stopped) {
			stopPlayback();
		}
	}

	/** The next track; after the last one only ALL_TRACKS wraps to the first. */
	void processSkipRequest() {
		// A MANUAL advance ignores one-track repeat, so a skip moves on even when the track
		// repeats itself.
		int next = nextIndex(AdvanceReason.MANUAL);
		if (next >= 0) {
			playbackEnabled = true;
			request(next, playlist.getItem(next), -1);
		}
	}

	/**
	 * The previous track; before the first one ALL_TRACKS wraps to the last, otherwise the
	 * current track starts again from 0.
	 */
	void processRewindRequest() {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		// previous() works from the playlist's own index, so that index is set to the service's
		// first.
		playlist.setCurrentIndex(currentIndex);
		boolean moved = playlist.previous();
		// When previous() does not move, the current track (index 0 if none) restarts, because a
		// seek of 0 overrides the cached position.
		int index = moved ? playlist.getCurrentIndex() : Math.max(currentIndex, 0);
		playbackEnabled = true;
		request(index, playlist.getItem(index), moved ? -1 : 0);
	}

	/** Plays the URL in extra.URL (or the intent's data) on its own, outside the playlist. */
	void processUrlRequest(Intent intent) {
		String url = intent.getStringExtra(EXTRA_URL);
		if (url == null) {
			url = intent.getDataString();
		}
		if (url == null || url.length() == 0) {
			showError(getString(R.string.error_accessing_audio_file));
			return;
		}
		AudioItemBuilder builder = new AudioItemBuilder();
		builder.uri = url;
		builder.title = url;
		playbackEnabled = true;
		// Index -1 leaves the playlist's position untouched and sends no TRACK_CHANGED.
		request(-1, builder.build(), -1);
	}

	/**
	 * Makes item the current one (Preparing, TRACK_CHANGED when the index moves) and queues it.
	 * The item left behind, if it was playing, streaming or paused, becomes STOPPED in the cache.
	 */
	private void request(int index, AudioItem item, int seekMs) {
		// Saved before halting, because the position can only be read while the player is started
		// or paused.
		if (playerState != PlayerState.Stopped) {
			savePosition();
		}
		haltPlayback();
		String left = currentItem.getUri();
		// Only when the URI changes, so requesting the same item again does not briefly mark it
		// STOPPED.
		if (cacheService != null && !left.equals(item.getUri())) {
			CacheItemSource old = cacheService.getState(left);
			if (old == CacheItemSource.PLAYING || old == CacheItemSource.STREAMING || old == CacheItemSource.PAUSED) {
				cacheService.putState(left, CacheItemSource.STOPPED);
			}
		}
		boolean trackChanged = index >= 0 && index != currentIndex;
		currentIndex = index;
		if (playlist != null && index >= 0) {
			playlist.setCurrentIndex(index);
		}
		currentItem = item;
		lastRequest = item;
		metadataRetryCount = 0;
		int saved = (cacheService != null) ? cacheService.getInt(item.getUri()) : -1;
		// An explicit seek wins, otherwise the cached position: seek -1 with 90000 cached starts
		// at 90000 ms, and an unknown key or no cache connection (-1) is clamped to 0.
		pendingSeek = (seekMs >= 0) ? seekMs : Math.max(saved, 0);
		queueWaits = 0;
		// Preparing is broadcast but never written to the cache by setPlayerState.
		setPlayerState(PlayerState.Preparing);
		if (trackChanged) {
			Intent changed = new Intent(BROADCAST_TRACK_CHANGED);
			changed.putExtra(EXTRA_TRACK_INDEX, index);
			sendBroadcast(changed);
		}
		queue(item.getUri());
	}

	/**
	 * Plays key once the cache connection is up (it tells a downloaded item from a remote one):
	 * onCacheConnected runs a waiting request, which goes ahead anyway after two seconds.
	 * Bundled assets need no cache.
	 */
	void queue(String key) {
		handler.removeCallbacks(queued);
		queued = null;
		boolean asset = lastRequest != null && lastRequest.isAsset();
		// Plays at once when the cache is connected, the item is an asset, binding failed, or this
		// request already waited once; otherwise it waits two seconds, cut short by
		// onCacheConnected.
		if (cacheServiceBound || asset || !cacheBindRequested || queueWaits > 0) {
			play(key);
		} else {
			queueWaits++;
			queued = new QueueRunnable(this, key);
			handler.postDelayed(queued, 2000);
		}
	}

	/** Called by AudioCacheConnection: a request waiting for the cache goes ahead. */
	void onCacheConnected() {
		// The instanceof test keeps a PlayRunnable posted by onCompletion from being run here
		// early.
		if (queued instanceof QueueRunnable) {
			handler.removeCallbacks(queued);
			// Removed from the handler before running it directly, so it cannot run again when the
			// delay ends.
			queued.run();
		}
	}

	/**
	 * Prepares the requested item with this key; any other key is requested first, from the
	 * playlist.
	 */
	void play(String key) {
		// A key that is not the current request in Preparing, such as the next track posted by
		// onCompletion, is looked up in the playlist and requested, which queues it and leads back
		// here.
		if (lastRequest == null || !lastRequest.getUri().equals(key) || playerState != PlayerState.Preparing) {
			int index = (playlist != null) ? playlist.indexOfUri(key) : -1;
			if (index < 0) {
				showError(getString(R.string.error_accessing_audio_file));
			} else {
				request(index, playlist.getItem(index), -1);
			}
			return;
		}
		// Only an IDLE player takes a new data source, so a second call for the same request stops
		// here.
		if (playback.state != MediaPlayerState.IDLE) {
			return; // already being prepared
		}
		prepareStart = SystemClock.uptimeMillis();
		try {
			String uri = lastRequest.getUri();
			if (lastRequest.isAsset()) {
				// An asset's URI is relative to the playlist folder: folder "shows" and URI
				// "ep1.mp3" open "shows/ep1.mp3".
				String path = ((playlist != null) ? playlist.getFolder() + "/" : "") + uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				playback.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				// The metadata reader gets its own descriptor, runs beside the player, and
				// onMetadataLoadDone closes that descriptor.
				metadataSource = getAssets().openFd(path);
				metadataLoadTask = new MetadataLoadTask(new TrackChangeListener(this));
				metadataLoadTask.execute(metadataSource);
			} else if (cacheService != null && cacheService.hasFile(uri)) {
				playback.setDataSource("file://" + cacheService.getPath(uri));
			} else {
				playback.setDataSource(uri);
			}
			playback.prepareAsync();
		} catch (IOException | RuntimeException e) {
			logMessage("Cannot play " + lastRequest + ": " + e);
			showError(getString(R.string.error_accessing_audio_file));
		}
	}

	/**
	 * The index after the current one by the playlist's repeat mode (Playlist.advance), or -1
	 * when playback ends there.
	 */
	private int nextIndex(AdvanceReason reason) {
		// A completion with no playlist position, such as a lone URL, ends playback instead of
		// advancing.
		if (playlist == null || (reason == AdvanceReason.COMPLETED && currentIndex < 0)) {
			return -1;
		}
		playlist.setCurrentIndex(currentIndex);
		return playlist.advance(reason) ? playlist.getCurrentIndex() : -1;
	}

	// ---- player events ----------------------------------------------------------------------

	/**
	 * Seeks to the requested start, then starts; a live stream is first checked (ShoutcastProbe,
	 * ShoutcastCheckCallback), which starts it.
	 */
	@Override
	public void onPrepared(MediaPlayer player) {
		logProgress("prepare", SystemClock.uptimeMillis() - prepareStart);
		// A live stream always starts from 0 and is not started here; the probe's result starts
		// it, and the lookup is bounded by ICY_TIMEOUT_MS.
		if (currentItem.isLive()) {
			pendingSeek = 0;
			metadataTask = new IcyMetadataTask(new ShoutcastProbe(this), ICY_TIMEOUT_MS);
			metadataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) new String[] { currentItem.getUri() });
			return;
		}
		// For example, a cached 90000 ms resumes playback 1.5 minutes in.
		if (pendingSeek > 0) {
			playback.seekTo(pendingSeek);
		}
		pendingSeek = 0;
		setPlayerState(PlayerState.Playing);
		updateNotification(getNotificationText());
		startMediaPlayer();
		onTrackStarted();
	}

	/** At a track's end the playlist advances by its repeat mode, or playback stops. */
	@Override
	public void onCompletion(MediaPlayer player) {
		handler.removeCallbacks(updateRunnable);
		onTrackEnded();
		// The finished track's position goes back to 0, so it starts from the beginning next time;
		// streams keep no position.
		if (cacheService != null && !currentItem.isLive()) {
			cacheService.putInt(currentItem.getUri(), 0);
		}
		int next = nextIndex(AdvanceReason.COMPLETED);
		if (next < 0) {
			stopPlayback();
		} else {
			// Posted rather than run, so the next request starts after this MediaPlayer callback
			// returns; play then sees a new key and requests it from the playlist.
			queued = new PlayRunnable(this, playlist.getItem(next).getUri());
			handler.post(queued);
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		logMessage("MediaPlayer error " + what + "/" + extra + " on " + currentItem);
		showError(getString(R.string.error_accessing_audio_file));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/** Starts the prepared player with focus and the position tick. */
	void startMediaPlayer() {
		// Focus is requested first, but a refused request does not prevent the start.
		requestAudioFocus();
		handler.removeCallbacks(updateRunnable);
		// Any earlier tick is removed first, so only one tick chain runs.
		handler.postDelayed(updateRunnable, TICK_MS);
		playback.start();
	}

	void requestAudioFocus() {
		if (audioFocusState != AudioFocusState.Focused && audioFocusHelper != null
				&& audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
			audioFocusState = AudioFocusState.Focused;
		}
	}

	/** A loss that allows ducking lowers the volume; any other loss pauses until focus returns. */
	@Override
	public void onFocusLost(boolean canDuck) {
		audioFocusState = canDuck ? AudioFocusState.NoFocusCanDuck : AudioFocusState.NoFocusNoDuck;
		if (playerState == PlayerState.Playing) {
			if (canDuck) {
				// Ducking sets both channels to 20% of full volume; onFocusGained restores 1.0.
				playback.setVolume(0.2f, 0.2f);
			} else {
				pause();
				// Set after pause() so that onFocusGained can tell this pause from one the user
				// asked for.
				pausedForFocus = true;
			}
		}
	}

	@Override
	public void onFocusGained() {
		audioFocusState = AudioFocusState.Focused;
		// The volume is restored only where the wrapper allows it in its current state.
		if (playback.isActionAllowed(MediaAction.SET_VOLUME)) {
			playback.setVolume(1.0f, 1.0f);
		}
		if (pausedForFocus && playerState == PlayerState.Paused) {
			resume();
		}
		pausedForFocus = false;
	}

	/** While playing, every second: POSITION_CHANGED, the position into the cache, due metadata. */
	void onTick() {
		// Returning without a repost is how the tick chain ends when playback is not running.
		if (playerState != PlayerState.Playing) {
			return;
		}
		int position = getPosition();
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_FILE, currentItem.getUri());
		intent.putExtra(EXTRA_SEEK_POSITION, position);
		sendBroadcast(intent);
		// Only items that are not live keep a position, so a stream never gets a saved start.
		if (cacheService != null && !currentItem.isLive()) {
			cacheService.putInt(currentItem.getUri(), position);
		}
		// Runs only when a lookup is scheduled, none is running and its due time has passed;
		// clearing metadataUrl makes it run once.
		if (metadataUrl != null && metadataTask == null && SystemClock.uptimeMillis() >= metadataDue) {
			String url = metadataUrl;
			metadataUrl = null;
			metadataTask = new IcyMetadataTask(new StreamUrlCallback(this), ICY_TIMEOUT_MS);
			metadataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) new String[] { url });
		}
		// Reposted after the work, so ticks are one second apart plus the time the work takes.
		handler.postDelayed(updateRunnable, TICK_MS);
	}

	// ---- playback steps ---------------------------------------------------------------------

	private void pause() {
		// Only a playing track pauses; a request during Preparing or Stopped is ignored.
		if (playerState != PlayerState.Playing) {
			return;
		}
		handler.removeCallbacks(updateRunnable);
		// Paused before the position is saved, so the saved value matches where playback halted.
		playback.pause();
		savePosition();
		setPlayerState(PlayerState.Paused);
		updateNotification(getNotificationText());
		onPlaybackPaused();
	}

	private void resume() {
		// No new prepare: the player continues from its paused position.
		setPlayerState(PlayerState.Playing);
		updateNotification(getNotificationText());
		startMediaPlayer();
		onPlaybackResumed();
	}

	/** Ends playback: position saved, player reset, Stopped, no notification, focus given back. */
	private void stopPlayback() {
		// Saved while the player still holds the position, before haltPlayback resets it.
		savePosition();
		haltPlayback();
		playbackEnabled = false;
		pausedForFocus = false;
		setPlayerState(PlayerState.Stopped);
		// With the state now Stopped, this call removes the foreground notification.
		updateNotification(getNowPlayingText());
		// Focus is given back unless it was already fully lost.
		if (audioFocusHelper != null && audioFocusState != AudioFocusState.NoFocusNoDuck) {
			audioFocusHelper.abandonFocus();
			audioFocusState = AudioFocusState.NoFocusNoDuck;
		}
	}

	/** Cancels every pending step of the current item and resets the player to IDLE. */
	private void haltPlayback() {
		// Drops the scheduled ICY lookup, detaches and cancels a running one, and cancels a
		// running asset metadata read, closing its descriptor.
		cancelMetadataUpdate();
		if (metadataTask != null) {
			metadataTask.detach();
			metadataTask.cancel(true);
			metadataTask = null;
		}
		if (metadataLoadTask != null) {
			metadataLoadTask.cancel(true);
			onMetadataLoadDone(this);
		}
		handler.removeCallbacks(updateRunnable);
		handler.removeCallbacks(queued);
		queued = null;
		// Resets the wrapper so the next play can set a new data source.
		playback.reset();
	}

	private void savePosition() {
		// The position is read only in the started or paused state, and live items are skipped.
		if (cacheService != null && !currentItem.isLive()
				&& (playback.state == MediaPlayerState.STARTED || playback.isPaused())) {
			cacheService.putInt(currentItem.getUri(), playback.getCurrentPosition());
		}
	}

	/**
	 * Sets the state on the service and its playlist, mirrors it into the cache (PLAYING or
	 * STREAMING, PAUSED, STOPPED; a download in progress keeps its state) and sends STATE_CHANGED.
	 */
	void setPlayerState(PlayerState state) {
		playerState = state;
		if (playlist != null) {
			playlist.setPlayerState(state);
		}
		String uri = currentItem.getUri();
		// Preparing is never written to the cache, and an empty URI (nothing played yet) is
		// skipped.
		if (cacheService != null && uri.length() > 0 && state != PlayerState.Preparing) {
			CacheItemSource old = cacheService.getState(uri);
			// A QUEUED or DOWNLOADING entry keeps its state: playing a remote item while it
			// downloads broadcasts Playing but leaves DOWNLOADING in the cache.
			if (old != CacheItemSource.QUEUED && old != CacheItemSource.DOWNLOADING) {
				cacheService.putState(uri, (state == PlayerState.Playing)
						? (playback.isRemoteUrl() ? CacheItemSource.STREAMING : CacheItemSource.PLAYING)
						: (state == PlayerState.Paused) ? CacheItemSource.PAUSED : CacheItemSource.STOPPED);
			}
		}
		// Broadcast on every call, even when the state did not change.
		broadcastStatus(buildStatus());
	}

	/** STATE_CHANGED with STATE (the PlayerState name), PLAYER_TYPE and CURRENT_ITEM. */
	Intent buildStatus() {
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, playerState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		// AudioItem is Parcelable, so the whole current item travels in the intent.
		intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
		return intent;
	}

	void broadcastStatus(Intent status) {
		sendBroadcast(status);
	}

	/** Sends ERROR with ERROR_MESSAGE after stopping whatever was playing. */
	void showError(String message) {
		logMessage(message);
		// Stopping first means receivers get STATE_CHANGED with Stopped before the ERROR
		// broadcast.
		stopPlayback();
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(intent);
	}

	// ---- text, notification, metadata -------------------------------------------------------

	String getTrackTitle() {
		String title = currentItem.getTitle();
		// An item without a title shows its URI instead.
		return (title != null && title.length() > 0) ? title : currentItem.getUri();
	}

	/** "Title - Artist"; the artist is the stream's current song for a live item. */
	String getNotificationText() {
		String artist = currentItem.getArtist();
		// For example "Morning Show - Some Artist", or the title alone when the artist is empty.
		return (artist != null && artist.length() > 0) ? getTrackTitle() + " - " + artist : getTrackTitle();
	}

	/** The notification while active; none once stopped. */
	void updateNotification(String text) {
		if (playerState == PlayerState.Stopped) {
			if (foreground) {
				stopForeground(true);
				foreground = false;
			}
			return;
		}
		// FLAG_IMMUTABLE is added only from Android 6.0 (M) on; earlier releases get no extra
		// flag.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0);
		// Tapping the notification opens Podcast121.
		PendingIntent content = PendingIntent.getActivity(this, 0, new Intent(this, Podcast121.class), flags);
		Notification notification = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher_icon)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setContentIntent(content)
				.setOngoing(true)
				.build();
		// The first notification makes the service foreground; later ones replace it under the
		// same id.
		if (foreground) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
		} else {
			startForeground(NOTIFICATION_ID, notification);
			foreground = true;
		}
	}

	void notifyMetadataChanged() {
		sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
	}

	void refreshClients() {
		updateNotification(getNotificationText());
		notifyMetadataChanged();
	}

	/** The next ICY lookup of url, run by the tick once delayMs have passed. */
	void scheduleMetadataUpdate(String url, long delayMs) {
		metadataUrl = url;
		// uptimeMillis is not moved by clock changes; a 30000 ms delay runs on the first tick at
		// least 30 s later.
		metadataDue = SystemClock.uptimeMillis() + delayMs;
	}

	void cancelMetadataUpdate() {
		// Clears only the scheduled lookup; haltPlayback stops a running one.
		metadataUrl = null;
	}

	/** After a valid stream title: the retries start over. */
	static void resetMetadataRetries(AudioService service) {
		service.metadataRetryCount = 0;
	}

	/** An ICY lookup has finished. */
	static void onMetadataTaskDone(AudioService service) {
		// Clearing it lets onTick start the next scheduled lookup.
		service.metadataTask = null;
	}

	/** The asset's metadata read has finished or was cancelled: its descriptor is closed. */
	static void onMetadataLoadDone(AudioService service) {
		service.metadataLoadTask = null;
		if (service.metadataSource != null) {
			try {
				service.metadataSource.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			service.metadataSource = null;
		}
	}

	/** A checked stream has started. */
	static void onStreamStarted(AudioService service) {
		// Called once the checked stream has begun: takes focus and reports Playing through the
		// state, the notification and onTrackStarted.
		service.requestAudioFocus();
		service.setPlayerState(PlayerState.Playing);
		service.updateNotification(service.getNotificationText());
		service.onTrackStarted();
	}

	// ---- API for the screens ----------------------------------------------------------------

	/** The playlist being played, or null. */
	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		// Replacing the playlist does not touch playback or currentIndex; syncPlaylist brings them
		// back in line.
		this.playlist = playlist;
	}

	/**
	 * Brings the playlist in step with the service: its player state, and the service's index of
	 * the current item within it (-1 when the item is not in it).
	 */
	public void syncPlaylist() {
		if (playlist != null) {
			playlist.setPlayerState(playerState);
			if (playerState != PlayerState.Stopped) {
				// Only while active: a stopped service keeps its index, and a current URI missing
				// from the new playlist gives -1.
				currentIndex = playlist.indexOfUri(currentItem.getUri());
			}
		}
	}

	/** An active playlist may be played by play(); inactive stops playback. */
	public void setPlaylistActive(boolean active) {
		setPlaybackEnabled(active);
	}

	public void setPlaybackEnabled(boolean enabled) {
		if (!enabled) {
			processStopRequest();
		}
		// Set after the stop, since stopPlayback inside processStopRequest leaves it false.
		playbackEnabled = enabled;
	}

	/** Plays the playlist's current item when playback is enabled and nothing is playing. */
	public void play() {
		// Does nothing while active, or when the playlist has no valid current index.
		if (playbackEnabled && playerState == PlayerState.Stopped && playlist != null
				&& playlist.isValidIndex(playlist.getCurrentIndex())) {
			request(playlist.getCurrentIndex(), playlist.getCurrentItem(), -1);
		}
	}

	/** Stops playback (position kept in the cache). */
	public void reset() {
		processStopRequest();
	}

	public void seekTo(int positionMs) {
		// During Preparing the seek is stored for onPrepared; otherwise it applies only where the
		// wrapper allows seeking and is ignored elsewhere.
		if (playerState == PlayerState.Preparing) {
			pendingSeek = positionMs;
		} else if (playback.isActionAllowed(MediaAction.SEEK_TO)) {
			playback.seekTo(positionMs);
		}
	}

	public void setRepeatMode(RepeatMode mode) {
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
	}

	public ShuffleMode getShuffleMode() {
		// SEQUENTIAL when there is no playlist.
		return (playlist != null) ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
	}

	/** Never null: AudioItem.empty() before anything was played. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The index of the current item in the playlist, -1 when none. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	/** The PlayerState ordinal: 2 is Playing. */
	public int getPlaybackState() {
		// Depends on the declaration order of PlayerState; reordering its constants changes these
		// numbers.
		return playerState.ordinal();
	}

	public boolean isPlaying() {
		return playerState == PlayerState.Playing;
	}

	public boolean isPaused() {
		return playerState == PlayerState.Paused;
	}

	public boolean isPrepared() {
		return playback.isActionAllowed(MediaAction.SEEK_TO);
	}

	public boolean isStreaming() {
		return playback.isRemoteUrl();
	}

	public boolean isLocalFile() {
		return playback.isLocalFile();
	}

	public boolean isActive() {
		return playerState != PlayerState.Stopped;
	}

	/** In ms; 0 when nothing is loaded. */
	public int getPosition() {
		// 0 when stopped, since a reset player holds no position.
		return (playerState == PlayerState.Stopped) ? 0 : playback.getCurrentPosition();
	}

	/** In ms; 0 until prepared. */
	public int getDuration() {
		return playback.getDuration();
	}

	/** The current track's text, or R.string.no_track when idle. */
	public String getNowPlayingText() {
		return (playerState == PlayerState.Stopped) ? getString(R.string.no_track) : getNotificationText();
	}
}
