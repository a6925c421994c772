/*
 * Handles Shoutcast stream info for AudioService. It first cancels any pending metadata update.
 * When the stream reports a non-empty current song that differs from the current item's artist,
 * the item is rebuilt with the song as its artist and clients are notified. A new poll is then
 * scheduled. Without a usable song, the service re-queues the URI of its last request.
 */
package com.mivorio.dev94794.app96303;

final class PlaybackListener implements ShoutcastCallback {
    final AudioService service;

    PlaybackListener(AudioService service) {
        this.service = service;
    }

    @Override public void onStreamInfo(ShoutcastStream stream) {
        // Cancels first so that at most the one update scheduled below is pending afterwards.
        service.cancelMetadataUpdate();

        //Setup the song update
        if (stream != null && stream != ShoutcastStream.empty()) {
            //Check metadata
            String track = stream.getCurrentSong();
            // An empty song string counts the same as a missing one and falls through to
            // re-queueing.
            if (track != null && !"".equals(track)) {
                //Update item, notify UI
                if (service.currentItem == null || !track.equals(service.currentItem.getArtist())) {
                    AudioItemBuilder builder = new AudioItemBuilder(service.currentItem);
                    builder.artist = track;
                    service.currentItem = builder.build();
                    service.broadcastStatus(service.buildStatus());
                    service.refreshClients();
                }

                //Delay of the next update depends on connectivity
                long delay = NetworkUtils.isMobileOrRoamingConnected(service) ?
                             AudioService.METADATA_INTERVAL_CONNECTED : AudioService.METADATA_INTERVAL_DISCONNECTED;
                // Uses the connected interval on mobile or roaming networks and the disconnected
                // interval otherwise.
                service.scheduleMetadataUpdate(service.currentItem.getUri(), delay);
                // Returning here skips the re-queue below, which runs only when no song was
                // reported.
                return;   //Return here if we have a track
            }
        }

        if (service.lastRequest != null) {
            service.queue(service.lastRequest.getUri());
        }
    }
}
