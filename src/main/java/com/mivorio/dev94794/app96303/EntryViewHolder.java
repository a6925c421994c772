/*
 * Holds a row's child views and its entry id; EntryListAdapter sets it as the row view's tag.
 */
package com.mivorio.dev94794.app96303;

import android.widget.ImageView;
import android.widget.TextView;

public final class EntryViewHolder
{
	protected EntryViewHolder()
	{
	}

	TextView titleView = null;
	TextView summaryView = null;
	TextView dateView = null;
	ImageView thumbView = null;
	int entryId = 0;
}
