/*
 * Flips the current-time text between visible and invisible on each run and inverts pendingStart,
 * so successive runs alternate. Nothing happens while the text view is null.
 */
package com.mivorio.dev94794.app96303;

import android.view.View;

final class ToggleVisibilityRunnable implements Runnable {
	final Podcast121_Episode episode;

	ToggleVisibilityRunnable(Podcast121_Episode activity) {
		this.episode = activity;
	}

	@Override
	public final void run() {
		if (episode.currentTimeText != null) {
			if (episode.pendingStart) {
				episode.currentTimeText.setVisibility(View.VISIBLE);
			} else {
				episode.currentTimeText.setVisibility(View.INVISIBLE);
			}
			episode.pendingStart = !episode.pendingStart;
		}
	}
}
