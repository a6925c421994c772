/*
 * Starts the Appayable library with the application context, so the registration does not hold on
 * to the activity itself.
 */
package com.mivorio.dev94794.app96303;

import android.app.Activity;

import com.edealya.lib.Appayable;

/**
 * Connects the app to its outside services when the main screen is created.
 */
final class AppInitializer
{
	private AppInitializer()
	{
	}

	/** Registers UpdateLogListener with Appayable, which then logs the update result. */
	static void init(Activity activity)
	{
		Appayable.init(activity.getApplicationContext(), new UpdateLogListener());
	}
}
