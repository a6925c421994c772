/*
 * Lists the player calls the wrapper may make. Each constant carries whether the call is trackable
 * and the player states it is allowed in. isAllowedIn lets the wrapper test a call against its
 * current state before passing it to MediaPlayer.
 */
package com.mivorio.dev94794.app96303;

import static com.mivorio.dev94794.app96303.MediaPlayerState.*;

/**
 * The MediaPlayer calls the wrapper makes, each with the player states in which MediaPlayer
 * accepts it (the MediaPlayer valid-state table). Calls that change the player are trackable;
 * queries are not.
 */
public enum MediaAction
{
    /**
     * NONE and RELEASE list every state, so isAllowedIn is true for them in any state, RELEASED
     * included.
     */
    NONE(false, MediaPlayerState.values()),
    SET_DATA_SOURCE(true, IDLE),
    PREPARE_ASYNC(true, INITIALIZED, STOPPED),
    START(true, PREPARED, STARTED, PAUSED, PLAYBACK_COMPLETED),
    SEEK_TO(true, PREPARED, STARTED, PAUSED, PLAYBACK_COMPLETED),
    PAUSE(true, STARTED, PAUSED, PLAYBACK_COMPLETED),
    GET_DURATION(false, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETED),
    IS_PLAYING(false, IDLE, INITIALIZED, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETED),
    GET_CURRENT_POSITION(false, IDLE, INITIALIZED, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETED),
    SET_VOLUME(true, IDLE, INITIALIZED, STOPPED, PREPARED, STARTED, PAUSED, PLAYBACK_COMPLETED),
    SET_LOOPING(true, IDLE, INITIALIZED, STOPPED, PREPARED, STARTED, PAUSED, PLAYBACK_COMPLETED),
    /**
     * RESET is the only call allowed in ERROR apart from NONE and RELEASE, but it is not allowed
     * in RELEASED.
     */
    RESET(true, IDLE, ERROR, INITIALIZED, PREPARING, PREPARED, STARTED, STOPPED, PLAYBACK_COMPLETED, PAUSED),
    RELEASE(true, MediaPlayerState.values());

    private final boolean trackable;
    private final MediaPlayerState[] allowedStates;

    MediaAction(boolean trackable, MediaPlayerState... allowedStates)
    {
        this.trackable = trackable;
        this.allowedStates = allowedStates;
    }

    public boolean isAllowedIn(MediaPlayerState state)
    {
        // Linear scan over at most ten states. Example: PAUSE in STOPPED finds no match and gives
        // false. A null state never matches.
        for (MediaPlayerState allowed : allowedStates)
        {
            if (allowed == state)
                return true;
        }
        return false;
    }

    public boolean isTrackable()
    {
        return trackable;
    }
}
