/*
 * Wraps an Android MediaPlayer and mirrors its lifecycle in a state field, so each operation can
 * be checked against the current state before it reaches the player. Most public actions first
 * record themselves through setPendingAction, then ask MediaAction whether they are allowed in the
 * current state, call the player, and move state through setState; the prepared, completion and
 * error handlers write state back when the player calls them. For http, https or rtsp sources it
 * also keeps its own playback clock, used while the player reports position 0. Listener, state and
 * data-source fields are package-visible and shared with those handler classes.
 */
package com.mivorio.dev94794.app96303;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * A wrapped media player that
 * <ul>
 *   <li>Validates state
 *   <li>Tracks state
 *   <li>Manages pending Media Player actions
 *   <li>Tracks position when using URLs
 * </ul>
 */
public final class MediaPlayerWrapper
{
    private PlayerCallback          callback;
    private StateChangeListener     stateListener;

    // Listeners
    private MediaPlayer.OnPreparedListener              internalPreparedListener        = new PreparedHandler(this);
    private MediaPlayer.OnCompletionListener            internalCompletionListener      = new CompletionHandler(this);
    private MediaPlayer.OnErrorListener                 internalErrorListener           = new ErrorHandler(this);
    /**
     * Final listeners, notified after the internal listener is done.
     */
    MediaPlayer.OnPreparedListener                      preparedListener;
    MediaPlayer.OnCompletionListener                    completionListener;
    MediaPlayer.OnErrorListener                         errorListener;
    /**
     * Held so recreate() can put them back on the replacement player; only non-null ones are
     * reattached.
     */
    private MediaPlayer.OnBufferingUpdateListener       bufferingListener;
    private MediaPlayer.OnInfoListener                  infoListener;
    MediaPlayer.OnSeekCompleteListener                  seekCompleteListener;
    private MediaPlayer.OnVideoSizeChangedListener      videoSizeListener;

    // Internal state
    MediaPlayer     player  = new MediaPlayer();
    MediaPlayerState    state   = MediaPlayerState.IDLE;
    /**
     * Last trackable action requested, written by setPendingAction before the permission check, so
     * it also records attempts that then throw.
     */
    MediaAction     pendingAction = MediaAction.NONE;
    DataSourceType  dataSourceType  = DataSourceType.NONE; // set by data source APIs
    /**
     * Empty rather than null when no path source is loaded; file-descriptor sources and recreate()
     * also set it empty.
     */
    String          dataSource      = ""; // set by setDataSource

    // Used for position tracking
    boolean     positionTracked;
    /**
     * Milliseconds of playback counted before the current run.
     */
    private long        accumulatedPosition;
    /**
     * Wall-clock start of the current run, or 0 when no run is being timed.
     */
    long        playStartMillis;

    private PlayerControls          controls;

    MediaPlayerWrapper()
    {
        this.player.setOnPreparedListener(this.internalPreparedListener);
        this.player.setOnCompletionListener(this.internalCompletionListener);
        this.player.setOnErrorListener(internalErrorListener);
    }


    public final PlayerControls getControls()
    {
        // Created lazily on first request, then the same instance is returned each time.
        if (null == this.controls)
            this.controls = new PlayerControls(this);
        return this.controls;
    }

    public final boolean hasMedia()
    {
        // Calling isPlaying() here also overwrites pendingAction with IS_PLAYING when that action
        // is trackable.
        return isPlaying() || isPaused()
                || state == MediaPlayerState.INITIALIZED
                || state == MediaPlayerState.PREPARING
                || state == MediaPlayerState.PREPARED
                || state == MediaPlayerState.PLAYBACK_COMPLETED;
    }

    public final boolean isActionAllowed(MediaAction mediaAction)
    {
        return mediaAction.isAllowedIn(this.state);
    }

    /**
     * Identifies whether the currently loaded media was loaded from a URL indicating
     * streaming and remote playback.  Does not check if URL is reachable.
     */
    public final boolean isRemoteUrl()
    {
        // Only path sources can be remote; file-descriptor sources and a wrapper with no media
        // return false.
        if (!hasMedia() || this.dataSourceType != DataSourceType.PATH_OR_URL)
            return false;
        String url = this.dataSource;
        return url != null &&
               ((url.length() > 4 && "http:".equalsIgnoreCase(url.substring(0, 5)))
                   || (url.length() > 5 && "https:".equalsIgnoreCase(url.substring(0, 6)))
                   || (url.length() > 4 && "rtsp:".equalsIgnoreCase(url.substring(0, 5))));
    }

    public final boolean isLocalFile()
    {
        return hasMedia() && this.dataSourceType == DataSourceType.PATH_OR_URL
                && this.dataSource != null
                && this.dataSource.length() > 4 && "file:".equalsIgnoreCase(this.dataSource.substring(0, 5));
    }

    public final void setVolume(float leftVolume, float rightVolume)
           throws IllegalStateException
    {
        // Call pendingAction before action
        this.setPendingAction(MediaAction.SET_VOLUME);

        // Throws with no message when the state forbids the call, before the player is touched.
        if (!this.isActionAllowed(MediaAction.SET_VOLUME))
            throw new IllegalStateException();
        player.setVolume(leftVolume, rightVolume);
    }

