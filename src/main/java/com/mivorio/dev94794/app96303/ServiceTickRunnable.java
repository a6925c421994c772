/*
 * Runnable that calls the audio service's onTick each time it runs.
 */
package com.mivorio.dev94794.app96303;

final class ServiceTickRunnable implements Runnable {

    final AudioService service;

    ServiceTickRunnable(AudioService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.onTick();
    }
}
