/*
 * Drives the list and episode screens through their options menus under Robolectric. It reads the
 * About dialog's text, follows its links, switches the playback mode and the analytics preference,
 * and checks outside-service effects through the "Analytics" log tag. The helpers share one
 * pattern: build a menu, pick an item, settle the loopers through AppHost, then read the newest
 * dialog or the log. newProcess resets the tracker's statics so that a later launch behaves as a
 * fresh process would.
 */
package com.mivorio.dev94794.app96303;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The About dialog and screen, the preferences with the analytics opt-out, and the outside services' glue. */
@RunWith(RobolectricTestRunner.class)
public class AboutPreferencesTest
{
	/** Chooses an options item from the menu the screen builds. */
	static boolean choose(Activity screen, int id)
	{
		// A fresh menu is built on every call, so the item found by id is always one this screen's
		// onCreateOptionsMenu just added. Only the two screen types are handled; any other
		// activity fails the cast.
		MenuBuilder menu = new MenuBuilder(screen);
		if (screen instanceof Podcast121)
			((Podcast121) screen).onCreateOptionsMenu(menu);
		else
			((Podcast121_Episode) screen).onCreateOptionsMenu(menu);
		boolean handled = (screen instanceof Podcast121) ? ((Podcast121) screen).onOptionsItemSelected(menu.findItem(id))
			: ((Podcast121_Episode) screen).onOptionsItemSelected(menu.findItem(id));
		// Settling lets dialogs shown or activities started by the item's handler run their posted
		// work before the caller inspects them.
		AppHost.settle();
		return handled;
	}

	static String aboutText(Activity screen)
	{
		assertTrue(choose(screen, R.id.about_menu_item));
		// The newest dialog is taken as the About dialog, which holds because choose settled right
		// after the item ran.
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		// Collects every visible text of the dialog's window, joined by " | ", so callers can
		// check substrings whatever the layout.
		String text = AppHost.texts(about.getWindow().getDecorView());
		// Dismissed so that the next aboutText call really checks that the menu item shows the
		// dialog again.
		about.dismiss();
		return text;
	}

	static boolean logged(String line)
	{
		// Only a whole message under the Analytics tag counts. ShadowLog keeps entries until
		// ShadowLog.clear, which newProcess and the preferences test call to limit later checks.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics"))
		{
			if (item.msg.equals(line))
				return true;
		}
		return false;
	}

	@Test
	public void aboutDialogOnBothScreens()
	{
		Podcast121 list = AppHost.launch().get();
		String text = aboutText(list);
		assertTrue(text, text.contains("About Podcast121") && text.contains("Version 1.0")
			&& text.contains("Developed by Mivorio") && text.contains("Mivorio makes apps")
			&& text.contains(list.getString(R.string.analytics_notice)));
		// The logo click must start a VIEW intent. getNextStartedActivity consumes it, so the next
		// recorded start is the episode screen's.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.mivorio_logo).performClick();
		Intent site = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://www.appmaker.example", site.getDataString());

		// Clicking position 1 starts the episode screen, which nextActivity then builds from the
		// recorded intent.
		list.getListView().performItemClick(null, 1, 1);
		Podcast121_Episode episode = AppHost.nextActivity(Podcast121_Episode.class).get();
		text = aboutText(episode);
		assertTrue(text, text.contains("Version 1.0") && text.contains(list.getString(R.string.analytics_notice)));
	}