    public final boolean isPlaying()
    {
        // Call pendingAction before action
        this.setPendingAction(MediaAction.IS_PLAYING);

        // Short-circuits so the player is queried only in an allowed state; otherwise reports
        // false.
        return this.isActionAllowed(MediaAction.IS_PLAYING) && player.isPlaying();
    }

    public final boolean isPaused()
    {
        return this.state == MediaPlayerState.PAUSED;
    }

    public final void pause()
            throws IllegalStateException
    {
        // Call pendingAction before action
        this.setPendingAction(MediaAction.PAUSE);

        if (!this.isActionAllowed(MediaAction.PAUSE))
            throw new IllegalStateException();

        player.pause();

        // Folds the finished run into the total: started at 10_000 ms and paused at 13_500 ms adds
        // 3_500, then playStartMillis returns to 0 so a second pause adds nothing.
        if (this.positionTracked && this.playStartMillis > 0)
        {
            this.accumulatedPosition += System.currentTimeMillis() - this.playStartMillis;
            this.playStartMillis = 0;
        }

        // State changes only after the player call, so an exception from pause() leaves it
        // unchanged.
        this.setState(MediaPlayerState.PAUSED);
    }

    public final void reset()
    {
        // Call pendingAction before action
        this.setPendingAction(MediaAction.RESET);

        // Runs without a permission check; returning to IDLE lets setDataSource be called again.
        player.reset();

        // Only the counters are cleared; positionTracked keeps its value until the next source is
        // set.
        if (this.positionTracked)
        {
            this.playStartMillis = 0;
            this.accumulatedPosition = 0;
        }

        this.setState(MediaPlayerState.IDLE);
    }

    /**
     * Releases the current Media Player and replaces it with a new instance.
     */
    public final void recreate()
    {
        // The old player is released before replacement; nothing attached to it carries over, so
        // every handler is set again below.
        this.player.release();
        this.player = new MediaPlayer();
        this.setState(MediaPlayerState.IDLE);
        // Assigned directly because setPendingAction would keep a stale value for a non-trackable
        // action.
        this.pendingAction = MediaAction.NONE;
        if (this.callback != null)
        {
            // PlayerCallback declares no notifications
        }
        this.dataSourceType = DataSourceType.NONE;
        this.dataSource = "";
        this.playStartMillis = 0;
        this.accumulatedPosition = 0;

        this.player.setOnPreparedListener(this.internalPreparedListener);
        this.player.setOnCompletionListener(this.internalCompletionListener);
        this.player.setOnErrorListener(this.internalErrorListener);

        // Restore external state
        if (this.bufferingListener != null)
            this.player.setOnBufferingUpdateListener(this.bufferingListener);
        if (this.infoListener != null)
            this.player.setOnInfoListener(this.infoListener);
        if (this.seekCompleteListener != null)
            this.player.setOnSeekCompleteListener(this.seekCompleteListener);
        if (this.videoSizeListener != null)
            this.player.setOnVideoSizeChangedListener(this.videoSizeListener);
    }

    public final void seekTo(int msec)
            throws IllegalStateException
    {
        // Call pendingAction before action
        this.setPendingAction(MediaAction.SEEK_TO);

        if (!this.isActionAllowed(MediaAction.SEEK_TO))
            throw new IllegalStateException();

        player.seekTo(msec);

        // Tracked position jumps to the target: seeking to 30_000 while STARTED restarts the clock
        // at now, while in any other state timing waits for start().
        if (this.positionTracked)
        {
            this.accumulatedPosition = msec;
            this.playStartMillis = (this.state == MediaPlayerState.STARTED ? System.currentTimeMillis() : 0);
        }
    }

    /**
     * Sets the media player's data source.  Track the last data source set so isRemoteUrl() can satisfy promises.
     *
     * @param path the data source as a String URL.
     */
    public final void setDataSource(String path)
            throws IllegalArgumentException, IllegalStateException, IOException
    {
        // Call pendingAction before action
        this.setPendingAction(MediaAction.SET_DATA_SOURCE);

        // Allowed only from IDLE, checked directly rather than through MediaAction; after a source
        // is set, reset() or recreate() is needed before another.
        if (state !=  MediaPlayerState.IDLE)
            throw new IllegalStateException();
        try
        {
            // Each failure moves the wrapper to ERROR before rethrowing, so later calls are judged
            // against the error state.
            player.setDataSource(path);
        }
        catch (IllegalArgumentException ex)
        {
            this.setState(MediaPlayerState.ERROR);
            throw ex;
        }
        catch (IllegalStateException ex)
        {
            this.setState(MediaPlayerState.ERROR);
            throw ex;
        }
        catch (IOException ex)
        {
            this.setState(MediaPlayerState.ERROR);
            throw ex;
        }

        // Type and path are recorded and state set to INITIALIZED before isRemoteUrl(), which
        // needs hasMedia() true to look at the path.
        this.dataSourceType = DataSourceType.PATH_OR_URL;
        this.dataSource = path;
        this.setState(MediaPlayerState.INITIALIZED);

        this.positionTracked = this.isRemoteUrl();
    }

