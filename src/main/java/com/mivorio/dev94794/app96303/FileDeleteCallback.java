/*
 * Reports the outcome of deleting a cached file to AudioCacheService. On success the entry is
 * marked not cached, its state is set to READY, and a deletion broadcast carries the key and path.
 * On failure an error naming the path is broadcast and the cache entry is left as it was.
 */
package com.mivorio.dev94794.app96303;

/**
 * Callback handler to report failures.
 */
final class FileDeleteCallback implements DeleteCallback {
    final String key;
    final String path;
    final AudioCacheService service;

    FileDeleteCallback(AudioCacheService service, String key, String path) {
        this.service = service;
        this.key = key;
        this.path = path;
    }

    @Override public void onDeleted(boolean success) {
        //Update cache
        if (success) {
            service.cache.putBoolean(key, false);
            service.cache.putState(key, CacheItemSource.READY);
            service.broadcastDeleted(key, path);
        } else {
            service.broadcastErrorMessage(key, "Unable to delete file: '" + path + "'");
        }
    }
}
