/*
 * Holds the one MIME type by which a response is recognised as an XSPF playlist, as an
 * unmodifiable list that callers can read but not change.
 */
package com.mivorio.dev94794.app96303;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An XSPF playlist file (entries with title, artist, album and path: PlaylistEntry).
 * Only its MIME types are used: a response of one of them is a playlist file, not a stream.
 */
final class XspfPlaylist {
	static final List<String> mimeTypes = Collections.unmodifiableList(Arrays.asList("application/xspf+xml"));
}
