/*
 * Holds the MIME types that mark an HTTP response as an M3U playlist.
 */
package com.mivorio.dev94794.app96303;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An M3U playlist file (one link a line).
 * Only its MIME types are used: a response of one of them is a playlist file, not a stream.
 */
final class M3uPlaylist {
	/**
	 * Unmodifiable, so callers that receive it as a Collection cannot change the shared list.
	 */
	static final List<String> mimeTypes = Collections.unmodifiableList(Arrays.asList("audio/x-mpegurl", "audio/mpegurl"));
}
