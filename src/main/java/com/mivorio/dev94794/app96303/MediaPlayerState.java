/*
 * Player states that MediaAction lists its allowed calls against; RELEASED permits only NONE and
 * RELEASE.
 */
package com.mivorio.dev94794.app96303;

/**
 * Wrapper states that each MediaAction is checked against before a call reaches MediaPlayer.
 */
public enum MediaPlayerState
{
    IDLE,
    ERROR,
    INITIALIZED,
    PREPARING,
    PREPARED,
    STARTED,
    STOPPED,
    PLAYBACK_COMPLETED,
    PAUSED,
    RELEASED
}
