package com.mivorio.dev94794.app96303;

/**
 * Simple cache interface.
 */
public interface CacheStore {
    /**
     * Put state in cache.
     * @param key Entry key.
     * @param value Value to put.
     */
    void putState(String key, CacheItemSource value);

    /**
     * Put int into cache.
     * @param key Entry key.
     * @param value Value to cache.
     */
    void putInt(String key, int value);

    /**
     * Put string into cache.
     * @param key Entry key.
     * @param value Value to cache.
     */
    void putString(String key, String value);

    /**
     * Put state and int into cache.
     * @param key Entry key.
     * @param state State value.
     * @param time Time value.
     */
    void putIntWithState(String key, int time, CacheItemSource state);

    /**
     * Put boolean into cache.
     * @param key Entry key.
     * @param isCached Value to cache.
     */
    void putBoolean(String key, boolean isCached);

    /**
     * Set listener to be notified of state changes.
     * @param listener Callback to receive state changes.
     */
    void setListener(CacheListener listener);

    /**
     * Get state for item.
     * @param key Entry key.
     * @return State of item.
     */
    CacheItemSource getState(String key);

    /**
     * Does the cache hold the item's downloaded file.
     * @param key Entry key.
     * @return True if the file is downloaded and on disk, otherwise false.
     */
    boolean hasFile(String key);

    /**
     * Has the item a cache entry: a state other than NONE (queued, downloading, downloaded...).
     * @param key Entry key.
     * @return True if the item has a state, otherwise false.
     */
    boolean contains(String key);

    /**
     * Get int for entry.
     * @param key Entry key.
     * @return Cached value.
     */
    int getInt(String key);

    /**
     * Is entry cached.
     * @param key Entry key.
     * @return True if cached, otherwise false.
     */
    boolean isCached(String key);

    /**
     * Get the path for a file.
     * @param key Entry key.
     * @return Path to the file.
     */
    String getPath(String key);

    /**
     * Get the URL for a file.
     * @param key Entry key.
     * @return URL to file.
     */
    String getUrl(String key);

    /**
     * Get the title for a file.
     * @param key Entry key.
     * @return Title for file.
     */
    String getTitle(String key);

    /**
     * Get the name of the cache.
     * @return Cache name.
     */
    String getName();

    /**
     * Get an entry from the cache.
     * @param key Entry key.
     * @return Cache entry.
     */
    CacheItem getItem(String key);
}
