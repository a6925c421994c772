/*
 * Connects an AudioService to its AudioCacheService. On connect it unwraps the binder, stores the
 * cache service, sets the bound flag and notifies the audio service. On disconnect it clears the
 * flag and the reference.
 */
package com.mivorio.dev94794.app96303;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheConnection implements ServiceConnection {

    final AudioService service;

    AudioCacheConnection(AudioService service) {
        this.service = service;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        service.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        service.cacheServiceBound = true;
        // Called last so that onCacheConnected already sees cacheService and the bound flag set.
        service.onCacheConnected();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        service.cacheServiceBound = false;
        service.cacheService = null;
    }
}