    /**
     * Sets a file descriptor range as the source (a bundled asset opened with openFd). Not a
     * URL, so its position is never tracked locally.
     */
    public final void setDataSource(FileDescriptor fd, long offset, long length)
            throws IllegalArgumentException, IllegalStateException, IOException
    {
        this.setPendingAction(MediaAction.SET_DATA_SOURCE);
        if (state != MediaPlayerState.IDLE)
            throw new IllegalStateException();
        try
        {
            // The RuntimeException branch covers IllegalArgumentException and
            // IllegalStateException from the player.
            player.setDataSource(fd, offset, length);
        }
        catch (IOException ex)
        {
            this.setState(MediaPlayerState.ERROR);
            throw ex;
        }
        catch (RuntimeException ex)
        {
            this.setState(MediaPlayerState.ERROR);
            throw ex;
        }
        this.dataSourceType = DataSourceType.FILE_DESCRIPTOR;
        this.dataSource = "";
        this.setState(MediaPlayerState.INITIALIZED);
        this.positionTracked = false;
    }

    /**
     * Prepares off the calling thread; the prepared listener reports PREPARED.
     */
    public final void prepareAsync()
            throws IllegalStateException
    {
        this.setPendingAction(MediaAction.PREPARE_ASYNC);
        if (!this.isActionAllowed(MediaAction.PREPARE_ASYNC))
            throw new IllegalStateException();
        // State becomes PREPARING right after the request; PreparedHandler later moves it to
        // PREPARED or ErrorHandler to ERROR.
        player.prepareAsync();
        this.setState(MediaPlayerState.PREPARING);
    }

    public final void start()
            throws IllegalStateException
    {
        this.setPendingAction(MediaAction.START);
        if (!this.isActionAllowed(MediaAction.START))
            throw new IllegalStateException();
        player.start();
        // Timing of a tracked position runs from here until the next pause, seek or stop.
        if (this.positionTracked && this.playStartMillis == 0)
            this.playStartMillis = System.currentTimeMillis();
        this.setState(MediaPlayerState.STARTED);
    }

    /**
     * Frees the player for good; only recreate() makes the wrapper usable again.
     */
    public final void release()
    {
        // No permission check; the player is released whatever the current state.
        this.setPendingAction(MediaAction.RELEASE);
        player.release();
        this.setState(MediaPlayerState.RELEASED);
    }

    /**
     * The length in ms, or 0 when the state forbids the query.
     */
    public final int getDuration()
    {
        this.setPendingAction(MediaAction.GET_DURATION);
        // Returns 0 instead of throwing when the current state forbids the query.
        return this.isActionAllowed(MediaAction.GET_DURATION) ? player.getDuration() : 0;
    }

    public final void setLooping(boolean looping)
            throws IllegalStateException
    {
        // Call pendingAction before action
        this.setPendingAction(MediaAction.SET_LOOPING);

        if (!this.isActionAllowed(MediaAction.SET_LOOPING))
            throw new IllegalStateException();
        this.player.setLooping(looping);
    }

    public final int getCurrentPosition()
    {
        // Call pendingAction before action
        this.setPendingAction(MediaAction.GET_CURRENT_POSITION);

        // Stays 0 when the query is not allowed.
        int retPosition = 0;

        if (this.isActionAllowed(MediaAction.GET_CURRENT_POSITION))
        {
            if (this.positionTracked)
            {
                int playerPosition = player.getCurrentPosition();
                // A player position of 0 is replaced by the tracked one: 4_000 accumulated plus a
                // run started 2_500 ms ago gives 6_500.
                if (playerPosition == 0)
                {
                    // Fall back to the locally tracked position
                    if (this.accumulatedPosition > 0 || this.playStartMillis > 0)
                    {
                        retPosition = (int) this.accumulatedPosition;
                        if (this.playStartMillis > 0)
                            retPosition += System.currentTimeMillis() - this.playStartMillis;
                    }
                }
                else
                {
                    // The first non-zero player position ends local tracking for this source, so
                    // later calls read the player directly.
                    this.accumulatedPosition = 0;
                    this.playStartMillis = 0;
                    this.positionTracked = false;
                    retPosition = playerPosition;
                }
            }
            else
            {
                retPosition = player.getCurrentPosition();
            }
        }

        return retPosition;
    }

    final void    setPendingAction(MediaAction pendingAction)
    {
        // Only trackable actions are stored; others leave the previous value.
        if (pendingAction.isTrackable())
            this.pendingAction = pendingAction;
        if (this.callback != null)
        {
            // PlayerCallback declares no notifications
        }
    }

    final void    setState(MediaPlayerState state)
    {
        // An unchanged state returns early, so repeated transitions do nothing.
        if (state == this.state)
            return;

        if (this.stateListener != null)
        {
            // StateChangeListener declares no notifications
        }

        this.state = state;
    }
}
