/*
 * Handles a click by opening a URL taken from string resources through IntentUtils. If no activity
 * can handle it, a short toast is shown instead.
 */
package com.mivorio.dev94794.app96303;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * Opens the developer's site when the About dialog's logo or banner is clicked.
 */
final class DeveloperSiteClickListener implements View.OnClickListener
{
	final Context context;

	DeveloperSiteClickListener(Context context)
	{
		this.context = context;
	}

	@Override
	public void onClick(View view)
	{
		try
		{
			IntentUtils.openUrl(context, context.getString(R.string.developer_site_url));
		}
		catch (ActivityNotFoundException e)
		{
			// Only ActivityNotFoundException is caught here; any other exception from openUrl
			// propagates.
			Toast.makeText(context, R.string.error_opening_link, Toast.LENGTH_SHORT).show();
		}
	}
}
