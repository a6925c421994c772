/*
 * Click handler that passes its stored link to the owner's openLink whenever the view is clicked.
 */
package com.mivorio.dev94794.app96303;

import android.view.View;

final class LinkClickListener implements View.OnClickListener {
    final About6925 owner;
    final String linkUrl;

    LinkClickListener(About6925 about6925, String link) {
        owner = about6925;
        linkUrl = link; }

    @Override
    public final void onClick(View v) {
        owner.openLink(linkUrl); }
}
