/*
 * Defers a call to AudioService.play with the key captured at construction, so the play happens on
 * whatever thread later runs it.
 */
package com.mivorio.dev94794.app96303;

/**
 * Runnable that plays an item.
 */
final class PlayRunnable implements Runnable {
    final AudioService service;
    final String key;

    PlayRunnable(AudioService service, String key) {
        this.service = service;
        this.key = key;
    }

    @Override public void run() {
        service.play(key);
    }
}
