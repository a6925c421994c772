/*
 * Handles a Shoutcast stream-info result for AudioService. A null or empty result, or an offline
 * stream, shows an error. Otherwise, unless the service is released, it schedules the update
 * runnable, starts playback and reports the stream start.
 */
package com.mivorio.dev94794.app96303;

final class ShoutcastCheckCallback implements ShoutcastCallback {

    final AudioService service;

    ShoutcastCheckCallback(AudioService service) {
        this.service = service;
    }

    @Override
    public void onStreamInfo(ShoutcastStream stream) {
        if (stream != null && stream != ShoutcastStream.empty()) {
            if (!stream.isOnline()) {
                service.showError(service.getString(R.string.shoutcast_stream_offline));
            } else if (!service.released) {
                service.handler.postDelayed(service.updateRunnable, 100);
                service.playback.start();
                AudioService.onStreamStarted(service);
            } else {
                service.showError(service.getString(R.string.error_accessing_audio_file));
            }
        } else {
            service.showError(service.getString(R.string.error_accessing_audio_file));
        }
    }
}
