/*
 * Click listener that hands its stored URL to the owning About6925's openLink on every click of
 * the view.
 */
package com.mivorio.dev94794.app96303;

import android.view.View;

final class AboutLinkListener implements View.OnClickListener {
    final About6925 owner;
    final String url;

    AboutLinkListener(About6925 owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public void onClick(View view) {
        owner.openLink(this.url);
    }
}
