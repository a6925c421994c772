/*
 * Adapts a Playlist to list rows using one row layout and one view type, with the position as the
 * id. Each row shows the title, the duration with the description, a marker for the current track,
 * a relative publish date, and a status from the CacheStore, which holds each item's state and
 * saved position. Replacing the playlist or the status provider through the setters redraws the
 * list. A null playlist gives zero rows.
 */
package com.mivorio.dev94794.app96303;

import android.content.Context;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

public final class PlaylistAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Playlist playlist;
	private CacheStore statusProvider;
	private final int rowLayoutId;
	private boolean stripHtml;
	
	public PlaylistAdapter(final Context context, final Playlist playlist, final CacheStore statusProvider) {
		super();
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.statusProvider = statusProvider;
		this.rowLayoutId = R.layout.podcast_list_row_podcast121;
	}
	public final void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		this.notifyDataSetChanged();
	}
	
	public final void setStatusProvider(final CacheStore statusProvider) {
		this.statusProvider = statusProvider;
		this.notifyDataSetChanged();
	}
	@Override
	public final int getCount() {
		int count = 0;
		if (this.playlist != null) {
			count = this.playlist.size();
		}
		return count;
	}
	@Override
	public final Object getItem(final int position) {
		Object result = null;
		if (this.playlist != null) {
			result = this.playlist.getItem(position);
		}
		return result;
	}
	@Override
	public final long getItemId(final int position) {
		// Ids are plain positions, which is why hasStableIds returns false.
		return position;
	}
	@Override
	public final int getItemViewType(final int position) {
		return 0;
	}
	@Override
	public final View getView(final int position, View convertView, final ViewGroup parent) {
		RowViewHolder holder;
		// A new row is inflated once and its child views are cached in a RowViewHolder tag, so
		// recycled rows skip findViewById. If inflation returns null, the holder stays null and
		// the row is returned unfilled.
		if (convertView == null) {
			convertView = this.inflater.inflate(this.rowLayoutId, parent, false);
			if (convertView != null) {
				holder = new RowViewHolder();
				holder.title = (TextView)convertView.findViewById(R.id.title);
				holder.description = (TextView)convertView.findViewById(R.id.description);
				holder.playMarker = (ImageView)convertView.findViewById(R.id.play_marker);
				holder.status = (TextView)convertView.findViewById(R.id.status);
				holder.date = (TextView)convertView.findViewById(R.id.date);
				convertView.setTag(holder);
			} else {
				holder = null;
			}
		} else {
			holder = (RowViewHolder)convertView.getTag();
		}
		if (this.playlist != null && holder != null) {
			final AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				if (holder.title != null) {
					holder.title.setText(item.getTitle());
				}
				if (holder.description != null) {
					String duration = "";
					String subtitle = "";
					if (item.getDuration() > 0) {
						duration = TimeFormat.formatDuration(item.getDuration());
					}
					if (item.getDescription() != null) {
						if (this.stripHtml) {
							subtitle = Html.fromHtml(item.getDescription()).toString();
						} else {
							subtitle = item.getDescription();
						}
					}
					// The capacity covers both parts plus the three-character separator.
					final StringBuilder desc = new StringBuilder(duration.length() + subtitle.length() + 3);
					desc.append(duration);
					// Example: a formatted duration D and a description S give "D - S". Without a
					// positive duration only S remains, and with an empty description only D
					// remains.
					if (subtitle.length() > 0) {
						if (duration.length() > 0) {
							desc.append(" - ");
						}
						desc.append(subtitle);
					}
					holder.description.setText(desc);
				}
				if (holder.playMarker != null) {
					// The current track shows a current-track, paused or playing icon depending on
					// player state; any state other than Stopped or Paused gets the playing icon.
					// INVISIBLE keeps the marker's space, so the row text does not shift.
					if (this.playlist.isCurrentIndex(position)) {
						if (this.playlist.getPlayerState() == PlayerState.Stopped) {
							holder.playMarker.setImageResource(R.drawable.indicator_current_track);
						} else if (this.playlist.getPlayerState() == PlayerState.Paused) {
							holder.playMarker.setImageResource(R.drawable.indicator_paused);
						} else {
							holder.playMarker.setImageResource(R.drawable.indicator_playing);
						}
						holder.playMarker.setVisibility(View.VISIBLE);
					} else {
						holder.playMarker.setVisibility(View.INVISIBLE);
					}
				}
				if (holder.date != null) {
					// The raw date is set first; below it is replaced by a relative span when
					// DateParser can read it.
					holder.date.setText(item.getDate());
				}
				if (item.getDate() != null && item.getDate().length() > 0) {
					final Date date = DateParser.parse(item.getDate());
					final Date currentDate = new Date();
					if (date != null) {
						// Measured against now at minute resolution and abbreviated, so an item
						// published two hours earlier shows a short two-hours-ago span.
						final CharSequence pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
						holder.date.setText(pubDate.toString());
					} else {
						holder.date.setText(item.getDate());
					}
				}
				if (holder.status != null && this.statusProvider != null) {
					final CacheItemSource itemStatus = this.statusProvider.getState(item.getUri());
					// PAUSED and STOPPED both show the saved position when it is positive.
					// Otherwise PAUSED falls back to its state label and STOPPED shows nothing.
					if (itemStatus == CacheItemSource.PAUSED) {
						final Context ctx = holder.status.getContext();
						final int savedPosition = this.statusProvider.getInt(item.getUri());
						if (savedPosition > 0) {
							final int duration = item.getDuration();
							if (duration > 0) {
								// Only the percent receives the position divided by 1000;
								// formatTime gets the whole value. Integer division drops the
								// remainder, so 90500 becomes 90.
								holder.status.setText(ctx.getString(R.string.paused_at_with_percent, TimeFormat.formatTime(savedPosition), TimeFormat.formatPercent(savedPosition / 1000, duration)));
							} else {
								holder.status.setText(ctx.getString(R.string.paused_at, TimeFormat.formatTime(savedPosition)));
							}
						} else {
							holder.status.setText(itemStatus.getLabel(ctx));
						}
					} else if (itemStatus == CacheItemSource.STOPPED) {
						final Context ctx = holder.status.getContext();
						final int savedPosition = this.statusProvider.getInt(item.getUri());
						if (savedPosition > 0) {
							final int duration = item.getDuration();
							if (duration > 0) {
								holder.status.setText(ctx.getString(R.string.paused_at_with_percent, TimeFormat.formatTime(savedPosition), TimeFormat.formatPercent(savedPosition / 1000, duration)));
							} else {
								holder.status.setText(ctx.getString(R.string.paused_at, TimeFormat.formatTime(savedPosition)));
							}
						} else {
							holder.status.setText("");
						}
					} else if (itemStatus == CacheItemSource.READY || itemStatus == CacheItemSource.ERROR || itemStatus == CacheItemSource.CANCELLED) {
						holder.status.setText("");
					} else {
						holder.status.setText(itemStatus.getLabel(holder.status.getContext()));
					}
				} else if (holder.status != null) {
					holder.status.setText("");
				}
			} else {
				// A null item is reported in the title with its position and the description is
				// cleared; the marker, date and status keep what the recycled row held.
				if (holder.title != null) {
					holder.title.setText("Error: item " + position + " is null");
				}
				if (holder.description != null) {
					holder.description.setText("");
				}
			}
		}
		return convertView;
	}
	@Override
	public final int getViewTypeCount() {
		return 1;
	}
	@Override
	public final boolean hasStableIds() {
		return false;
	}
}
