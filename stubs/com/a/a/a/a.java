// Stand-in for the XML path-handler base of the obfuscated library com.a.a.a (not available from
// any registry), written from the app's calls. A handler listens on one element path for one kind
// (tag start and end, element text, attributes by index); parse() reads a document with the JDK's
// SAX parser and calls each matching handler with the caller's data object.
package com.a.a.a;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class a {
	final c type;
	final String path;
	final String[] attributes;

	/**
	 * path is an element path: "/rss/channel/item" from the root, or "item" and "item/title" as the
	 * ending of any path. Element names are as written, prefix included ("content:encoded").
	 */
	protected a(c type, String path, String... attributes) {
		this.type = type;
		this.path = path;
		this.attributes = attributes == null ? new String[0] : attributes;
	}

	/** TAG: called at the start (true) and the end (false) of the element. */
	public void a(boolean isStart, Object data) {
	}

	/** CHARACTER: called at the element's end with its text, never null. */
	public void a(String text, Object data) {
	}

	/** ATTRIBUTE: called at the element's start for each of the handler's attributes, value null if absent. */
	public void a(int index, String value, Object data) {
	}

	final boolean matches(String current) {
		if (path.startsWith("/")) return current.equals(path);
		return current.equals("/" + path) || current.endsWith("/" + path);
	}

	/** Parses the document, calling the handlers in list order: tags and attributes at an element's start, text and tags at its end. */
	public static void parse(Reader in, final List<? extends a> handlers, final Object data) throws IOException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
			// a parser without these features reads no external entities anyway
		}
		try {
			factory.newSAXParser().parse(new InputSource(in), new DefaultHandler() {
				private final StringBuilder path = new StringBuilder();
				private final ArrayList<StringBuilder> texts = new ArrayList<StringBuilder>();

				@Override
				public void startElement(String uri, String localName, String qName, Attributes atts) {
					path.append('/').append(qName);
					texts.add(new StringBuilder());
					String current = path.toString();
					for (a h : handlers) {
						if (h.type == c.TAG && h.matches(current)) h.a(true, data);
					}
					for (a h : handlers) {
						if (h.type == c.ATTRIBUTE && h.matches(current)) {
							for (int i = 0; i < h.attributes.length; i++) h.a(i, atts.getValue(h.attributes[i]), data);
						}
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) {
					if (!texts.isEmpty()) texts.get(texts.size() - 1).append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) {
					String current = path.toString();
					String text = texts.remove(texts.size() - 1).toString();
					for (a h : handlers) {
						if (h.type == c.CHARACTER && h.matches(current)) h.a(text, data);
					}
					for (a h : handlers) {
						if (h.type == c.TAG && h.matches(current)) h.a(false, data);
					}
					path.setLength(path.lastIndexOf("/"));
				}
			});
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}
}
