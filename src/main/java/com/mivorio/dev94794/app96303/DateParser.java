/*
 * Rewrites ISO zone suffixes into RFC 822 form, then tries a fixed list of SimpleDateFormat
 * patterns in order. The first pattern that consumes the whole string gives the result.
 */
package com.mivorio.dev94794.app96303;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Parses the dates of feeds and playlists: RFC 822 (RSS pubDate, e.g. "Mon, 02 Jun 2014
 * 10:00:00 +0000" or "... GMT") and ISO 8601 (Atom updated, e.g. "2014-06-02T10:00:00Z",
 * "2014-06-02T10:00:00.000+02:00" or "2014-06-02"). Times without a zone are UTC.
 */
final class DateParser {
	/**
	 * A pattern wins only if it matches the entire text, so a new entry changes results only for
	 * strings that no earlier entry fully consumes.
	 */
	private static final String[] PATTERNS = {
		"EEE, d MMM yyyy HH:mm:ss Z",
		"EEE, d MMM yyyy HH:mm:ss z",
		"EEE, d MMM yyyy HH:mm Z",
		"EEE, d MMM yyyy HH:mm z",
		"d MMM yyyy HH:mm:ss Z",
		"d MMM yyyy HH:mm:ss z",
		"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
		"yyyy-MM-dd'T'HH:mm:ssZ",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd'T'HH:mmZ",
		"yyyy-MM-dd",
	};

	/**
	 * The date, or null when the text is null, empty or in none of the known forms.
	 */
	static Date parse(String text) {
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		// ISO zones "Z" and "+02:00" become the RFC 822 form "+0000" and "+0200" that Z reads.
		String value = text.trim().replaceFirst("(T[0-9:.]+)Z$", "$1+0000")
			.replaceFirst("(T[0-9:.]+[+-][0-9]{2}):([0-9]{2})$", "$1$2");
		// Example: "2014-06-02T10:00:00Z" is rewritten to "2014-06-02T10:00:00+0000". It fails
		// every RFC pattern and the .SSSZ form, and then matches "yyyy-MM-dd'T'HH:mm:ssZ".
		for (String pattern : PATTERNS) {
			SimpleDateFormat format = DateFormatCache.getDateFormat(pattern, false);
			// Strict parsing makes an out-of-range field, such as month 13, fail instead of
			// rolling over into the next year.
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(value, position);
			// parse stops at the first character it cannot match and still returns a date. The
			// index check rejects such partial matches, so "yyyy-MM-dd" cannot claim a string that
			// has a time part.
			if (date != null && position.getIndex() == value.length()) {
				return date;
			}
		}
		return null;
	}
}
