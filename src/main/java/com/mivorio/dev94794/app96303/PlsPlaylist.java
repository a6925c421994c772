/*
 * Knows only the MIME types that mark a response as a PLS playlist file.
 */
package com.mivorio.dev94794.app96303;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A PLS playlist file (SHOUTcast presets).
 * Only its MIME types are used: a response of one of them is a playlist file, not a stream.
 */
final class PlsPlaylist {
	/**
	 * Unmodifiable, so the shared list cannot be changed by a caller. Adding a type here widens
	 * what is treated as a playlist file.
	 */
	static final List<String> mimeTypes = Collections.unmodifiableList(Arrays.asList("audio/x-scpls"));
}
