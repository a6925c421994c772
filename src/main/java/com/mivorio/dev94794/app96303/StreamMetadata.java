package com.mivorio.dev94794.app96303;

/**
 * Holds a stream's name and title, both starting as empty strings.
 */
final class StreamMetadata {
    String streamName;
    String streamTitle;

    StreamMetadata() { streamTitle = "";
        streamName = ""; }
}
