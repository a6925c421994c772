/*
 * Clears the activity's showingTrackInfo flag when any button of the attached dialog is clicked,
 * whatever its which value.
 */
package com.mivorio.dev94794.app96303;

import android.content.DialogInterface;

final class ClearFlagClickListener implements DialogInterface.OnClickListener {
	final Podcast121 podcast;

	ClearFlagClickListener(Podcast121 activity) {
		this.podcast = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		podcast.showingTrackInfo = false;
	}
}
