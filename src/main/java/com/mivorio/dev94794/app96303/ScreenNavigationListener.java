/*
 * Maps a selected list position to an activity class by index and starts it, ignoring the screen
 * already shown.
 */
package com.mivorio.dev94794.app96303;

import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;

/**
 * The action bar's list of the app's screens (R.array.activity_classes): choosing a screen other
 * than the current one opens it.
 */
final class ScreenNavigationListener implements ActionBar.OnNavigationListener {
	private final Context context;
	private final int currentIndex;

	ScreenNavigationListener(Context context, int currentIndex) {
		this.context = context;
		this.currentIndex = currentIndex;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Selecting the screen already shown starts nothing and reports the event as unhandled.
		if (itemPosition == currentIndex) {
			return false;
		}
		String[] classes = context.getResources().getStringArray(R.array.activity_classes);
		// Positions index R.array.activity_classes, so it must list the screens in the same order
		// as the shown names; an entry "Foo" opens the class Foo in the app package.
		Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + classes[itemPosition]);
		context.startActivity(intent);
		return true;
	}
}
