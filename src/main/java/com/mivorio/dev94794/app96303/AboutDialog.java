/*
 * Builds the About dialog. It inflates a layout under a dedicated theme, fills the version and
 * link labels, attaches one click listener to the logo and the banner, and shows the analytics
 * notice according to the stored preference. updateAnalyticsNotice later re-reads that preference
 * against the views of a dialog that has already been built. Every view lookup is null-checked, so
 * a layout without one of these ids just skips that step.
 */
package com.mivorio.dev94794.app96303;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialog {
	static AlertDialog createAboutDialog(final Context context) {
		final String dialogTitle = String.format("About %s", context.getString(R.string.app_name));
		// The themed context is used both to inflate the content and to build the dialog, so both
		// share the AboutDialog style.
		final Context themedContext = new ContextThemeWrapper(context, R.style.AboutDialog);
		final View content = View.inflate(themedContext, R.layout.about_dialog, null);
		final TextView versionLabel = (TextView)content.findViewById(R.id.app_version);
		if (versionLabel != null) {
			// The version name is substituted into a string resource, and the result is then
			// parsed as HTML.
			versionLabel.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, AboutDialog.getAppVersion(context))));
		}
		final TextView developedByLabel = (TextView)content.findViewById(R.id.app_developer);
		if (developedByLabel != null) {
			developedByLabel.setMovementMethod(LinkMovementMethod.getInstance());
			developedByLabel.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by_as_link)));
			developedByLabel.setVisibility(View.VISIBLE);
		}
		final DeveloperSiteClickListener clickListener = new DeveloperSiteClickListener(context);
		final View separator = content.findViewById(R.id.about_separator);
		if (separator != null) {
			// The separator is hidden unconditionally, whatever the other views contain.
			separator.setVisibility(View.GONE);
		}
		final TextView mivorioBlurb = (TextView)content.findViewById(R.id.about_mivorio);
		if (mivorioBlurb != null) {
			// LinkMovementMethod makes links in the HTML text respond to taps; without it they
			// would render but not react.
			mivorioBlurb.setMovementMethod(LinkMovementMethod.getInstance());
			mivorioBlurb.setText(Html.fromHtml(context.getString(R.string.about_dialog_mivorio_blurb)));
		}
		final View mivorioLogo = content.findViewById(R.id.mivorio_logo);
		if (mivorioLogo != null) {
			mivorioLogo.setOnClickListener(clickListener);
		}
		final View mivorioBanner = content.findViewById(R.id.mivorio_banner);
		if (mivorioBanner != null) {
			mivorioBanner.setOnClickListener(clickListener);
		}
		final View analyticsNotice = content.findViewById(R.id.analytics_notice);
		if (analyticsNotice != null) {
			analyticsNotice.setVisibility(AnalyticsHelper.isEnabledInPrefs(context) ? View.VISIBLE : View.GONE);
		}
		// An event is recorded each time the dialog is built, before the caller shows it.
		AnalyticsHelper.trackEvent("About Dialog", "Shown");
		return new AlertDialog.Builder(themedContext).setTitle(dialogTitle).setView(content).setPositiveButton(android.R.string.ok, null).setIcon(R.drawable.ic_launcher_icon).create();
	}
	/**
	 * Acts only while analytics is enabled; the notice then follows the stored preference, so this
	 * can be called after the preference changes while the dialog is open.
	 */
	static void updateAnalyticsNotice(final Dialog dialog) {
		if (AnalyticsHelper.isAnalyticsEnabled()) {
			final View analyticsNotice = dialog.findViewById(R.id.analytics_notice);
			if (analyticsNotice != null) {
				final boolean analyticsEnabled = AnalyticsHelper.isEnabledInPrefs(dialog.getContext());
				analyticsNotice.setVisibility(analyticsEnabled ? View.VISIBLE : View.GONE);
			}
		}
	}
	private static String getAppVersion(final Context context) {
		String result = "";
		try {
			final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			result = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		return result;
	}
}
