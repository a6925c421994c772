// Stand-in for the kind enum of the obfuscated XML path-handler library com.a.a.a (not available
// from any registry), written from the app's calls: what a handler listens for on its path.
package com.a.a.a;

public enum c {
	/** The element's start and end: a(boolean isStart, Object data). */
	TAG,
	/** The element's text, at its end: a(String text, Object data). */
	CHARACTER,
	/** The handler's attributes, at the element's start: a(int index, String value, Object data). */
	ATTRIBUTE
}
