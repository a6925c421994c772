package com.mivorio.dev94794.app96303;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WebViewPager extends ViewPager {

	public WebViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// checkV is true if this view should be checked for being able to scroll to a position
		// An ExtendedWebView decides itself whether it still has room to scroll horizontally.
		if (v instanceof ExtendedWebView) {
			// The pager's dx is the finger movement, opposite in sign to the scroll direction,
			// hence the negation.
			return ((ExtendedWebView)v).hasHorizontalScrollRoom(-dx);
		}
 		// Other views use the default check, which also descends into scrollable children.
 		return super.canScroll(v, checkV, dx, x, y);
	}
	
}
