package com.mivorio.dev94794.app96303;

import android.view.View;

/**
 * Steps a banner host through its fallback ad networks.
 */
interface BannerHandler
{
	/** Tries the next fallback network in the views under root. */
	void showNextFallback(View root);

	/** Starts the fallback order again from the first network. */
	void resetIndex();
}
