/*
 * Checks the feed classes end to end under Robolectric. FeedElementParser, driven by the Rss field
 * map, turns an RSS string into rows through EntryData and the entries content provider. The
 * provider also keeps a file per entry, EntityUnescapeReader decodes entities, and
 * EntryListAdapter shows rows with relative dates. Each test starts with AppHost.prepare and a
 * freshly written 20x10 PNG, which the first feed item points to so the parser finds a readable
 * thumbnail. Cursor columns are read by position in the projection passed to query, so a
 * projection and its index arguments must change together.
 */
package com.mivorio.dev94794.app96303;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The feed classes for their caller: parse an RSS feed, store its entries, decode entities, list them. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest
{
	/** The RSS format as a caller describes it. */
	static final class Rss implements ParsedItem
	{
		/**
		 * Maps each stored column to the element path that fills it, relative to the channel root
		 * given to the parser; ITEM names the repeating element that starts an entry.
		 */
		public Map<String, String> getFields()
		{
			Map<String, String> f = new HashMap<String, String>();
			f.put("title", "item/title");
			f.put("link", "item/link");
			f.put("description", "item/description");
			// Both pubDate and updated are mapped: the second test shows that an item without
			// pubDate takes its date from updated.
			f.put("pubdate", "item/pubDate");
			// The content: prefix only resolves because feed() declares that namespace on the rss
			// element.
			f.put("encoded", "item/content:encoded");
			f.put("updated", "item/updated");
			f.put("ITEM", "item");
			return f;
		}

		/**
		 * All handler hooks are left empty, yet the first test still gets a thumbnail from the
		 * description's img tag, so that lookup does not depend on these handlers.
		 */
		public void addHandlers(ArrayList<com.a.a.a.a> handlers) {}
		public void addMediaThumbnailHandlers(ArrayList<com.a.a.a.a> handlers) {}
		public void addThumbnailHandlers(ArrayList<com.a.a.a.a> handlers, boolean media, boolean ignoreTypes) {}
	}

	ContentResolver resolver;
	/**
	 * Rewritten before every test; feed() embeds its file URI, and its width of 20 is what the
	 * list test waits for.
	 */
	File image;

	@Before
	public void setUp() throws Exception
	{
		AppHost.prepare();
		resolver = AppHost.app().getContentResolver();
		image = new File(AppHost.app().getCacheDir(), "thumb");
		// A real PNG is needed so that the stored thumbnail copy has a nonzero length and decodes
		// to a bitmap.
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(20, 10, java.awt.image.BufferedImage.TYPE_INT_RGB);
		javax.imageio.ImageIO.write(img, "png", image);
	}

	/**
	 * The first item carries entities in its title, an escaped img tag plus CDATA markup in its
	 * description, and the given date. The second has no date and only content:encoded, so its
	 * summary comes from that content and its date from the time of parsing.
	 */
	String feed(String date)
	{
		return "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel><title>C</title>"
			+ "<item><title>Wait&hellip; then &amp; go</title><link>http://localhost:8121/a</link>"
			+ "<description>First &lt;img src=\"" + image.toURI() + "\"&gt; <![CDATA[<b>bold</b>]]></description>"
			+ "<pubDate>" + date + "</pubDate></item>"
			+ "<item><title>No date</title><content:encoded><![CDATA[<p>Second</p>]]></content:encoded></item>"
			+ "</channel></rss>";
	}

	void parse(Reader in) throws Exception
	{
		// Every stored entry gets channel_id 7 from the EntryData given here; /rss/channel is the
		// root that getFields' paths are read from.
		new FeedElementParser(new Rss(), "/rss/channel", false, false, false).parse(in, new EntryData(resolver, 7, true));
	}

	@Test
	public void parsingAFeedStoresEachItem() throws Exception
	{
		// The stored pubdate is compared with this exact string, so the item's date text is kept
		// as written, not reformatted.
		String fiveMinutesAgo = DateFormatCache.getDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", false).format(new Date(System.currentTimeMillis() - 300000));
		parse(new StringReader(feed(fiveMinutesAgo)));
		Cursor c = resolver.query(EntriesTable.CONTENT_URI, new String[] { "title", "summary", "pubdate", "content", "channel_id", "thumb", "_data" }, null, null, "_id");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		// &hellip; becomes U+2026 and &amp; becomes a plain ampersand in the stored title.
		assertEquals("Wait\u2026 then & go", c.getString(0));
		// The summary has its markup stripped: the decoded img tag disappears and the CDATA's <b>
		// leaves only its text.
		assertEquals("First bold", c.getString(1));
		assertEquals(fiveMinutesAgo, c.getString(2));
		assertEquals(7, c.getLong(4));
		// thumb keeps the source URI, while _data names a local copy whose length must be nonzero.
		assertEquals(image.toURI().toString(), c.getString(5));
		assertTrue(new File(c.getString(6)).length() > 0);
		c.moveToNext();
		// The second item's summary is its content:encoded with tags removed, and the content
		// column keeps the raw HTML.
		assertEquals("Second", c.getString(1));
		assertEquals("<p>Second</p>", c.getString(3));
		// Without pubDate or updated, the stored date falls within the last minute, which means it
		// was taken when parsing ran.
		assertTrue(DateParser.parse(c.getString(2)).getTime() > System.currentTimeMillis() - 60000);
		c.close();
	}

	@Test
	public void anItemFallsBackToUpdatedAndStoresNoUnreadableThumbnail() throws Exception
	{
		// 400 x characters, then an img tag whose file cannot be read.
		String rss = "<rss><channel><item><title>U</title><updated>2014-06-02T10:00:00Z</updated><description>"
			+ new String(new char[400]).replace('\0', 'x') + " &lt;img src=\"file:///nowhere.png\"&gt;</description></item></channel></rss>";
		parse(new StringReader(rss));
		Cursor c = resolver.query(EntriesTable.CONTENT_URI, new String[] { "pubdate", "summary", "thumb", "_data" }, null, null, null);
		c.moveToFirst();
		assertEquals("2014-06-02T10:00:00Z", c.getString(0));
		// The 400-plus characters of description are cut to a 300-character summary.
		assertEquals(300, c.getString(1).length());
		// An unreadable image yields an empty thumb and no _data file.
		assertEquals("", c.getString(2));
		assertTrue(!new File(c.getString(3)).exists());
		c.close();
	}

	@Test
	public void theProviderStoresEntriesAndTheirThumbnailFiles() throws Exception
	{
		ContentValues v = new ContentValues();
		v.put("title", "T");
		v.put("has_date", true);
		// The supplied _data is not kept: the assertion at the end of this test shows the provider
		// sets its own path in cacheDir.
		v.put("_data", "/etc/passwd");
		Uri entry = resolver.insert(EntriesTable.CONTENT_URI, v);
		// The store starts empty, so the first insert gets id 1.
		assertEquals(EntriesTable.CONTENT_URI + "/1", entry.toString());
		// Writing through the entry URI fills the file named by its _data, which the 3-byte
		// read-back confirms.
		OutputStream out = resolver.openOutputStream(entry, "w");
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		InputStream in = resolver.openInputStream(entry);
		assertEquals(3, in.available());
		in.close();
		Cursor c = resolver.query(EntriesTable.LIST_CONTENT_URI, null, null, null, null);
		// The list URI returns its fixed set of 9 columns even when the projection is null.
		assertEquals(9, c.getColumnCount());
		assertEquals(1, c.getCount());
		c.close();
		c = resolver.query(entry, new String[] { "_data" }, null, null, null);
		c.moveToFirst();
		File data = new File(c.getString(0));
		c.close();
		assertEquals(new File(FeedDatabaseHelper.cacheDir(), "entry_1.jpg"), data);
		// Deleting the row also deletes its file.
		assertEquals(1, resolver.delete(entry, null, null));
		assertTrue(!data.exists());
	}

	@Test
	public void openingTheStoreKeepsTheNewest100OfAChannelOver200() throws Exception
	{
		ContentValues v = new ContentValues();
		v.put("title", "C");
		resolver.insert(ChannelsTable.CONTENT_URI, v);
		for (int i = 0; i < 201; i++)
		{
			v = new ContentValues();
			v.put("channel_id", 1);
			// With the zero-padded suffixes 000 to 200, these strings sort in insert order, so
			// "newest" means the highest suffix.
			v.put("pubdate", String.format("2014-01-01T00:%03d", i));
			Uri entry = resolver.insert(EntriesTable.CONTENT_URI, v);
			// Opening each entry's output stream creates its file, so 201 files exist before
			// trimming.
			resolver.openOutputStream(entry, "w").close();
		}
		// Constructing and closing a helper is the only step between the inserts and the checks,
		// so it is what prunes rows and files. 201 entries over the limit of 200 keep the newest
		// 100, suffixes 101 to 200, which gives the expected minimum.
		new FeedDatabaseHelper(AppHost.app()).close();
		Cursor c = resolver.query(EntriesTable.CONTENT_URI, new String[] { "MIN(pubdate)", "COUNT(*)" }, null, null, null);
		c.moveToFirst();
		assertEquals("2014-01-01T00:101", c.getString(0));
		assertEquals(100, c.getInt(1));
		c.close();
		assertEquals(100, FeedDatabaseHelper.cacheDir().list().length);
	}

	@Test(expected = IllegalArgumentException.class)
	public void anUnknownUriIsRefused()
	{
		// A path segment that is not a numeric id matches no URI the provider knows.
		resolver.query(Uri.withAppendedPath(EntriesTable.CONTENT_URI, "x"), null, null, null, null);
	}

	@Test
	public void theReaderDecodesHtmlEntitiesOnly() throws Exception
	{
		// Only HTML named entities are decoded: &hellip;, &nbsp; and even &copy without a
		// semicolon. &amp;, the numeric &#38;, the unknown &nope; and a lone & pass through as
		// written.
		assertEquals("a\u2026b &amp; &#38; &nope; &\u00a0x \u00a9", read("a&hellip;b &amp; &#38; &nope; &&nbsp;x &copy"));
	}

	String read(String text) throws Exception
	{
		Reader r = new EntityUnescapeReader(new StringReader(text));
		StringBuilder s = new StringBuilder();
		// A 5-character buffer splits entities across read calls (&hellip; alone is 8 characters),
		// so the reader must carry partial entities between reads.
		char[] buf = new char[5];
		for (int n; (n = r.read(buf, 0, buf.length)) != -1;)
			s.append(buf, 0, n);
		return s.toString();
	}

	@Test
	public void theListShowsEachEntryWithItsRelativeDate() throws Exception
	{
		String twoHoursAgo = DateFormatCache.getDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", false).format(new Date(System.currentTimeMillis() - 7200000));
		parse(new StringReader(feed(twoHoursAgo)));
		EntryListAdapter.imageCache.clear(); // static: an earlier test's bitmap would skip the loader
		Cursor c = resolver.query(EntriesTable.LIST_CONTENT_URI, null, null, null, "_id");
		final ListView list = new ListView(AppHost.app());
		final EntryListAdapter adapter = new EntryListAdapter(AppHost.app(), c, list, R.layout.entry_list_row, (byte) 0);
		list.setAdapter(adapter);
		final ImageView thumb = (ImageView) adapter.getView(0, null, list).findViewById(R.id.thumbnail);
		// AppHost.texts joins a row's visible texts with " | ": title, summary, then an age
		// computed from the feed date two hours back.
		assertEquals("Wait\u2026 then & go | First bold | 2 hours ago", AppHost.texts(adapter.getView(0, null, list)));
		// The undated second row was stamped at parse time, so it reads in seconds.
		assertTrue(AppHost.texts(adapter.getView(1, null, list)).matches("No date \\| Second \\| \\d+ seconds? ago"));
		// The thumbnail arrives asynchronously, so it is polled instead of checked once.
		AppHost.waitFor("the thumbnail", new Callable<Boolean>() {
			public Boolean call()
			{
				// The row starts with an empty BitmapDrawable (setImageBitmap(null)): wait for the 20x10 image, not the default.
				return thumb.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumb.getDrawable()).getBitmap() != null
					&& ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 20;
			}
		});
	}

	@Test
	public void theDateShowsTheEntrysAgeUpToThreeDays()
	{
		long now = System.currentTimeMillis();
		java.text.SimpleDateFormat iso = DateFormatCache.getDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", false);
		// twoDays is an extra minute older so it cannot round below two days. fiveDays is past the
		// three-day limit, and future lies ahead of now; both show an absolute date and time.
		Date twoDays = new Date(now - 2 * 86400000L - 60000), fiveDays = new Date(now - 5 * 86400000L), future = new Date(now + 600000);
		// 90 seconds back shows as "1 minute ago", so the age is rounded down. The unparseable
		// "soon" leaves the row with no date at all.
		String[] dates = { iso.format(new Date(now - 90000)), iso.format(twoDays), iso.format(fiveDays), iso.format(future), "soon" };
		android.database.MatrixCursor c = new android.database.MatrixCursor(new String[] { "_id", "title", "summary", "link", "content", "pubdate", "thumb", "media_link" });
		for (int i = 0; i < dates.length; i++)
			c.addRow(new Object[] { i + 1, "T", "T", "", "", dates[i], "", "" });
		ListView list = new ListView(AppHost.app());
		// This constructor takes no trailing byte argument, unlike the one used in the earlier
		// list test.
		EntryListAdapter adapter = new EntryListAdapter(AppHost.app(), c, list, R.layout.entry_list_row);
		java.text.DateFormat time = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
		java.text.DateFormat day = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
		String[] shown = { "T | 1 minute ago", "T | 2 days ago - " + time.format(twoDays), "T | " + day.format(fiveDays) + " - " + time.format(fiveDays),
			"T | " + day.format(future) + " - " + time.format(future), "T" };
		for (int i = 0; i < dates.length; i++)
			assertEquals(shown[i], AppHost.texts(adapter.getView(i, null, list)));
	}
}
