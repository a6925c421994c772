/*
 * Reports an update callback's outcome to analytics: the response string is sent as a fallback
 * event labelled Succeeded or Failed.
 */
package com.mivorio.dev94794.app96303;

import com.edealya.lib.OnAppayableUpdate;

public final class UpdateLogListener implements OnAppayableUpdate {
    @Override
    public final void onAppayableUpdate(boolean updateSuccessful, String stringResponse) {
        new StringBuilder("onAppayableUpdate - ").append(updateSuccessful).append(" : ").append(stringResponse).toString();
        if (updateSuccessful) {
            AnalyticsHelper.sendFallbackEvent("Appayable Update", "Succeeded", stringResponse);
        } else {
            AnalyticsHelper.sendFallbackEvent("Appayable Update", "Failed", stringResponse);
        } }
}
