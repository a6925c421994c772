/*
 * Inflates a layout and appends it as the last child of a host view group, returning the new view
 * for the caller to set up.
 */
package com.mivorio.dev94794.app96303;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Inflates an ad network's layout into the view group that hosts the ads.
 */
final class AdViewInflater
{
	private AdViewInflater()
	{
	}

	/**
	 * Returns the inflated view, added at the end of root, or null when root is no view group or
	 * the network names no layout.
	 */
	static View inflate(View root, int layoutId)
	{
		if (!(root instanceof ViewGroup) || layoutId == 0)
		{
			return null;
		}
		ViewGroup host = (ViewGroup) root;
		// With the host as parent but attach set to false, the view gets the host's layout
		// parameters, and addView then attaches it exactly once.
		View view = LayoutInflater.from(root.getContext()).inflate(layoutId, host, false);
		host.addView(view);
		return view;
	}
}
