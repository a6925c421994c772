package com.mivorio.dev94794.app96303;

/**
 * State of the audio player.
 */
enum PlayerState {
    Stopped,
    Preparing,
    Playing,
    Paused
}
