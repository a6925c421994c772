/*
 * Forwards cache state changes straight to an AudioCacheService: each change is broadcast first,
 * then passed to the service's listener when that listener is non-null.
 */
package com.mivorio.dev94794.app96303;

/**
 * Cache listener.
 */
final class ServiceCacheListener implements CacheListener {

    final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStateChanged(String key, CacheItemSource state) {
        service.broadcastStatusChange(key, state);
        if (service.listener != null) {
            service.listener.onStateChanged(key, state);
        }
    }
}
