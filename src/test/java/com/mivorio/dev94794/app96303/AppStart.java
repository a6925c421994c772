/*
 * Launches the list screen under Robolectric with native graphics and waits until its adapter
 * holds at least one row. It then prints the action bar title and each row's texts, and draws the
 * window into a PNG under target.
 */
package com.mivorio.dev94794.app96303;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app's launcher screen under Robolectric (see AppHost), prints what it
 * shows and writes a screenshot to target/screenshot.png. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		final Podcast121 screen = AppHost.launch().get();
		// The rows arrive from background loading, so waitFor keeps running the looper until they
		// appear, failing after ten seconds.
		AppHost.waitFor("the episode rows", new Callable<Boolean>() {
			public Boolean call()
			{
				return screen.getListAdapter() != null && screen.getListAdapter().getCount() > 0;
			}
		});
		System.out.println("==== " + screen.getClass().getSimpleName() + " ====");
		System.out.print(AppHost.screenText(screen));
		File shot = new File("target/screenshot.png");
		AppHost.screenshot(screen, shot);
		System.out.println("screenshot: " + shot.getPath());
	}
}
