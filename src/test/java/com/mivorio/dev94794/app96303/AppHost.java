/*
 * Sets up the device side for the tests and the start run: mounted storage, the podcast host, a
 * media info provider for the MediaPlayer shadow, and a URL content handler. It then builds
 * activities through Robolectric and settles the main looper between steps. Services resolve from
 * the manifest and are kept as one instance per component, in a map tied to the current
 * Application, so a new sandbox's application clears them. deliver passes each start intent to
 * that instance with a rising start id. settle and waitFor poll the main looper with short sleeps
 * so background threads can finish, while texts, screenText and screenshot read what a screen
 * shows.
 */
package com.mivorio.dev94794.app96303;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import podcasthost.PodcastHost;

/**
 * The host of the app under Robolectric, used by the start (AppStart) and the tests: it launches
 * the manifest's screens, runs the app's services as Android would (with HostInstrumentation),
 * lets the loopers and the app's background work run, and reads the screen. The MediaPlayer
 * shadow, the stand-in of the device, is told which data sources exist and how long they are.
 */
public final class AppHost
{
	/** Length of every playable source, in ms. */
	public static final int DURATION = 30000;
	/** The podcast host's live radio stream (ICY metadata, see PodcastHost): it never ends. */
	public static final String LIVE = "http://localhost:8121/live/radio.mp3";

	/**
	 * The last application seen by app(); a different one means a new test sandbox, whose services
	 * start afresh.
	 */
	private static Application application;
	/**
	 * One instance per service component, created lazily by service() and searched by running().
	 */
	private static final Map<ComponentName, Service> services = new HashMap<ComponentName, Service>();
	/**
	 * Incremented before each onStartCommand, so the first delivered start gets 1. It is never
	 * reset, even when services is cleared.
	 */
	private static int startId;

	private AppHost()
	{
	}

	/** Starts the podcast host and the media shadows, then launches the launcher screen. */
	public static ActivityController<Podcast121> launch()
	{
		// The shadows and the host must be ready before setup() runs the screen's onCreate, which
		// can already start playback or downloads.
		prepare();
		// setup() runs create, start, postCreate, resume and visible, in that order.
		ActivityController<Podcast121> controller = Robolectric.buildActivity(Podcast121.class).setup();
		settle();
		return controller;
	}

