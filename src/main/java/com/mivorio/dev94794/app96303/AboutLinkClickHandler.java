/*
 * Click listener that passes its stored URL to openLink on the About6925 activity it holds, so
 * each view can open its own link.
 */
package com.mivorio.dev94794.app96303;

import android.view.View;

final class AboutLinkClickHandler
        implements View.OnClickListener
{
    final About6925 activity;
    final String url;

    AboutLinkClickHandler(About6925 activity, String url)
    {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void onClick(View v)
    {
        activity.openLink(this.url);
    }
}
