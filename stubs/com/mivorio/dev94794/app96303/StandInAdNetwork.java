// Stand-in base for the app's ad network adapters (AdMob, InMobi, Greystripe, Vserve, LeadBolt),
// whose SDKs are outside services and not rebuilt: like NullAdNetwork it shows nothing (disabled,
// no layout, no stub, never visible).
package com.mivorio.dev94794.app96303;

import android.view.View;

abstract class StandInAdNetwork extends SlidingBanner {
	@Override
	protected boolean isEnabled() {
		return false;
	}

	@Override
	protected int getStubId() {
		return 0;
	}

	@Override
	protected int getLayoutId() {
		return 0;
	}

	@Override
	protected boolean onViewInflated(View view) {
		return false;
	}
}
