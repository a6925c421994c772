package com.mivorio.dev94794.app96303;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binds rows of an entries cursor to list item views. newView inflates the layout and keeps its
 * child views in an EntryViewHolder set as the view's tag; bindView fills title, summary, relative
 * date and thumbnail from the cursor. Thumbnails are first looked up in a static soft-reference
 * cache keyed by the entry's content URI. On a miss, a ThumbnailLoader is started and stored as
 * the ImageView's tag, and it fills both the cache and the view when done. onContentChanged saves
 * the entry id shown at the top before the cursor refreshes and scrolls back to that entry
 * afterwards.
 */
public final class EntryListAdapter extends CursorAdapter {
	protected final LayoutInflater inflater;
	protected int layoutResId;
	protected Context context;
	
	protected int idColumn;
	protected int titleColumn;
	protected int summaryColumn;
	protected int linkColumn;
	protected int contentColumn;
	protected int pubDateColumn;
	protected int thumbColumn;
	protected int mediaLinkColumn;
	/**
	 * Transparent drawable returned by PlaceholderImageGetter for images inside HTML titles.
	 */
	protected static ColorDrawable placeholderDrawable = new ColorDrawable(0); 
	/**
	 * Static, so every adapter shares it. Soft references let the VM reclaim bitmaps under memory
	 * pressure, and bindView removes keys whose reference was cleared. 15 is just the initial
	 * capacity.
	 */
	protected static final ConcurrentHashMap<String, SoftReference<Bitmap>> imageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(15);
	static Html.ImageGetter imageGetter = new PlaceholderImageGetter();
	protected int titleViewId;
	protected int descriptionViewId;	
	protected int dateViewId;
	protected int thumbnailViewId;
	/**
	 * When true, onContentChanged subtracts one from the first visible position to account for a
	 * list header row; both constructors set it false.
	 */
	protected boolean hasHeaderOffset;
	protected ListView listView;
	/**
	 * When true, bindView checks media_link before thumb to decide whether the entry has a
	 * thumbnail.
	 */
	protected boolean useMediaLink = false;
	protected boolean showThumbnails = false;
	/**
	 * With either size left at zero, newView keeps the layout's own thumbnail size.
	 */
	protected int thumbWidth = 0;
	protected int thumbHeight = 0;
	protected int thumbGravity = Gravity.CENTER;
	
	/**
	 * Text-only variant: showThumbnails stays false, so no thumbnail view is looked up.
	 * getColumnIndexOrThrow throws if the cursor lacks any of these columns, so the query must
	 * include them all.
	 */
	public EntryListAdapter(Context context, Cursor c, ListView listView, int layout) {
		super(context, c, true);
		this.context = context;
		inflater = LayoutInflater.from(context);
		layoutResId = layout;
		idColumn = c.getColumnIndexOrThrow(EntriesTable._ID);
		titleColumn = c.getColumnIndexOrThrow("title");
		summaryColumn = c.getColumnIndexOrThrow("summary");
		linkColumn = c.getColumnIndexOrThrow("link");
		contentColumn = c.getColumnIndexOrThrow("content");
		pubDateColumn = c.getColumnIndexOrThrow("pubdate");
		thumbColumn = c.getColumnIndexOrThrow("thumb");
		mediaLinkColumn = c.getColumnIndexOrThrow("media_link");
		this.titleViewId = R.id.entry_title;
		this.descriptionViewId = R.id.entry_description;
		this.dateViewId = R.id.entry_date;
		this.listView = listView;
		this.hasHeaderOffset = false;
	}
	
