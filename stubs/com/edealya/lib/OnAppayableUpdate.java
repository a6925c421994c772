// Stand-in for the Appayable SDK's update callback (com.edealya.lib.OnAppayableUpdate): the
// interface only. The stand-in Appayable calls it once per registration.
package com.edealya.lib;

public interface OnAppayableUpdate {
	void onAppayableUpdate(boolean updateSuccessful, String stringResponse);
}