	/** Sets up the device's side (storage mounted, media shadows, podcast host) for a test that builds its own screen or service. */
	public static void prepare()
	{
		// Reported as mounted, so code that checks the storage state finds it available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try
		{
			PodcastHost.start();
		}
		catch (java.io.IOException e)
		{
			// A failure to start the host is rethrown unchecked, which fails the calling test at
			// once.
			throw new IllegalStateException(e);
		}
		// Decides per data source: an existing source gets DURATION ms, the live stream gets
		// Integer.MAX_VALUE so it never reaches its end, and anything else gets null.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source)
			{
				String name = sourceOf(source);
				// The second argument is the preparation delay, 0 here, so prepareAsync completes
				// as soon as the looper runs.
				return exists(name) ? new ShadowMediaPlayer.MediaInfo(name.equals(LIVE) ? Integer.MAX_VALUE : DURATION, 0) : null;
			}
		});
		// Installed on every prepare; after the first call in a JVM, the catch below absorbs the
		// repeat.
		streamContent();
	}

	/** As on Android, URL.getContent() gives the content's stream, whatever its type (the JVM would give AWT image sources for images). */
	private static void streamContent()
	{
		try
		{
			// setContentHandlerFactory may be set only once per JVM and throws an Error when
			// called again.
			URLConnection.setContentHandlerFactory(new ContentHandlerFactory() {
				public ContentHandler createContentHandler(String type)
				{
					return new ContentHandler() {
						public Object getContent(URLConnection connection) throws IOException
						{
							// Every content type yields the raw input stream, which the caller
							// owns and must close.
							return connection.getInputStream();
						}
					};
				}
			});
		}
		catch (Error e)
		{
			// set once per JVM, by an earlier sandbox
		}
	}

	/** A source exists when it is an open descriptor, an existing file, or a file the podcast host serves. */
	static boolean exists(String source)
	{
		// Host URLs map to files under stubs/podcast-host by their path after the host prefix. For
		// example, a path of podcast121/episode2.mp3 maps to
		// stubs/podcast-host/podcast121/episode2.mp3. A file that isn't there reports false.
		if (source.startsWith("http://localhost:8121/"))
			return new File("stubs/podcast-host", source.substring("http://localhost:8121/".length())).isFile();
		if (source.startsWith("file://"))
			return new File(source.substring("file://".length())).isFile();
		if (source.startsWith("/"))
			return new File(source).isFile();
		// Anything else counts when it is non-empty and has no scheme. Other schemes, and the
		// empty string, never exist.
		return source.length() > 0 && !source.contains("://");
	}

	private static String sourceOf(DataSource source)
	{
		try
		{
			// DataSource has no getter for its key, so the private dataSource field is read by
			// reflection; String.valueOf turns the key into text.
			java.lang.reflect.Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			return String.valueOf(field.get(source));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Opens the screen that the app last started, as Android would. */
	public static <T extends Activity> ActivityController<T> nextActivity(Class<T> type)
	{
		// Consumes the oldest recorded start. A start of another class, or no start at all, fails
		// the test, so callers must take starts in order.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + intent);
		// The controller gets the recorded intent, so the screen sees the extras the app put in
		// it.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		settle();
		return controller;
	}

	static Application app()
	{
		// Robolectric gives each test a new Application; comparing identity notices that and drops
		// the previous test's service instances.
		if (application != RuntimeEnvironment.getApplication())
		{
			application = RuntimeEnvironment.getApplication();
			services.clear();
		}
		return application;
	}

	/** The app's service that the manifest names for this intent, or null. */
	static ComponentName resolve(Intent intent)
	{
		// An explicit intent is answered as it stands, without consulting the manifest.
		if (intent.getComponent() != null)
			return intent.getComponent();
		// Restricting the query to the app's package means only the app's own services resolve.
		// null means no match, and deliver then drops the intent.
		Intent query = new Intent(intent).setPackage(app().getPackageName());
		ResolveInfo info = app().getPackageManager().resolveService(query, 0);
		if (info == null || info.serviceInfo == null)
			return null;
		return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
	}

	/** The running instance of a service, created the first time it is needed. */
	@SuppressWarnings("unchecked")
	static Service service(ComponentName name)
	{
		Service service = services.get(name);
		if (service == null)
		{
			try
			{
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(name.getClassName());
				// buildService makes and attaches the instance; onCreate is then called directly
				// below instead of through the controller.
				service = Robolectric.buildService(type, new Intent().setComponent(name)).get();
				// As on Android, creating it runs none of the main thread's waiting messages (the
				// controller's create() would: a service started by a screen's onCreate could then
				// answer before that screen's onStart has registered its receivers).
				service.onCreate();
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
			// Stored only after onCreate returned; a missing class throws before anything is
			// stored.
			services.put(name, service);
		}
		return service;
	}

	/** The running instance of a service of this type, or null. */
	public static <T extends Service> T running(Class<T> type)
	{
		// app() runs first so a new sandbox drops stale instances before the search. The first
		// matching instance in the map's iteration order is returned.
		app();
		for (Service service : services.values())
		{
			if (type.isInstance(service))
				return type.cast(service);
		}
		return null;
	}

	static void deliver(Intent intent)
	{
		ComponentName name = resolve(intent);
		// An unresolved intent is dropped without notice; a delivered one gets flags 0 and the
		// next start id.
		if (name != null)
			service(name).onStartCommand(intent, 0, ++startId);
	}

	/** Runs the main looper and waits for the app's background work until all is quiet. */
	public static void settle()
	{
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// The loop ends once the main looper was idle on six checks in a row, each followed by a
		// 25 ms sleep, so at least about 150 ms of quiet. The ten-second cap ends it without
		// failing, even if work keeps arriving.
		long end = System.currentTimeMillis() + 10000;
		int quiet = 0;
		while (quiet < 6 && System.currentTimeMillis() < end)
		{
			if (main.isIdle())
				quiet++;
			else
				quiet = 0;
			// idle() runs the messages due now. The sleep gives background threads time to post
			// results, and any posted result resets the count.
			main.idle();
			sleep(25);
		}
	}

	/** Runs the loopers until the condition holds; fails after ten seconds. */
	public static void waitFor(String what, Callable<Boolean> condition)
	{
		long end = System.currentTimeMillis() + 10000;
		try
		{
			// The condition is checked before the first idle, so one that already holds returns
			// without running the looper.
			while (!condition.call())
			{
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out waiting for " + what);
				shadowOf(Looper.getMainLooper()).idle();
				sleep(25);
			}
		}
		catch (AssertionError e)
		{
			// Assertion errors, including the timeout and any the condition throws, pass through
			// unchanged; any other exception from the condition is wrapped.
			throw e;
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	/** Lets the main looper's clock run forward, as time passes on a device. */
	public static void advance(long ms)
	{
		// Runs the tasks due within ms on the main looper's clock, then settles so the work they
		// started can finish.
		ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
		settle();
	}

	private static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			// Restoring the interrupt flag keeps the interruption visible to the caller; the
			// polling loops still run until their own end.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Opens the screen's options menu as Android's window does (the panel menu is created, then
	 * prepared before it shows) and returns it; pick an item with
	 * activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item).
	 */
	public static android.view.Menu optionsMenu(Activity activity)
	{
		// This is the platform's internal MenuBuilder, not ActionBarSherlock's, so the menu goes
		// through the activity's panel callbacks.
		android.view.Menu menu = new com.android.internal.view.menu.MenuBuilder(activity);
		activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
		// Preparing after creating follows the window's order, so items the screen hides or
		// disables when preparing are already adjusted.
		activity.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** What the list screen shows: the action bar title, then each row's texts. */
	public static String screenText(SherlockListActivity activity)
	{
		StringBuilder text = new StringBuilder();
		// A null title is appended as the text "null".
		text.append(activity.getSupportActionBar().getTitle()).append('\n');
		ListView list = activity.getListView();
		if (list.getAdapter() != null)
		{
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				text.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
		}
		return text.toString();
	}

	/** The visible texts of a view and its children, separated by " | ". */
	public static String texts(View view)
	{
		StringBuilder text = new StringBuilder();
		collect(view, text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text)
	{
		// A view that isn't VISIBLE hides its whole subtree, including visible children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			text.append(text.length() > 0 ? " | " : "").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), text);
		}
	}

	/** Draws the activity's window at a phone's size into a PNG file. */
	public static void screenshot(Activity activity, File file) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		// Exact 480 x 800 specs force a phone-sized layout, whatever the window's own size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The file must have a parent; for a bare name, getParentFile() gives null and this line
		// throws.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try
		{
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		finally
		{
			// Closed in finally, so the stream is released even when compress throws.
			out.close();
		}
	}
}
