package com.mivorio.dev94794.app96303;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Stores one parsed entry. When called with isStart true, it resets the shared EntryData.
 * Otherwise, if the entry is valid, it fills empty description and content from encoded text and a
 * missing date from updated, then picks a thumbnail URL. It then builds a plain-text summary,
 * inserts the row through the content resolver, and writes a downscaled JPEG to the new row's URI.
 */
final class EntryStoreHandler extends com.a.a.a.a
{
	EntryStoreHandler(EntryFieldsParser parser, com.a.a.a.c type, String path, String... attributes)
	{
		super(type, path, attributes);
		outer = parser;
	}
	
	final EntryFieldsParser outer;

	@Override
	public final void a(boolean isStart, Object data)
	{
		EntryData out = (EntryData)data;
		if(isStart) {
			out.reset();
		}
		else if(out.valid) {
			ContentValues newEntry = new ContentValues();
			Bitmap thumbnail = null;
			// encoded text replaces description and content only when they are null or empty.
			if((out.description == null || out.description.equals("")) &&
				out.encoded != null && !out.encoded.equals("")) {
				out.description = out.encoded;
			}
			if((out.content == null || out.content.equals("")) &&
				out.encoded != null && !out.encoded.equals("")) {
				out.content = out.encoded;
			}
			// A pubDate equal to defaultDate counts as missing; updated takes its place, and
			// has_date records whether any date remains.
			if(out.pubDate.equals(out.defaultDate)) {
				if(out.updated == null || out.updated.equals("")) {
					out.hasDate = false;
				}
				else {
					out.pubDate = out.updated;
					out.hasDate = true;
				}
			}
			else {
				out.hasDate = true;
			}
			
			if(out.loadThumbnails && (out.thumb == null || out.thumb.equals(""))) {
				out.thumb = out.mediaLink;
			}
			// Fallback order: thumb, then mediaLink, then extractThumbnail on description, content
			// and encoded in turn, then fallbackThumb. The && chain stops at the first
			// extractThumbnail that returns true.
			if(out.loadThumbnails && (out.thumb == null || out.thumb.equals("")) &&
				!out.extractThumbnail(out.description) && !out.extractThumbnail(out.content) && !out.extractThumbnail(out.encoded)) {
				out.thumb = out.fallbackThumb;
			}
			
			newEntry.put("title", out.title);
			newEntry.put("link", out.link);
			newEntry.put("media_link", out.mediaLink);
			newEntry.put("description", out.description);
			newEntry.put("content", out.content);
			newEntry.put("channel_id", Long.valueOf(out.channelId));
			newEntry.put("pubdate", out.pubDate);
			newEntry.put("updated", out.updated);
			newEntry.put("thumb", out.thumb);
			// The summary is the body text of description, or of content when description is
			// empty, with markup removed and cut to at most 300 characters.
			String summary = out.description;
			if(summary == null || summary.equals("")) {
				summary = out.content;
			}
			Document doc = Jsoup.parse(summary);
			if(doc == null) {
				doc = Jsoup.parseBodyFragment(summary);
			}
			if(doc != null) {
				Element content = doc.body();
				summary = content.text();
			}
			if(summary.length() > 300) {
				summary = summary.substring(0, 300);
			}
			newEntry.put("summary", summary);
			newEntry.put("has_date", out.hasDate);
			
			if(out.loadThumbnails && out.thumb != null && !out.thumb.equals("")) {
				try {
					URL thumb_url = new URL(out.thumb);
					InputStream thumb = (InputStream) thumb_url.getContent();
					BufferedInputStream thumbb =  new BufferedInputStream(thumb, 4096);
					// first try to get its bounds, so that we can calculate sample size
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					// The bounds-only pass consumes the stream, so the URL is fetched again below
					// for the real decode.
					BitmapFactory.decodeStream(new StreamWrapper(thumbb), null, opts);
					// An outWidth or outHeight of -1 means the bounds could not be read; opts
					// becomes null, so the second decode uses default options.
					if(opts.outWidth == -1 ||
						opts.outHeight == -1) {
						opts = null;
					}
					else {
						// Scales by whichever side is farther from 100 px. Example: 500x400 picks
						// width (400 vs 300); 500*400 exceeds 40000; 500/100 = 5, log2 5 = 2.32,
						// floor 2, so inSampleSize is 4, giving 125x100.
						Boolean scaleByHeight = Math.abs(opts.outHeight - 100) >= Math.abs(opts.outWidth - 100);
						// scale down by a power of two
						if(opts.outHeight*opts.outWidth > 40000) {
							opts.inSampleSize = (int) Math.pow(2d, Math.floor(Math.log(scaleByHeight == true ? opts.outHeight/100 : opts.outWidth/100)/Math.log(2d)));
						}
						opts.inJustDecodeBounds = false;
					}
					thumbb.close();
					if(thumb != null) {
						thumb.close();
					}
					thumb_url = new URL(out.thumb);
					thumb = (InputStream) thumb_url.getContent();
					thumbb =  new BufferedInputStream(thumb, 4096);
					thumbnail = BitmapFactory.decodeStream(new StreamWrapper(thumbb), null, opts);
					// An empty thumb makes bindView show the default icon for this entry.
					if(thumbnail == null) {
						newEntry.put("thumb", "");
					}
					thumbb.close();
					if(thumb != null) {
						thumb.close();
					}						
				}
				catch (Exception e) {
					newEntry.put("thumb", "");
				}
			}
			// Finally, save the entry.
			Uri entryUri = out.contentResolver.insert(EntriesTable.CONTENT_URI, newEntry);
			
			// The bitmap is written as JPEG at quality 50 through the stream for the newly
			// inserted row; ThumbnailLoader later reads it back through the same entry URI.
			if(thumbnail != null) {
				OutputStream thumbOut;
				try {
					thumbOut = out.contentResolver.openOutputStream(entryUri, "w");
					thumbnail.compress(Bitmap.CompressFormat.JPEG, 50, thumbOut);
					thumbOut.flush();
					thumbOut.close();
				}
				catch (Exception e) {
				}
			}
		}
	}
}
