// Stand-in for Google Analytics v2's AppOptOutCallback (shrunk name as): the interface only.
// The stand-in ap calls it back with the app opt-out that it keeps.
package com.google.analytics.tracking.android;

public interface as {
	void a(boolean optedOut);
}
