/*
 * Keeps the ASX MIME types in an unmodifiable list, so an add or remove by a caller throws
 * UnsupportedOperationException.
 */
package com.mivorio.dev94794.app96303;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ASX playlist file (blocks of entries).
 * Only its MIME types are used: a response of one of them is a playlist file, not a stream.
 */
final class AsxPlaylist {
	static final List<String> mimeTypes = Collections.unmodifiableList(Arrays.asList("video/x-ms-asf", "audio/x-ms-wax", "video/x-ms-wvx"));
}
