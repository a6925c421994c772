/*
 * Reads the screen size class from the current configuration; no state is kept.
 */
package com.mivorio.dev94794.app96303;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Tells tablets (large or extra large screens) from phones.
 */
final class TabletCheck
{
	private TabletCheck()
	{
	}

	static boolean isTablet(Context context)
	{
		int size = context.getResources().getConfiguration().screenLayout
			& Configuration.SCREENLAYOUT_SIZE_MASK;
		// Large and extra large screens pass; small, normal and undefined sizes count as phones.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
