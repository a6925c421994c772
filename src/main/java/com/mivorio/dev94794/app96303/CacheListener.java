package com.mivorio.dev94794.app96303;

/**
 * Cache state change notifier.
 */
public interface CacheListener {

    /**
     * State change notification.
     * @param key Entry key.
     * @param state New state.
     */
    void onStateChanged(String key, CacheItemSource state);
}
