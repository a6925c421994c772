/*
 * Forwards cache state changes for a receiver's AudioCacheService. Each change is broadcast
 * through the service first, then passed to the service's listener if one is set. The service is
 * read through receiver.service on every call.
 */
package com.mivorio.dev94794.app96303;

/**
 * Cache listener.
 */
final class ReceiverCacheListener implements CacheListener {

    final AudioCacheService.AudioCacheLoaderReceiver receiver;

    ReceiverCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStateChanged(String key, CacheItemSource state) {
        receiver.service.broadcastStatusChange(key, state);
        if (receiver.service.listener != null) {
            receiver.service.listener.onStateChanged(key, state);
        }
    }
}
