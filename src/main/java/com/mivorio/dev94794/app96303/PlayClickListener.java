package com.mivorio.dev94794.app96303;

import android.view.View;

final class PlayClickListener implements View.OnClickListener {
	final Podcast121_Episode episode;

	private PlayClickListener(Podcast121_Episode activity) {
		this.episode = activity;
	}

	// The byte parameter only selects this package-visible constructor.
	PlayClickListener(Podcast121_Episode activity, byte marker) {
		this(activity);
	}

	/**
	 * Passes the current streamMode to playWithMode, then logs a Play analytics event.
	 */
	@Override
	public final void onClick(View v) {
		episode.playWithMode(episode.streamMode);
		AnalyticsHelper.sendEvent("Podcast Episode", "Play", "Podcast121");
	}
}
