/*
 * Two playback modes: streaming, or downloading and then playing.
 */
package com.mivorio.dev94794.app96303;

enum PlaybackMode
{
    STREAM,
    DOWNLOAD_AND_PLAY
}
