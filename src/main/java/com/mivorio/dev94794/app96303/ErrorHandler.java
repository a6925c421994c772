/*
 * On a player error, marks the wrapper ERROR first, then returns the external errorListener's
 * answer as the handled flag, or false when none is set.
 */
package com.mivorio.dev94794.app96303;

import android.media.MediaPlayer;

final class ErrorHandler
        implements MediaPlayer.OnErrorListener
{
    final MediaPlayerWrapper player;

    ErrorHandler(MediaPlayerWrapper player)
    {
        this.player = player;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra)
    {
        this.player.setState(MediaPlayerState.ERROR);

        return this.player.errorListener != null && this.player.errorListener.onError(mp, what, extra);
    }
}
