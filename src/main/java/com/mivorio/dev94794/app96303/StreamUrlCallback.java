/*
 * Metadata callback for AudioService. It sets the current item's artist from the stream title, or
 * from the artist value when the title is unusable, and refreshes the notification and listeners
 * only when the text changed. It then picks the next poll delay from the online or offline
 * settings, counts a retry when the title was unusable, and reschedules the metadata update while
 * the retry count stays below the limit. Finally it reports the task as done.
 */
package com.mivorio.dev94794.app96303;

final class StreamUrlCallback implements MetadataListener {

    final AudioService service;

    StreamUrlCallback(AudioService service) {
        this.service = service;
    }

    @Override
    public void onMetadata(String streamTitle, String artist) {
        long reconn = 10000;
        boolean isOnline = NetworkUtils.isMobileOrRoamingConnected(service);
        if (isOnline) {
            reconn = AudioService.onlineMetadataInterval;
            // Normal polling has a 10 s floor; a setting of 3000 ms becomes 10000 ms.
            reconn = (reconn >= 10000) ? reconn : 10000;
        } else {
            reconn = AudioService.offlineMetadataInterval;
            reconn = (reconn >= 10000) ? reconn : 10000;
        }
        // A null, empty or "unspecified" title (in any case) counts as missing and takes the retry
        // path.
        if (streamTitle!=null && !"".equals(streamTitle) && !"unspecified".equalsIgnoreCase(streamTitle)) {
            if (service.currentItem == null || !streamTitle.equals(service.currentItem.getArtist())) {
                AudioItemBuilder builder = new AudioItemBuilder(service.currentItem);
                builder.artist = streamTitle;
                service.currentItem = builder.build();
                service.updateNotification(service.getNotificationText());
                service.notifyMetadataChanged();
            }
            // A usable title resets the retry counter, so polling keeps being rescheduled at the
            // normal interval.
            AudioService.resetMetadataRetries(service);
        } else {
            // The fallback value is shown, but the lookup still counts as a failed attempt
            if (artist!=null && !"".equals(artist) && !"unspecified".equalsIgnoreCase(artist)
                    && (service.currentItem == null || !artist.equals(service.currentItem.getArtist()))) {
                AudioItemBuilder builder = new AudioItemBuilder(service.currentItem);
                builder.artist = artist;
                service.currentItem = builder.build();
                service.updateNotification(service.getNotificationText());
                service.notifyMetadataChanged();
            }
            // Even when the artist fallback updated the item, the missing title still counts as a
            // failed attempt.
            ++service.metadataRetryCount;
            if (isOnline) {
                // The retry delay is capped at 60 s with no floor: 90000 becomes 60000, and 5000
                // stays 5000.
                reconn = (AudioService.onlineRetryInterval > 60000) ? 60000 : AudioService.onlineRetryInterval;
            } else {
                reconn = (AudioService.offlineRetryInterval > 60000) ? 60000 : AudioService.offlineRetryInterval;
            }
        }
        service.cancelMetadataUpdate();
        int maxReconnect = isOnline ? AudioService.onlineMaxRetries : AudioService.offlineMaxRetries;
        // Once metadataRetryCount reaches the online or offline limit, no further update is
        // scheduled from here.
        if (service.metadataRetryCount < maxReconnect) {
            service.scheduleMetadataUpdate(service.currentItem.getUri(), reconn);
        }
        AudioService.onMetadataTaskDone(service);
    }
}
