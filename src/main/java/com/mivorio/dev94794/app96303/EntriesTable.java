/*
 * Defines entry URIs: CONTENT_URI, used for inserts and, with an appended row id, for an entry's
 * thumbnail stream; plus LIST_CONTENT_URI.
 */
package com.mivorio.dev94794.app96303;

import android.net.Uri;
import android.provider.BaseColumns;

public final class EntriesTable implements BaseColumns
{
	public static final Uri CONTENT_URI = Uri.parse("content://com.mivorio.dev94794.app96303.provider.RSSFeed/entries");
	public static final Uri LIST_CONTENT_URI = Uri.parse("content://com.mivorio.dev94794.app96303.provider.RSSFeed/entrieslist");
}
