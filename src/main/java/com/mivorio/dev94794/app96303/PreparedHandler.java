/*
 * When the player finishes preparing, records PREPARED in the wrapper first, then forwards to
 * preparedListener if one is set.
 */
package com.mivorio.dev94794.app96303;

import android.media.MediaPlayer;

final class PreparedHandler
        implements MediaPlayer.OnPreparedListener
{
    final MediaPlayerWrapper player;

    PreparedHandler(MediaPlayerWrapper player)
    {
        this.player = player;
    }

    @Override
    public final void onPrepared(MediaPlayer mp)
    {
        this.player.setState(MediaPlayerState.PREPARED);

        if (this.player.preparedListener != null)
            this.player.preparedListener.onPrepared(mp);
    }
}
