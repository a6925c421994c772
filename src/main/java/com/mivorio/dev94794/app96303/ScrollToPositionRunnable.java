/*
 * Scrolls the given ScrollView to the activity's trackInfoScrollY with a horizontal offset of 0.
 * The value is read when the runnable runs, not when it is built.
 */
package com.mivorio.dev94794.app96303;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {
	final Podcast121 podcast;
	final ScrollView view;

	ScrollToPositionRunnable(final Podcast121 activity, final ScrollView scrollView) {
		this.podcast = activity;
		this.view = scrollView;
	}

	@Override
	public final void run() {
		view.scrollTo(0, podcast.trackInfoScrollY);
	}
}
