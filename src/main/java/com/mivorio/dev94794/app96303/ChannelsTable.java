/*
 * Provides the provider URI for channel rows; BaseColumns adds the _ID column name.
 */
package com.mivorio.dev94794.app96303;

import android.net.Uri;
import android.provider.BaseColumns;

public final class ChannelsTable implements BaseColumns
{
	public static final Uri CONTENT_URI = Uri.parse("content://com.mivorio.dev94794.app96303.provider.RSSFeed/channels");
}
