/*
 * Track-info callback for AudioService. A non-null, non-empty result replaces the current item's
 * artist and refreshes the notification and metadata listeners.
 */
package com.mivorio.dev94794.app96303;

final class TrackChangeListener implements TrackCallback {

    final AudioService service;

    TrackChangeListener(AudioService service) {
        this.service = service;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo track) {
        if (track != null && track != TrackInfo.empty()) {
            AudioItemBuilder builder = new AudioItemBuilder(service.currentItem);
            builder.artist = track.getArtist();
            service.currentItem = builder.build();
            service.updateNotification(service.getNotificationText());
            service.notifyMetadataChanged();
        }
        // Runs for null and empty results too, so the service hears that the load ended in every
        // case.
        AudioService.onMetadataLoadDone(service);
    }
}