	@Test
	public void aboutScreenOpensItsLinksAndMail()
	{
		// The action bar lists the app's screens: choosing About opens it.
		AppHost.launch().get().getSupportActionBar().setSelectedNavigationItem(1);
		AppHost.settle();
		// Selecting navigation item 1 recorded a start of About6925, which nextActivity takes and
		// builds.
		About6925 about = AppHost.nextActivity(About6925.class).get();
		about.findViewById(R.id.about_email).performClick();
		Intent mail = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:support@appmaker.example", mail.getDataString());
		about.findViewById(R.id.about_more_apps).performClick();
		assertEquals("http://www.appmaker.example/apps", shadowOf(AppHost.app()).getNextStartedActivity().getDataString());

		// No app to open it: a toast, not a crash.
		shadowOf(AppHost.app()).checkActivities(true);
		// With checkActivities on, the shadow throws ActivityNotFoundException for an intent
		// nothing resolves, and the screen must turn that into the error_opening_link toast.
		about.findViewById(R.id.about_website).performClick();
		assertEquals(about.getString(R.string.error_opening_link), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void preferencesSetThePlayModeAndTheAnalyticsOptOut() throws Exception
	{
		// A stored mode this version doesn't know reads as STREAM.
		AppHost.prepare();
		// Written before the launch, so the first start already reads the unknown name. commit
		// writes synchronously, so the value is stored before the screen starts.
		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putString("playback_mode", "LATER").commit();
		Podcast121 list = AppHost.launch().get();
		assertEquals(PlaybackMode.STREAM, PodcastPreferences.getPlaybackMode(list));
		aboutText(list); // the dialog exists from now on: each later show only prepares it again
		assertTrue(choose(list, R.id.preferences));
		ActivityController<PodcastPreferences> controller = AppHost.nextActivity(PodcastPreferences.class);
		PodcastPreferences prefs = controller.get();
		ListPreference mode = (ListPreference) prefs.findPreference("playback_mode");
		// setValue persists the choice to the default preferences without the dialog, and
		// getPlaybackMode reads it back through any context.
		mode.setValue("DOWNLOAD_AND_PLAY");
		assertEquals(PlaybackMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getPlaybackMode(list));

		// The user unchecks "enable analytics": the event goes out, then nothing more is sent.
		CheckBoxPreference analytics = (CheckBoxPreference) prefs.findPreference("enable_analytics");
		ListView rows = prefs.getListView();
		// Row 1 of this preference screen's list holds the analytics checkbox, and clicking the
		// row toggles it.
		int row = 1;
		rows.performItemClick(null, row, row);
		assertFalse(analytics.isChecked());
		assertFalse(AnalyticsHelper.isEnabledInPrefs(list));
		assertTrue(logged("event Analytics/Disabled in Prefs/com.mivorio.dev94794.app96303"));
		// Clearing first means the next check sees only what trackEvent logs while opted out.
		ShadowLog.clear();
		AnalyticsHelper.trackEvent("Test", "Sent");
		assertFalse(logged("event Test/Sent/com.mivorio.dev94794.app96303"));
		// While analytics is off, the About text leaves out the analytics notice.
		String text = aboutText(list);
		assertFalse(text, text.contains(list.getString(R.string.analytics_notice)));

		// Started again as a new process (the library's and the tracker's statics fresh), the app stays opted out.
		newProcess();
		AppHost.launch();
		// No page view is logged on the fresh launch, because the opt-out is read back from the
		// stored preference.
		assertFalse(logged("view Podcast"));
		assertFalse(AnalyticsHelper.isEnabledInPrefs(list));

		// The same row on the still-open preferences screen toggles analytics back on.
		rows.performItemClick(null, row, row);
		assertTrue(AnalyticsHelper.isEnabledInPrefs(list));
		assertTrue(logged("event Analytics/Enabled in Prefs/com.mivorio.dev94794.app96303"));
		text = aboutText(list);
		assertTrue(text, text.contains(list.getString(R.string.analytics_notice)));
		newProcess();
		AppHost.launch();
		// After another fresh start, the page view is sent again.
		assertTrue(logged("view Podcast"));
	}

	static void newProcess() throws Exception
	{
		// Reflection clears the library's private static opted-out flag, and nulling the tracker's
		// appContext makes it set itself up again on the next launch, as in a new process.
		java.lang.reflect.Field optedOut = com.google.analytics.tracking.android.ap.class.getDeclaredField("optedOut");
		optedOut.setAccessible(true);
		optedOut.setBoolean(null, false);
		AnalyticsTracker.getInstance().appContext = null;
		ShadowLog.clear();
	}

	@Test
	public void outsideServicesGlue()
	{
		ActivityController<Podcast121> controller = AppHost.launch();
		Podcast121 list = controller.get();
		// The update service's stand-in answers unpaid and unreachable; the listener logs that.
		assertTrue(logged("event Appayable Update/Failed/" + com.edealya.lib.Appayable.RESPONSE_UNREACHABLE));
		// The list screen's start logs its page view.
		assertTrue(logged("view Podcast"));
		// Unpaid: ads may show while the screen runs, none of the stand-in networks shows one.
		assertTrue(AdEligibility.canShowAds(list));
		// Counted while ads are allowed, so the comparison after destroy shows the lifecycle run
		// left the content layout's children as they were.
		int children = ((android.view.ViewGroup) list.findViewById(R.id.contentLayout)).getChildCount();
		list.onBackPressed();
		// Two pause/resume turns and a stop run the screen's lifecycle hooks several times before
		// the event check.
		controller.pause().resume().pause().stop();
		// Stopping the screen sends no event of its own.
		assertFalse(logged("event //"));
		controller.destroy();
		assertEquals(children, ((android.view.ViewGroup) list.findViewById(R.id.contentLayout)).getChildCount());
		// Once the screen is destroyed, ads are no longer allowed for it.
		assertFalse(AdEligibility.canShowAds(list));
	}
}
