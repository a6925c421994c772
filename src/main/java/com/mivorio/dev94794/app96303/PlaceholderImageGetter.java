/*
 * Returns the adapter's shared transparent drawable for every image source, whatever the URL.
 */
package com.mivorio.dev94794.app96303;

import android.graphics.drawable.Drawable;
import android.text.Html;

final class PlaceholderImageGetter implements Html.ImageGetter
{
	@Override
	public final Drawable getDrawable(String source)
	{
		return EntryListAdapter.placeholderDrawable;
	}
}
