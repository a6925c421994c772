/*
 * Decides whether ads may be shown: never for a null or finishing activity, and never once
 * Appayable reports the app as paid.
 */
package com.mivorio.dev94794.app96303;

import android.app.Activity;

import com.edealya.lib.Appayable;

/**
 * Whether a screen may show ads: not once the app has been paid for through Appayable.
 */
final class AdEligibility
{
	private AdEligibility()
	{
	}

	static boolean canShowAds(Activity activity)
	{
		return activity != null && !activity.isFinishing() && !Appayable.isPaid(activity);
	}
}
