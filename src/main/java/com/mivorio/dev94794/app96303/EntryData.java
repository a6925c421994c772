/*
 * Carries one entry's text fields next to settings that hold for the whole run. reset starts each
 * item, setField routes handler output by a fixed lowercase key, and extractThumbnail resolves the
 * first image in HTML against the best base URL it has.
 */
package com.mivorio.dev94794.app96303;

import android.content.ContentResolver;

import java.util.Date;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * The entry being parsed, shared by the handlers of one feed run: the text handlers fill it and
 * EntryStoreHandler resets it at each item's start and stores it at the item's end.
 */
public final class EntryData {
	final ContentResolver contentResolver;
	final long channelId;
	/** The run's start time (RFC 822), the pubdate of an item that has no date of its own. */
	final String defaultDate;
	boolean loadThumbnails;
	/** Used as the thumbnail when an item has none, e.g. the channel's image; "" for none. */
	String fallbackThumb = "";
	String feedXmlBase = "";

	boolean valid;
	boolean hasDate;
	String title, link, description, content, encoded, pubDate, updated, thumb, mediaLink, xmlBase;

	public EntryData(ContentResolver contentResolver, long channelId, boolean loadThumbnails) {
		this.contentResolver = contentResolver;
		this.channelId = channelId;
		this.loadThumbnails = loadThumbnails;
		// The date is formatted once per run, so every undated item of the run gets the same
		// timestamp.
		defaultDate = DateFormatCache.getDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", false).format(new Date());
		reset();
		// reset marks the entry valid, so the constructor clears the flag again: nothing counts as
		// an item until the first item start calls reset.
		valid = false;
	}

	/** Starts a new entry: every field empty, pubDate the default date, and the entry valid. */
	void reset() {
		// feedXmlBase, fallbackThumb and loadThumbnails are left alone because they belong to the
		// whole feed, not to one item.
		title = link = description = content = encoded = updated = thumb = mediaLink = xmlBase = "";
		pubDate = defaultDate;
		// hasDate starts false for every item, and setField never sets it, not even for "pubdate".
		hasDate = false;
		valid = true;
	}

	/** Sets a field by the name the handlers use for it; other names are ignored. */
	void setField(String name, String value) {
		if (value == null) value = "";
		// Keys must match exactly and are case sensitive, so "pubDate" is ignored. A null value is
		// stored as "", which keeps the fields non-null. A null name makes the switch throw
		// NullPointerException.
		switch (name) {
			case "title": title = value; break;
			case "link": link = value; break;
			case "description": description = value; break;
			case "content": content = value; break;
			case "encoded": encoded = value; break;
			case "pubdate": pubDate = value; break;
			case "updated": updated = value; break;
			case "thumb": thumb = value; break;
			case "media_link": mediaLink = value; break;
			case "xmlbase": xmlBase = value; break;
			case "feed_xmlbase": feedXmlBase = value; break;
			default: break;
		}
	}

	/**
	 * Sets thumb to the first image of the HTML, made absolute against the item's xml:base, the
	 * feed's, or the item's link. Returns false when the HTML has no image.
	 */
	boolean extractThumbnail(String html) {
		// An empty body leaves thumb as it was.
		if (html == null || html.equals("")) return false;
		String base = !xmlBase.equals("") ? xmlBase : !feedXmlBase.equals("") ? feedXmlBase : link;
		// parseBodyFragment accepts broken markup. selectFirst takes the first img in document
		// order that has a src attribute, so an img without src is skipped.
		Element img = Jsoup.parseBodyFragment(html, base).selectFirst("img[src]");
		if (img == null) return false;
		String src = img.absUrl("src");
		// When the base is empty or not a URL, absUrl returns "" and the raw src attribute is kept
		// as written.
		thumb = src.equals("") ? img.attr("src") : src;
		return true;
	}
}
