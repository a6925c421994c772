/*
 * Shows the About screen and opens the developer's site, more-apps page or e-mail address when
 * their views are tapped, each listener being given this activity and its link. Screen analytics
 * start in onStart and stop in onStop, so they follow the activity's visible lifetime.
 */
package com.mivorio.dev94794.app96303;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * The About screen: the developer's logo, banner and links, and the e-mail address, each opened
 * through openLink.
 */
public class About6925 extends SherlockActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about6925);
		UiHelper.styleActionBar(getSupportActionBar(), UiHelper.getActivityClassIndex(this));
		String site = getString(R.string.developer_site_url);
		// The logo, banner and website views all open the same site address, each through its own
		// listener class.
		findViewById(R.id.about_logo).setOnClickListener(new AboutLinkClickHandler(this, site));
		findViewById(R.id.about_banner).setOnClickListener(new AboutLinkClickListener(this, site));
		findViewById(R.id.about_website).setOnClickListener(new AboutLinkListener(this, site));
		findViewById(R.id.about_more_apps).setOnClickListener(
			new LinkClickListener(this, getString(R.string.developer_more_apps_url)));
		findViewById(R.id.about_email).setOnClickListener(
			new AboutEmailListener(this, getString(R.string.developer_email)));
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		AnalyticsHelper.trackScreen(this, "About");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		AnalyticsHelper.trackActivityStop(this);
	}

	/** Opens a web address, or a bare e-mail address as a mailto: link. */
	void openLink(String link)
	{
		String url = (link.indexOf(':') < 0 && link.indexOf('@') > 0) ? "mailto:" + link : link;
		try
		{
			IntentUtils.openUrl(this, url);
		}
		catch (ActivityNotFoundException e)
		{
			// A link that no installed app can open shows a short message here instead of the
			// exception reaching the activity.
			Toast.makeText(this, R.string.error_opening_link, Toast.LENGTH_SHORT).show();
		}
	}
}
