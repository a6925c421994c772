/*
 * Shows the settings from R.xml.podcast_prefs and hooks up the analytics preferences. It also
 * gives other classes a static read of the stored play mode that never fails.
 */
package com.mivorio.dev94794.app96303;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * The settings screen: the play mode, then the analytics opt-out.
 */
public class PodcastPreferences extends SherlockPreferenceActivity
{
	/**
	 * The default shared preferences key holding a PlaybackMode constant name.
	 */
	static final String KEY_PLAYBACK_MODE = "playback_mode";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.podcast_prefs);
		// Runs after the XML preferences are added to the screen.
		AnalyticsHelper.setupPreferences(this);
	}

	/** The stored play mode; STREAM when none is stored or the stored name is unknown. */
	static PlaybackMode getPlaybackMode(Context context)
	{
		String name = PreferenceManager.getDefaultSharedPreferences(context)
			.getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name());
		try
		{
			// valueOf throws IllegalArgumentException for any stored text that is not a constant
			// name. That case falls back to STREAM below rather than failing the caller.
			return PlaybackMode.valueOf(name);
		}
		catch (IllegalArgumentException e)
		{
			return PlaybackMode.STREAM;
		}
	}
}