	/**
	 * Only the presence of the byte argument matters; its value is not read. This overload turns
	 * thumbnails on and binds them to R.id.thumbnail.
	 */
	public EntryListAdapter(Context context, Cursor c, ListView listView, int layout, byte thumb) {
		super(context, c, true);
		this.context = context;
		inflater = LayoutInflater.from(context);
		layoutResId = layout;
		idColumn = c.getColumnIndexOrThrow(EntriesTable._ID);
		titleColumn = c.getColumnIndexOrThrow("title");
		summaryColumn = c.getColumnIndexOrThrow("summary");
		linkColumn = c.getColumnIndexOrThrow("link");
		contentColumn = c.getColumnIndexOrThrow("content");
		pubDateColumn = c.getColumnIndexOrThrow("pubdate");
		thumbColumn = c.getColumnIndexOrThrow("thumb");
		mediaLinkColumn = c.getColumnIndexOrThrow("media_link");
		this.titleViewId = R.id.entry_title;
		this.descriptionViewId = R.id.entry_description;
		this.dateViewId = R.id.entry_date;
		this.thumbnailViewId = R.id.thumbnail;
		this.showThumbnails = true;	
		this.listView = listView;
		this.hasHeaderOffset = false;
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor)
	{
		String methodName;
		methodName = "bindView" + cursor.getPosition();
		if(view != null && cursor != null) {
			EntryViewHolder holder = (EntryViewHolder)view.getTag(); 
			methodName = "bindView" + cursor.getPosition();
			if(holder != null) {
				// The id is kept on the holder so that onContentChanged can tell which entry sits
				// at the top of the list.
				holder.entryId = cursor.getInt(idColumn);
				if(showThumbnails && holder.thumbView != null) {
					ImageView thumbnail = holder.thumbView;
					if (thumbnail != null && cursor != null) {
						// Clearing the tag detaches any ThumbnailLoader started for the row this
						// recycled view showed before, so its late result can't replace this row's
						// image.
						thumbnail.setTag(null);
						try {
							Uri uri = ContentUris.withAppendedId(EntriesTable.CONTENT_URI, cursor.getInt(idColumn));
							if (uri != null) {
								String key = uri.toString();
								SoftReference<Bitmap> imageRef;
								Bitmap real = null;
								imageRef = imageCache.get(key);
								if (imageRef != null) {
									real = imageRef.get();
									// A cleared soft reference is removed so the map doesn't keep
									// dead keys.
									if(real == null) {
										imageCache.remove(key);
									}
								}
								if (real != null) {
									thumbnail.setImageBitmap(real);
									thumbnail.setTag(null);
								}
								else {
									String thumb;
									// An empty or null media_link falls back to the thumb column.
									if(useMediaLink) {
										thumb = cursor.getString(mediaLinkColumn);
										if(thumb == null || thumb.equals("")) {
											thumb = cursor.getString(thumbColumn);
										}
									}
									else {
										thumb = cursor.getString(thumbColumn);
									}
									// A non-empty thumb value only signals that a thumbnail
									// exists; the loader reads the stored image through the entry
									// URI. The view is blanked while the load runs.
									if (thumb != null && !thumb.equals("")) {
										thumbnail.setImageBitmap(null);
										ThumbnailLoader task = new ThumbnailLoader(this, thumbnail);
										thumbnail.setTag(task);
										task.execute(uri);
									} else {
										thumbnail.setImageResource(R.drawable.rss_feed_default);
									}
								}
							}
						} catch (Exception e) {
						}
					}
				}
				if(holder.titleView != null) {
					String title = cursor.getString(titleColumn);
					if(title != null) {
						// Titles may contain HTML; every image in them is drawn with the
						// placeholder drawable, and no tag handler is passed.
						holder.titleView.setText(Html.fromHtml(title, imageGetter, null));
					}
					else {
						holder.titleView.setText("");
					}
				}
				if(holder.summaryView != null) {
					String summary = cursor.getString(summaryColumn);
					if(summary != null) {
						// A summary that repeats the title or is empty is hidden.
						if(summary.equals(cursor.getString(titleColumn)) || summary.equals("")) {
							holder.summaryView.setVisibility(View.GONE);
						}
						else {
							// Visibility is restored because a recycled view may have been hidden
							// by an earlier row.
							holder.summaryView.setText(summary.replaceAll("^\\s+", ""));
							if(holder.summaryView.getVisibility() != View.VISIBLE) {
								holder.summaryView.setVisibility(View.VISIBLE);
							}
						}
					}
					else {
						holder.summaryView.setVisibility(View.GONE);
					}
				}
				if (holder.dateView != null) {
					String sPubDate = cursor.getString(pubDateColumn);
					if(sPubDate != null && !sPubDate.equals("")) {
						Date dPubDate = DateParser.parse(sPubDate);
						Date now = new Date();
						// A null parse result leaves the date text blank.
						if(dPubDate != null) {
							String dateString = null;
							if(this.context != null) {
								// age is in milliseconds. Ages under 1 minute show
								// seconds, under 1 hour minutes, under 1 day hours, and under 3
								// days (259200000) days plus time of day. For example, 90000 gives
								// 1 minute. Future dates and anything 3 days or older fall through
								// to the absolute date.
								long age = now.getTime() - dPubDate.getTime();
								if(age >= 0) {
									if(age < DateUtils.MINUTE_IN_MILLIS) {
										long secAgo = age/DateUtils.SECOND_IN_MILLIS;
										// getQuantityString gets the count twice: once to pick the
										// plural form and once as the format argument.
										dateString  = this.context.getResources().getQuantityString(R.plurals.seconds_ago, (int)secAgo, secAgo);
									}
									else if(age < DateUtils.HOUR_IN_MILLIS) {
										long minAgo = age/DateUtils.MINUTE_IN_MILLIS;
										if(minAgo >= 0) {
											dateString = this.context.getResources().getQuantityString(R.plurals.minutes_ago, (int)minAgo, minAgo);
										}
									}
									else if(age < DateUtils.DAY_IN_MILLIS) {
										long hourAgo = age/DateUtils.HOUR_IN_MILLIS;
										if(hourAgo >= 0) {
											dateString = this.context.getResources().getQuantityString(R.plurals.hours_ago, (int)hourAgo, hourAgo);
										}
									}
									else if(age < 259200000) {
										long dayAgo = age/DateUtils.DAY_IN_MILLIS;
										if(dayAgo >= 0) {
											dateString = this.context.getResources().getQuantityString(R.plurals.days_ago, (int)dayAgo, dayAgo);
											// Example: an age of 30 hours (108000000 ms) gives 1
											// day, followed by the short time of publication.
											dateString += " - " + java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(dPubDate);
										}									
									}
								}
							}
							// Also reached when context is null; the text is the medium date, then
							// " - ", then the short time.
							if(dateString == null) {
								dateString = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(dPubDate); 
								dateString += " - " + java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(dPubDate);
							}
							holder.dateView.setText(dateString);
						}
						else {
							holder.dateView.setText("");
						}
					}
					else {
						holder.dateView.setText("");
					}
				}				
			}				
		}
	}
	
