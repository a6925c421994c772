package com.mivorio.dev94794.app96303;

import android.content.Context;
import android.content.Intent;

/**
 * ActionBarSherlock's share provider under the short names the screens call: a(String) sets the
 * share history file and a(Intent) the intent to share.
 */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {
	public ShareActionProvider(Context context) {
		super(context);
	}

	public final void a(String shareHistoryFileName) {
		setShareHistoryFileName(shareHistoryFileName);
	}

	public final void a(Intent shareIntent) {
		setShareIntent(shareIntent);
	}
}
