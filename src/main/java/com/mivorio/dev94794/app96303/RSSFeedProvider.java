/*
 * Serves RSS channels and entries from the feed database through content URIs. Each URI is mapped
 * by the matcher to a table, to a row narrowing for entries/<id>, and to the URI whose observers
 * are told of changes. Every non-channel change notifies the entries URI. Caller values are
 * filtered to the table's real columns, except _data, which the provider alone sets on insert.
 * openFile and delete then use that column to reach each entry's thumbnail file. The database
 * helper is created lazily on first access.
 */
package com.mivorio.dev94794.app96303;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

/**
 * The feed store behind content://com.mivorio.dev94794.app96303.provider.RSSFeed: channels,
 * entries, entries/<id>, and entrieslist (the columns an entry list shows). An entry's thumbnail
 * is the file named by its _data column, which insert fills and openFile reads and writes.
 */
public final class RSSFeedProvider extends ContentProvider {
	/**
	 * Match codes; NO_MATCH from the matcher stands for an unknown URI.
	 */
	private static final int CHANNELS = 1, ENTRIES = 2, ENTRY = 3, ENTRIES_LIST = 4;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Channels and entries share one authority, taken from the entries URI.
		String authority = EntriesTable.CONTENT_URI.getAuthority();
		MATCHER.addURI(authority, "channels", CHANNELS);
		MATCHER.addURI(authority, "entries", ENTRIES);
		// "#" matches only a numeric segment, so entries/abc is not a known URI.
		MATCHER.addURI(authority, "entries/#", ENTRY);
		MATCHER.addURI(authority, "entrieslist", ENTRIES_LIST);
	}
	/**
	 * The default projection used only for entrieslist.
	 */
	private static final String[] LIST_COLUMNS = { "_id", "channel_id", "title", "summary", "link", "content", "pubdate",
			"thumb", "media_link" };
	private FeedDatabaseHelper helper;

	@Override
	public boolean onCreate() {
		// The database is not touched here; db() opens it on first use.
		return true;
	}

	/** The helper is made on first use, since its constructor opens the database and trims old entries. */
	private synchronized SQLiteDatabase db() {
		// Synchronized, so two threads cannot each create a helper.
		if (helper == null) helper = new FeedDatabaseHelper(getContext());
		return helper.getWritableDatabase();
	}

	private static String table(Uri uri) {
		int match = MATCHER.match(uri);
		// entries, entries/<id> and entrieslist all map to rssfeed_entry. Anything unknown throws
		// before the database is used.
		if (match == CHANNELS) return "rssfeed_channel";
		if (match == UriMatcher.NO_MATCH) throw new IllegalArgumentException("Unknown URI " + uri);
		return "rssfeed_entry";
	}

	private static Uri changeUri(Uri uri) {
		// Changes through entries/5 or entrieslist notify the entries URI, which is also what
		// query registers for them, so an entry list cursor sees those changes.
		return MATCHER.match(uri) == CHANNELS ? ChannelsTable.CONTENT_URI : EntriesTable.CONTENT_URI;
	}

	/** For entries/<id>, the selection narrowed to that row; its id comes first in the arguments. */
	private static String where(Uri uri, String selection) {
		if (MATCHER.match(uri) != ENTRY) return selection;
		// For entries/42 with selection "read=?" and args ["1"], the result is "_id=? AND
		// (read=?)" with ["42", "1"]. The parentheses keep an OR in the caller's selection from
		// escaping the id check.
		return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
	}

	private static String[] whereArgs(Uri uri, String[] args) {
		if (MATCHER.match(uri) != ENTRY) return args;
		// The id is placed first to match the "_id=?" that where() puts first.
		String[] all = new String[args == null ? 1 : args.length + 1];
		all[0] = uri.getLastPathSegment();
		if (args != null) System.arraycopy(args, 0, all, 1, args.length);
		return all;
	}

	/**
	 * Only the values the table has a column for: EntryStoreHandler also sends has_date, which the
	 * schema lacks. _data is the provider's own and is never taken from a caller.
	 */
	private static ContentValues columnsOf(SQLiteDatabase db, String table, ContentValues values) {
		ContentValues kept = new ContentValues();
		if (values == null) return kept;
		// LIMIT 0 returns no rows but still yields the table's column names.
		Cursor c = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
		List<String> columns = Arrays.asList(c.getColumnNames());
		c.close();
		// Keys are removed from the copy while the caller's values are iterated, so the caller's
		// ContentValues is not modified.
		kept.putAll(values);
		for (String key : values.keySet()) {
			if (!columns.contains(key) || key.equals("_data")) kept.remove(key);
		}
		return kept;
	}

	@Override
	public String getType(Uri uri) {
		// For entries/3 this gives "vnd.android.cursor.item/vnd.mivorio.rssfeed.entry". For
		// channels it gives "vnd.android.cursor.dir/vnd.mivorio.rssfeed.channel".
		String type = "vnd.mivorio.rssfeed." + (MATCHER.match(uri) == CHANNELS ? "channel" : "entry");
		return (MATCHER.match(uri) == ENTRY ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + type;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// On other URIs a null projection is passed on, which returns every column.
		if (projection == null && MATCHER.match(uri) == ENTRIES_LIST) projection = LIST_COLUMNS;
		Cursor c = db().query(table(uri), projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
		// Registered on the change URI, so notifyChange from insert, update and delete reaches
		// this cursor.
		c.setNotificationUri(getContext().getContentResolver(), changeUri(uri));
		return c;
	}

	/** Stores a channel or an entry; an entry gets its thumbnail file name in _data. Returns null if nothing was stored. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = MATCHER.match(uri);
		// entries/<id> and entrieslist cannot be inserted into.
		if (match != CHANNELS && match != ENTRIES) throw new IllegalArgumentException("Cannot insert into " + uri);
		SQLiteDatabase db = db();
		String table = table(uri);
		// SQLiteDatabase.insert returns -1 on failure, so nothing is notified then.
		long id = db.insert(table, null, columnsOf(db, table, values));
		if (id == -1) return null;
		if (match == ENTRIES) {
			ContentValues data = new ContentValues();
			// The row id is known only after the insert, hence this second write. Entry 7, for
			// example, gets entry_7.jpg in the cache directory.
			data.put("_data", new File(FeedDatabaseHelper.cacheDir(), "entry_" + id + ".jpg").getPath());
			db.update(table, data, "_id=?", new String[] { String.valueOf(id) });
		}
		// Observers are notified only after _data is in place.
		getContext().getContentResolver().notifyChange(changeUri(uri), null);
		return ContentUris.withAppendedId(changeUri(uri), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = db();
		String table = table(uri);
		ContentValues kept = columnsOf(db, table, values);
		// Values with no known column skip the database, as SQLiteDatabase.update rejects empty
		// values. Such an update counts as 0 rows and notifies no one.
		int count = kept.size() == 0 ? 0 : db.update(table, kept, where(uri, selection), whereArgs(uri, selectionArgs));
		if (count > 0) getContext().getContentResolver().notifyChange(changeUri(uri), null);
		return count;
	}

	/** Deleting entries also deletes their thumbnail files. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = db();
		String table = table(uri);
		String where = where(uri, selection);
		String[] args = whereArgs(uri, selectionArgs);
		// The file paths are read before the rows are deleted, since they are gone afterwards.
		if (MATCHER.match(uri) != CHANNELS) {
			Cursor c = db.query(table, new String[] { "_data" }, where, args, null, null, null);
			while (c.moveToNext()) {
				// A file that is already missing is simply not deleted. Its row is still removed
				// below.
				if (!c.isNull(0)) new File(c.getString(0)).delete();
			}
			c.close();
		}
		int count = db.delete(table, where, args);
		if (count > 0) getContext().getContentResolver().notifyChange(changeUri(uri), null);
		return count;
	}

	/** The thumbnail file of entries/<id>, opened with the mode ("r", "w", ...). */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only a single entry has a file. Other URIs get FileNotFoundException before the database
		// is queried.
		if (MATCHER.match(uri) != ENTRY) throw new FileNotFoundException("No file for " + uri);
		// The directory is created first, so a write mode can create the file.
		FeedDatabaseHelper.cacheDir().mkdirs();
		// openFileHelper reads the row's _data path through this provider's query and opens that
		// file with the mode. It throws FileNotFoundException when no single row matches.
		return openFileHelper(uri, mode);
	}
}
