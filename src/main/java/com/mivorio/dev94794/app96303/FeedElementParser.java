/*
 * Builds one list of feed handlers for a format and runs them over a feed document. The
 * constructor fills the list, and each call to parse reuses the same list with a fresh EntryData.
 */
package com.mivorio.dev94794.app96303;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

import org.xml.sax.SAXException;

/**
 * Reads one feed document of a format: the format's entry handlers (EntryFieldsParser) plus the
 * xml:base handlers of the feed element and of each item, run over the text with its HTML
 * entities decoded. Each item ends up stored through the EntryData.
 */
public final class FeedElementParser {
	/**
	 * Filled once in the constructor and shared by every parse call on this instance.
	 */
	final ArrayList<com.a.a.a.a> handlers = new ArrayList<com.a.a.a.a>();

	/** feedPath is the path of the feed element whose xml:base applies to every item, e.g. "/rss/channel". */
	public FeedElementParser(ParsedItem format, String feedPath, boolean useMediaThumbnails,
			boolean skipContentThumbnails, boolean ignoreMediaTypes) {
		new EntryFieldsParser().addEntryFields(handlers, format, useMediaThumbnails, skipContentThumbnails, ignoreMediaTypes);
		// With no ITEM path in the format, items get no xml:base handler of their own.
		String itemPath = format.getFields().get("ITEM");
		if (itemPath != null) {
			handlers.add(new XmlBaseHandler(this, com.a.a.a.c.ATTRIBUTE, itemPath, "xml:base"));
		}
		if (feedPath != null) {
			handlers.add(new FeedXmlBaseHandler(this, com.a.a.a.c.ATTRIBUTE, feedPath, "xml:base"));
		}
	}

	public void parse(Reader in, EntryData data) throws IOException, SAXException {
		// The input is wrapped in EntityUnescapeReader first, so every handler sees decoded text.
		com.a.a.a.a.parse(new EntityUnescapeReader(in), handlers, data);
	}
}
