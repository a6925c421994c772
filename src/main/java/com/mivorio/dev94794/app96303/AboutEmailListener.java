/*
 * Click listener that hands its stored address to the owning About6925's openLink on every click
 * of the view.
 */
package com.mivorio.dev94794.app96303;

import android.view.View;

final class AboutEmailListener implements View.OnClickListener {
    final About6925 owner;
    final String address;

    AboutEmailListener(About6925 owner, String address) {
        this.owner = owner;
        this.address = address;
    }

    @Override
    public void onClick(View view) {
        owner.openLink(this.address);
    }
}
