/*
 * Loads an entry's stored thumbnail on a background thread. doInBackground opens the entry URI
 * through the adapter's context and decodes it. onPostExecute caches the bitmap in the adapter's
 * shared cache and shows it only if the ImageView's tag still points to this task. The view is
 * held through a WeakReference, so a pending load doesn't keep the view alive.
 */
package com.mivorio.dev94794.app96303;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

final class ThumbnailLoader extends AsyncTask<Uri, Long, Bitmap> {
	private final WeakReference<ImageView> imageViewRef;
	private Uri uri;
	final EntryListAdapter owner;
	
	public ThumbnailLoader(EntryListAdapter adapter, ImageView imageView) {
		super();
		owner = adapter;
		imageViewRef = new WeakReference<ImageView>(imageView);
	}
		
	/**
	 * uri is saved for onPostExecute's cache key. Any failure returns null, which onPostExecute
	 * turns into the default icon.
	 */
	private Bitmap loadBitmap(Uri... params) {
		uri = params[0];
		InputStream is;
		Bitmap bitmap = null;
		try {
			is = owner.context.getContentResolver().openInputStream(uri);
			BufferedInputStream buffer = new BufferedInputStream(is, 4096);
			bitmap = BitmapFactory.decodeStream(buffer);		
			buffer.close();
			is.close();
		} catch (Exception e) {
		}
		return bitmap;
	}

	@Override
	protected final Bitmap doInBackground(final Uri... params) {
		return loadBitmap(params);
	}

	@Override
	protected final void onPostExecute(final Bitmap bitmap) {
		if (bitmap != null) {
			// The cache is filled even if the view has been reused since, so the next bind of this
			// entry finds the bitmap.
			EntryListAdapter.imageCache.put(uri.toString(), new SoftReference<Bitmap>(bitmap));
		}
		if (imageViewRef != null) {
			ImageView thumbnail = imageViewRef.get();
			if (thumbnail != null) {
				final ThumbnailLoader awaitingTask = (ThumbnailLoader) thumbnail
						.getTag();
				// bindView clears or replaces the tag when the view is rebound, so a mismatch
				// means this result is stale and is dropped.
				if (this == awaitingTask) {
					if (bitmap != null) {
						thumbnail.setImageBitmap(bitmap);
					} else {
						thumbnail.setImageResource(R.drawable.rss_feed_default);
					}
					thumbnail.setTag(null);
				}
			}
		}
	}
}
