/*
 * Reads title, artist, album, year, duration and genre tags from an asset file on an AsyncTask
 * background thread, then hands the result to a TrackCallback on the UI thread. execute must get
 * at least one argument; only the first descriptor is read, and it is closed afterwards.
 * Cancelling clears the listener so no result is delivered later. readTrackInfo is static so code
 * that prepares its own retriever can reuse the tag mapping.
 */
package com.mivorio.dev94794.app96303;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Load the track metadata.
 */
public final class MetadataLoadTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo>
        implements CancellableFuture {

    private TrackCallback listener;

    /**
     * Constructor
     * @param listener Callback to receive results.
     */
    public MetadataLoadTask(TrackCallback listener) {
        this.listener = listener;
    }

    @Override
    protected void onCancelled() {
        // Dropping the listener here means a late onPostExecute finds null and delivers nothing,
        // and the task no longer holds the callback.
        listener = null;
    }

    @Override protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        return extractMetadata(params);
    }

    @Override protected void onPostExecute(TrackInfo track) {
        // The result is dropped when the task was cancelled or was built with a null listener.
        if (!isCancelled() && listener != null) {
            listener.onTrackInfoLoaded(track);
        }
    }

    /**
     * Reads the tags of the retriever's source (RemoteTrackInfoTask reads a URI's the same way).
     */
    static TrackInfo readTrackInfo(MediaMetadataRetriever mmr) {
        // Artist falls back to the album-artist tag only when the artist tag is null. For example,
        // a file with no artist tag and album artist "X" yields artist "X". Any other missing tag
        // reaches the builder as null.
        return new TrackInfoBuilder()
                .title(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                .artist(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ?
                        mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) :
                            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                .album(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                .year(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                .duration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                .genre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
    }

    /**
     * An empty params array throws ArrayIndexOutOfBoundsException here, outside the try. A null
     * first descriptor skips straight to the empty result.
     */
    private static TrackInfo extractMetadata(AssetFileDescriptor... params) {
        if (params[0] != null) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                AssetFileDescriptor afd = params[0];
                mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                return readTrackInfo(mmr);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                // Released on every path, including after a successful return, with the asset's
                // descriptor. Newer platforms declare IOException here; there is nothing more to free then.
                try {
                    mmr.release();
                    params[0].close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached for a null descriptor or after a caught exception, so this method returns an
        // empty TrackInfo rather than null on those paths.
        return TrackInfo.empty();
    }

}
