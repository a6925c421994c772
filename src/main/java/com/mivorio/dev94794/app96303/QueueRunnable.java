/*
 * Defers a call to AudioService.queue with the key captured at construction, so the queueing
 * happens on whatever thread later runs it.
 */
package com.mivorio.dev94794.app96303;

/**
 * Runnable that queues an item.
 */
final class QueueRunnable implements Runnable {
    final AudioService service;
    final String key;

    QueueRunnable(AudioService service, String key) {
        this.service = service;
        this.key = key;
    }

    @Override public void run() {
        service.queue(key);
    }
}
