/*
 * A WebView that reports whether its content can still scroll horizontally in a given direction.
 */
package com.mivorio.dev94794.app96303;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ExtendedWebView extends WebView {
	public ExtendedWebView(Context context) {
		super(context);
	}

	public ExtendedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final boolean hasHorizontalScrollRoom(int direction) {
		int nPos = computeHorizontalScrollOffset();
		// The scrollable range is content width minus visible width; zero means everything fits,
		// so neither direction has room.
		int nRange = computeHorizontalScrollRange() - computeHorizontalScrollExtent();

		if (nRange == 0) {
			return false;
		} else {
			if (direction < 0) {
				return nPos > 0;
			} else {
				return nPos < nRange - 1;
			}
		}
	}
}
