/*
 * Installed by MediaPlayerWrapper on its player; when playback ends it records PLAYBACK_COMPLETED
 * in the wrapper first, then forwards the event to completionListener if set.
 */
package com.mivorio.dev94794.app96303;

import android.media.MediaPlayer;

final class CompletionHandler
        implements MediaPlayer.OnCompletionListener
{
    final MediaPlayerWrapper player;

    CompletionHandler(MediaPlayerWrapper player)
    {
        this.player = player;
    }

    @Override
    public final void onCompletion(MediaPlayer mp)
    {
        this.player.setState(MediaPlayerState.PLAYBACK_COMPLETED);

        if (this.player.completionListener != null)
            this.player.completionListener.onCompletion(mp);
    }
}
