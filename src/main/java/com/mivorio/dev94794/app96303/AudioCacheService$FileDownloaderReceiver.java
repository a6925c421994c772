package com.mivorio.dev94794.app96303;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives file downloader broadcasts.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * Updates per-URL states from FileDownloader broadcasts. URLs with no cache entry are ignored.
     * cache is non-null here because onDestroy unregisters this receiver before clearing it.
     */
    final AudioCacheService service;
    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
/*
BROADCAST mime DOWNLOADED       extra FROM_URI  extra TO_PATH
BROADCAST mime DOWNLOADING      extra FROM_URI  extra TO_PATH
BROADCAST mime CANCELLED        extra FROM_URI
BROADCAST mime ERROR            extra FROM_URI
 */
        if ("com.mivorio.dev94794.app96303.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUrl = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FROM_URI");

            // Moving from QUEUED to DOWNLOADING is what lets cancelDownload send a cancel request.
            if (fromUrl != null && fromUrl.length() > 0 && service.cache.contains(fromUrl)) {
                String toPath = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.TO_PATH");
                service.cache.putState(fromUrl, CacheItemSource.DOWNLOADING);
                service.broadcastDownloading(fromUrl, toPath);
            }
        }
        if ("com.mivorio.dev94794.app96303.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUrl = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FROM_URI");

            if (fromUrl != null && fromUrl.length() > 0 && service.cache.contains(fromUrl)) {
                String toPath = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.TO_PATH");

                // mark the item as cached and downloaded
                service.cache.putBoolean(fromUrl, true);
                service.cache.putState(fromUrl, CacheItemSource.DOWNLOADED);

                boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev94794.app96303.extra.AUTOPLAY", false);
                service.broadcastDownloaded(fromUrl, toPath, autoPlay);
            }
        } else if ("com.mivorio.dev94794.app96303.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUrl = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FROM_URI");

            if (fromUrl != null && fromUrl.length() > 0 && service.cache.contains(fromUrl)) {

                service.cache.putState(fromUrl, CacheItemSource.CANCELLED);
                service.broadcastCancelled(fromUrl);
            }
        } else if ("com.mivorio.dev94794.app96303.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUrl = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FROM_URI");

            if (fromUrl != null && fromUrl.length() > 0 && service.cache.contains(fromUrl)) {

                service.cache.putState(fromUrl, CacheItemSource.ERROR);
                String errorMessage = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.ERROR_MESSAGE");
                // The URL and the message (when there is one) go out with the error.
                service.broadcastErrorMessage(fromUrl, errorMessage);
            }
        }
    }
}
