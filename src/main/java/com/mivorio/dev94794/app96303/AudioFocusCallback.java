package com.mivorio.dev94794.app96303;

/**
 * Interface defining callback methods to notify the app of
 * focus changes.
 */
public interface AudioFocusCallback {
    /** Called when audio focus is lost; true when playback may duck. */
    void onFocusLost(boolean canDuck);

    /** Called when audio focus is gained. */
    void onFocusGained();
}
