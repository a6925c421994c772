/*
 * Forwards a click on its view to the episode screen's pausePlayback.
 */
package com.mivorio.dev94794.app96303;

import android.view.View;

final class EpisodeActionClickListener implements View.OnClickListener {
	final Podcast121_Episode episode;

	/**
	 * The field is assigned only here; the package-visible constructor delegates to this one.
	 */
	private EpisodeActionClickListener(Podcast121_Episode activity) {
		this.episode = activity;
	}

	// The byte parameter only selects this package-visible constructor.
	EpisodeActionClickListener(Podcast121_Episode activity, byte marker) {
		this(activity);
	}

	@Override
	public final void onClick(View v) {
		episode.pausePlayback();
	}
}
