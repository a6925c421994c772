/*
 * A four-state machine that a reader drives one character at a time through next. An '&' starts
 * collecting, and letters, digits or a leading '#' extend the name. Any other character ends the
 * name, and pending then holds either the decoded characters or the raw text. FLUSHING_WITHIN_AMP
 * marks that the ending character was itself '&', which already begins the next name.
 */
package com.mivorio.dev94794.app96303;

import org.jsoup.nodes.Entities;

/**
 * The states of EntityUnescapeReader. HTML named entities (nbsp, hellip, eacute ...) become their
 * characters, so that an XML parser can read the text; the five XML entities and numeric
 * references stay as they are, since the XML parser decodes those itself. While an entity is
 * matched, its raw characters wait in pending and its name in buffer.
 */
enum EntityState {
	NORMAL, IN_AMP, FLUSHING, FLUSHING_WITHIN_AMP;

	EntityState next(char c, CharRingBuffer buffer, CharRingBuffer pending) {
		if (this != IN_AMP) {
			if (c != '&') return NORMAL;
			// The previous name is cleared so that a new '&' starts an empty name.
			clear(buffer);
			pending.addLast(c);
			return IN_AMP;
		}
		if (Character.isLetterOrDigit(c) || (c == '#' && buffer.size == 0)) {
			buffer.addLast(c);
			pending.addLast(c);
			// When pending.remaining() reaches 0 the name is given up and flushed raw, with no
			// decode attempt.
			return pending.remaining() > 0 ? IN_AMP : FLUSHING;
		}
		// Example: on ';', "&hellip" is replaced by its character and the ';' is dropped. "&amp"
		// fails to decode, so the ';' is appended and "&amp;" flushes unchanged.
		if (c == ';' && decode(buffer.toString(), pending, true)) return FLUSHING;
		// Without ';' only base entities are tried, so "&copy " becomes "© " with the space kept
		// after it.
		if (c != ';') decode(buffer.toString(), pending, false);
		pending.addLast(c);
		if (c != '&') return FLUSHING;
		// Example "&a&b": the second '&' ends "a", which stays raw. That '&' goes into pending,
		// and buffer is emptied for the next name.
		clear(buffer);
		return FLUSHING_WITHIN_AMP;
	}

	boolean isBuffering() {
		return this == IN_AMP;
	}

	boolean hasPartialEntity() {
		return this == IN_AMP;
	}

	/** At the end of input, as before any other character: an entity that HTML allows without ';' ("&copy") is decoded, any other stays raw. */
	static void flushPartial(CharRingBuffer pending) {
		// substring(1) drops the '&' that pending always begins with while the state is IN_AMP.
		decode(pending.toString().substring(1), pending, false);
	}

	/** Replaces pending with the entity's characters, if name is an HTML entity to decode. */
	private static boolean decode(String name, CharRingBuffer pending, boolean terminated) {
		// Refusing the five XML names first keeps "&lt;" escaped for the XML parser, while
		// "&nbsp;" becomes U+00A0. Names that start with '#' never match an HTML name, so numeric
		// references also pass through.
		if (name.equals("amp") || name.equals("lt") || name.equals("gt") || name.equals("quot") || name.equals("apos")
				|| !(terminated ? Entities.isNamedEntity(name) : Entities.isBaseNamedEntity(name))) {
			return false;
		}
		String chars = Entities.getByName(name);
		clear(pending);
		for (int i = 0; i < chars.length(); i++) pending.addLast(chars.charAt(i));
		return true;
	}

	private static void clear(CharRingBuffer b) {
		while (b.size > 0) b.removeFirst();
	}
}
