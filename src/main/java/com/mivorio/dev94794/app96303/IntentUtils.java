/*
 * Launches ACTION_VIEW intents for addresses from any context.
 */
package com.mivorio.dev94794.app96303;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens web and mail addresses in the apps that handle them.
 */
final class IntentUtils
{
	private IntentUtils()
	{
	}

	/**
	 * Opens url with ACTION_VIEW. Throws ActivityNotFoundException when no app handles it; the
	 * callers catch it.
	 */
	static void openUrl(Context context, String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity))
		{
			// Starting an activity from a context that is not an Activity requires a new task, or
			// the platform refuses the call.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
