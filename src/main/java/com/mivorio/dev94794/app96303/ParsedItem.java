/*
 * Describes one feed format to the entry parser. The parser reads the field-to-path map to place
 * its field handlers, and it lets the format append its own handlers to the same list. Thumbnail
 * handlers are added separately, depending on two flags.
 */
package com.mivorio.dev94794.app96303;

import java.util.ArrayList;
import java.util.Map;

/**
 * A feed format, as EntryFieldsParser reads it: the element paths of an entry's fields and the
 * format's own handlers.
 */
public interface ParsedItem {
	/**
	 * Element paths keyed by field: "title", "link", "description", "content", "pubdate", "updated",
	 * "encoded", and "ITEM" for the entry element. A missing key gets no handler.
	 */
	Map<String, String> getFields();

	void addHandlers(ArrayList<com.a.a.a.a> handlers);

	void addMediaThumbnailHandlers(ArrayList<com.a.a.a.a> handlers);

	/**
	 * Both flags are passed through unchanged, so what they select is decided by each format's
	 * implementation.
	 */
	void addThumbnailHandlers(ArrayList<com.a.a.a.a> handlers, boolean useMediaThumbnails, boolean ignoreMediaTypes);
}
