/*
 * Static entry points that each screen calls from its lifecycle; every call shares one
 * FallbackAdManager, so one screen's reset or release affects every screen.
 */
package com.mivorio.dev94794.app96303;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The screens' lifecycle hooks, handed on to the ad classes: attach shows a banner through
 * SlidingBanner with FallbackAdManager as its fallback chain, resume and onBack go to the
 * interstitial state in AdStateHolder, and pause, pauseSession and stop let the networks release
 * their views, their adapters and then everything.
 */
final class SessionTracker
{
	/** One fallback chain for every screen, as FallbackAdManager keeps its state static. */
	private static final FallbackAdManager adManager = new FallbackAdManager();

	private SessionTracker()
	{
	}

	/** Shows a banner in the screen's content layout; on tablets it slides up out of it later. */
	static void attach(Activity activity, LinearLayout container)
	{
		SlidingBanner banner = newBanner();
		// newBanner has already reset the fallback index; the fallback runs only when the banner
		// could not be shown, a container exists and ads are allowed here.
		if (!banner.showAnimated(activity, container, SlideDirection.UP)
			&& container != null && AdEligibility.canShowAds(activity))
		{
			adManager.showNextFallback(container);
		}
	}

	/** Shows a banner in the screen's banner stub, if its layout has one. */
	static void attach(Activity activity)
	{
		SlidingBanner banner = newBanner();
		if (!banner.show(activity) && AdEligibility.canShowAds(activity))
		{
			// Without a given container, the screen's content root receives the fallback.
			adManager.showNextFallback(activity.findViewById(android.R.id.content));
		}
	}

	private static SlidingBanner newBanner()
	{
		// Each new banner starts the fallback order from its first entry.
		adManager.resetIndex();
		SlidingBanner banner = new NullAdNetwork();
		banner.host = adManager;
		return banner;
	}

	/** A screen becomes visible: a later failure starts the fallback order from the top. */
	static void start()
	{
		adManager.resetIndex();
	}

	static void resume(Activity activity)
	{
		AdStateHolder.onActivityResumed();
	}

	static void pause()
	{
		FallbackAdManager.releaseViews();
	}

	static void pauseSession()
	{
		FallbackAdManager.releaseAdapters();
	}

	static void stop()
	{
		FallbackAdManager.releaseAll();
	}

	static void onBack(Activity activity)
	{
		AdStateHolder.onBackPressed();
	}
}
