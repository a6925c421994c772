package com.mivorio.dev94794.app96303;

import java.net.URLConnection;
import java.util.Collection;

/**
 * Checks the media type of an open URL connection against a list of MIME types.
 */
final class FileFetcher {
	/**
	 * True when the response's Content-Type, without its parameters and in any case, is one of
	 * mimeTypes. A response without a Content-Type matches none.
	 */
	static boolean hasContentType(URLConnection con, Collection mimeTypes) {
		String type = con.getContentType();
		if (type == null) return false;
		int semicolon = type.indexOf(';');
		// Example: "Audio/X-MpegURL; charset=utf-8" becomes "Audio/X-MpegURL", which matches
		// "audio/x-mpegurl".
		type = ((semicolon >= 0) ? type.substring(0, semicolon) : type).trim();
		for (Object mimeType : mimeTypes) {
			// Entries are compared through String.valueOf, so a non-String entry is compared by
			// its toString.
			if (type.equalsIgnoreCase(String.valueOf(mimeType))) return true;
		}
		return false;
	}
}
