package com.mivorio.dev94794.app96303;

/**
 * Callback that receives a stream's title and name after a metadata fetch.
 */
public interface MetadataListener {
    void onMetadata(String streamTitle, String streamName);
}
