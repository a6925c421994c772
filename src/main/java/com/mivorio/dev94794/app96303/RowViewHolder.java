/*
 * Holds a list row's child views, so PlaylistAdapter does not look them up again.
 */
package com.mivorio.dev94794.app96303;

import android.widget.ImageView;
import android.widget.TextView;

final class RowViewHolder {
	TextView title;
	TextView description;
	TextView status;
	ImageView playMarker;
	TextView date;
}
