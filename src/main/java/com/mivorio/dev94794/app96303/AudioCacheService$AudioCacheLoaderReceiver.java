package com.mivorio.dev94794.app96303;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives cache loader broadcasts.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    /**
     * Applies AudioCacheLoader results. A broadcast whose FILENAME is not the current
     * loadingFileName is stale and ignored.
     */
    final AudioCacheService service;
    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        /*
        BROADCAST mime LOADED           extra FILENAME  extra AUDIO_CACHE
        BROADCAST mime CANCELLED        extra FILENAME
        BROADCAST mime ERROR            extra FILENAME
         */
        if ("com.mivorio.dev94794.app96303.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FILENAME");

            if (fileName != null && fileName.equals(service.loadingFileName)) {
                service.loadedFileName = fileName;

                // Replaces the whole map with the one parcelled by the loader. The new map then
                // gets its listener below.
                service.cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev94794.app96303.extra.AUDIO_CACHE");
                // if load was for the queued load, clear it
                if (fileName.equals(service.queuedFileName))
                    service.queuedFileName = "";

                service.cache.setListener(new ReceiverCacheListener(this));
                service.broadcastLoaded(fileName);
                // loading is cleared only after the LOADED broadcast has gone out.
                service.loading = false;
                service.loadingFileName = "";
            }
        } else if ("com.mivorio.dev94794.app96303.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FILENAME");

            if (fileName != null && fileName.equals(service.loadingFileName)) {

                service.broadcastCancelled(fileName);
                service.loading = false;
                service.loadingFileName = "";
            }
        } else if ("com.mivorio.dev94794.app96303.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FILENAME");

            if (fileName != null && fileName.equals(service.loadingFileName)) {

                service.broadcastError();
                service.loading = false;
                service.loadingFileName = "";
            }
        }
    }
}
