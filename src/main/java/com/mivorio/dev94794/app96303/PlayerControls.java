package com.mivorio.dev94794.app96303;

/**
 * Controls bound to a {@link MediaPlayerWrapper}.
 */
public final class PlayerControls
{
    /**
     * The wrapper these controls act on. getControls() passes itself in here.
     */
    final MediaPlayerWrapper playerWrapper;

    public PlayerControls(MediaPlayerWrapper playerWrapper)
    {
        this.playerWrapper = playerWrapper;
    }
}
