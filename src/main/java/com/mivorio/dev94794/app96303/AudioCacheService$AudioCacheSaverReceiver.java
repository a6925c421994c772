package com.mivorio.dev94794.app96303;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives cache saver broadcasts.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    /**
     * Applies AudioCacheSaver results. Only broadcasts for the current savingFileName count.
     * Saved, cancelled and error all end the save and start any queued load, so a failed save does
     * not block a requested file switch.
     */
    final AudioCacheService service;
    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        /*
        BROADCAST mime SAVED            extra FILENAME
        BROADCAST mime CANCELLED        extra FILENAME
        BROADCAST mime ERROR            extra FILENAME
         */
        if ("com.mivorio.dev94794.app96303.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String fileName = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FILENAME");

            if (fileName != null && fileName.equals(service.savingFileName)) {

                service.broadcastSaved(fileName);
                service.saving = false;
                service.savingFileName = "";

                // if another load has been requested, start loading now that saving is complete
                if (service.queuedFileName != null && service.queuedFileName.length() > 0) {
                    // trigger loading of any queued file
                    service.loadCache(service.queuedFileName); // start loading
                    // loadCache clears the queue only when it starts a load. This also clears it
                    // when that name is already loading and loadCache skips it.
                    service.queuedFileName = "";
                }
            }
        } else if ("com.mivorio.dev94794.app96303.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FILENAME");

            if (fileName != null && fileName.equals(service.savingFileName)) {

                service.broadcastCancelled(fileName);
                service.saving = false;
                service.savingFileName = "";

                // trigger loading of any queued file
                if (service.queuedFileName != null && service.queuedFileName.length() > 0) {
                    service.loadCache(service.queuedFileName); // start loading
                    service.queuedFileName = "";
                }
            }
        } else if ("com.mivorio.dev94794.app96303.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FILENAME");

            if (fileName != null && fileName.equals(service.savingFileName)) {

                service.broadcastError();
                service.saving = false;
                service.savingFileName = "";

                // trigger loading of any queued file
                if (service.queuedFileName != null && service.queuedFileName.length() > 0) {
                    service.loadCache(service.queuedFileName); // start loading
                    service.queuedFileName = "";
                }
            }
        }
    }
}
