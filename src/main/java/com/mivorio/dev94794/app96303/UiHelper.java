/*
 * Static helpers the screens call while setting up the action bar and menus. A screen finds its
 * index by class name. styleActionBar builds the list from the names array and titles the bar from
 * the same index, and menu handling covers the shared items.
 */
package com.mivorio.dev94794.app96303;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * What every screen shares: its place in R.array.activity_classes (class names in the app
 * package) with its display name from R.array.activity_names, the action bar's home, title and
 * list of those screens, and the common options items (About, which shows the screen's dialog 0).
 */
final class UiHelper {
	/** The index of this activity in R.array.activity_classes, -1 when it is not listed. */
	static int getActivityClassIndex(Activity activity) {
		String[] classes = activity.getResources().getStringArray(R.array.activity_classes);
		String name = activity.getClass().getName();
		// A subclass of a listed screen has a different class name, so it gives -1.
		String prefix = activity.getPackageName() + ".";
		for (int i = 0; i < classes.length; i++) {
			if (name.equals(prefix + classes[i])) {
				return i;
			}
		}
		return -1;
	}

	/** The display name of the screen at index, or the app name for -1 or any other index. */
	static String getActivityName(Context context, int index) {
		String[] names = context.getResources().getStringArray(R.array.activity_names);
		// The names array must line up with activity_classes by index, since the same index picks
		// both.
		return index >= 0 && index < names.length ? names[index] : context.getString(R.string.app_name);
	}

	/** Shows home as up, and lets it be tapped, only when homeEnabled. */
	static void configureActionBar(ActionBar actionBar, boolean homeEnabled) {
		actionBar.setHomeButtonEnabled(homeEnabled);
		actionBar.setDisplayHomeAsUpEnabled(homeEnabled);
	}

	/**
	 * Lists the app's screens (R.array.activity_names) in the action bar with the screen at index
	 * selected, so that choosing another one opens it; the title is set to this screen's name.
	 */
	static void styleActionBar(ActionBar actionBar, int index) {
		Context context = actionBar.getThemedContext();
		// The spinner uses the bar's themed context, so the list matches the bar's styling.
		ArrayAdapter<CharSequence> screens = ArrayAdapter.createFromResource(context, R.array.activity_names, R.layout.sherlock_spinner_item);
		screens.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		// The list takes the title's place, and the listener gets the same index so it can tell a
		// reselection from a real change.
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setListNavigationCallbacks(screens, new ScreenNavigationListener(context, index));
		// With -1, no entry is selected explicitly.
		if (index >= 0) {
			actionBar.setSelectedNavigationItem(index);
		}
		// The title is still set from the same index, even while it is hidden.
		updateActionBar(actionBar, index);
	}

	/** Sets the title to the display name of the screen at index; a null bar is left alone. */
	static void updateActionBar(ActionBar actionBar, int index) {
		if (actionBar != null) {
			setTitle(actionBar, getActivityName(actionBar.getThemedContext(), index));
		}
	}

	static void setTitle(ActionBar actionBar, String title) {
		actionBar.setTitle(title);
	}

	static void addCommonMenuItems(MenuInflater inflater, Menu menu) {
		// Inflates the shared items into the caller's menu, so the About item and its id come from
		// R.menu.common_menu_items.
		inflater.inflate(R.menu.common_menu_items, menu);
	}

	/**
	 * Home finishes the screen and About shows its dialog 0. Returns false for any other item, so
	 * the caller passes it on.
	 */
	static boolean handleCommonMenuItem(Activity activity, MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Home closes the screen instead of starting a parent screen.
			activity.finish();
			return true;
		}
		if (id == R.id.about_menu_item) {
			activity.showDialog(0);
			return true;
		}
		return false;
	}
}