	/**
	 * Inflates without attaching the view to parent, then stores the holder as the tag that
	 * bindView and onContentChanged read.
	 */
	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		View view = inflater.inflate(layoutResId, parent, false);
		if(view != null) {
			EntryViewHolder holder = new EntryViewHolder();
			holder.titleView = (TextView) view.findViewById(titleViewId);
			holder.summaryView = (TextView) view.findViewById(descriptionViewId);
			holder.dateView = (TextView) view.findViewById(dateViewId);
			if(showThumbnails) {
				holder.thumbView = (ImageView) view.findViewById(thumbnailViewId);
			}
			else {
				holder.thumbView = null;
			}
			// The thumbnail and its selector overlay get the same fixed size, centred, so the
			// overlay matches the image.
			if(thumbWidth != 0 && thumbHeight != 0 && holder.thumbView != null) {
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(thumbWidth, thumbHeight, Gravity.CENTER);
				holder.thumbView.setLayoutParams(params);
				ImageView selector = (ImageView) view.findViewById(R.id.thumbnail_selector);
				if(selector != null) {
					params = new FrameLayout.LayoutParams(thumbWidth, thumbHeight, Gravity.CENTER);
					selector.setLayoutParams(params);
				}			
			}
			view.setTag(holder);
		}
		return view;
	}
	
	// Keeps the entry shown at the top of the list in place when the data changes.
	@Override 
	protected final void onContentChanged ()
	{
		// selectedId -1 means there is nothing to restore; selStart is the top row's cursor
		// position after the header is removed.
		int selectedId = -1;
		int selStart = 0;
		if(listView != null) {
			int firstPos = listView.getFirstVisiblePosition();
			if (hasHeaderOffset) firstPos--;
			if(firstPos >= 0) {
				View child = listView.getChildAt(0);
				if(child != null) {
					EntryViewHolder holder = (EntryViewHolder)child.getTag();
					if(holder != null) {
						selectedId = holder.entryId;
					}
				}
				selStart = firstPos;
			}
		}
		// With auto-requery enabled in the constructors, super requeries the cursor, so the saved
		// entry may move to a new position.
		super.onContentChanged();
		if(selectedId != -1 && listView != null) {
			Cursor c = this.getCursor();
			if(c != null && !c.isClosed()) {
				boolean moved = c.moveToFirst();
				if(moved) {
					int idx = 0;
					// Walks the refreshed cursor; idx counts rows until the saved id is found.
					do {
						if(c.getInt(idColumn) == selectedId) {
							// Example: the entry was at 5 and is now at 8 after three new rows. If
							// the first visible position is still 5, idx becomes 8 - 5 + 5 = 8,
							// and the row keeps its pixel offset from the top.
							if(idx != selStart) {
								idx = idx - selStart;
								idx += listView.getFirstVisiblePosition();
								View child = listView.getChildAt(0);
								int top = 0; 
								if(child != null) {
									top = child.getTop(); 
								}
								listView.setSelectionFromTop(idx, top);
							}
							break;
						}
						idx++;
					} while(c.moveToNext());
				}
			}
		}
	}
}
