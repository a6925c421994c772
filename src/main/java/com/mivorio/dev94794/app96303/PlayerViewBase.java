package com.mivorio.dev94794.app96303;

/**
 * Base of the player views (DefaultPlayerView). It is not a View and declares nothing: no part of
 * the app asks anything of a player view.
 */
public class PlayerViewBase {
}
