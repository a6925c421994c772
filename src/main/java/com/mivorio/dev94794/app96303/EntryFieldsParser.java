/*
 * Builds the handler list for one feed item from the element paths in a ParsedItem's field map.
 * Each known field that has a path gets a TextElementHandler, which puts that element's text,
 * minus leading whitespace, into the EntryData field of the same name. The ITEM path gets an
 * EntryStoreHandler bound to this parser. The ParsedItem then appends its own handlers, followed
 * by thumbnail handlers chosen by the flags.
 */
package com.mivorio.dev94794.app96303;

import java.util.ArrayList;
import java.util.Map;

public final class EntryFieldsParser {
	/**
	 * path names the element to match, and field names the EntryData field its text is stored in.
	 */
	public static void addField(ArrayList<com.a.a.a.a> out, String field, String path) {		
		out.add(new TextElementHandler(com.a.a.a.c.CHARACTER, path, new String[] {}, field));
	}

	public final void addEntryFields(final ArrayList<com.a.a.a.a> handlers, final ParsedItem item,
			final boolean useMediaThumbnails, final boolean skipContentThumbnails, final boolean ignoreMediaTypes) {
		String value;
		Map<String, String> commonFields = item.getFields();
		value = commonFields.get("title");
		if(value != null) {
			addField(handlers, "title", value);
		}
		value = commonFields.get("link");
		if(value != null) {
			addField(handlers, "link", value);
		}
		value = commonFields.get("description");
		if(value != null) {
			addField(handlers, "description", value);
		}
		value = commonFields.get("content");
		if(value != null) {
			addField(handlers, "content", value);
		}
		value = commonFields.get("pubdate");
		if(value != null) {
			addField(handlers, "pubdate", value);
		}
		value = commonFields.get("updated");
		if(value != null) {
			addField(handlers, "updated", value);
		}
		value = commonFields.get("encoded");
		if(value != null) {
			addField(handlers, "encoded", value);
		}
		// The ITEM path gets the handler that resets the EntryData at the start and stores the
		// collected entry at the end.
		value = commonFields.get("ITEM");
		if(value != null) {
			handlers.add(new EntryStoreHandler(this, com.a.a.a.c.TAG, value));
		}
		
		item.addHandlers(handlers);

		// skipContentThumbnails wins over useMediaThumbnails: when it is set, only media thumbnail
		// handlers are added; with neither flag set, no thumbnail handlers are added.
		if (skipContentThumbnails) {
			item.addMediaThumbnailHandlers(handlers);
		} else if (useMediaThumbnails) {
			item.addThumbnailHandlers(handlers, true, ignoreMediaTypes);
		}
	}
}
