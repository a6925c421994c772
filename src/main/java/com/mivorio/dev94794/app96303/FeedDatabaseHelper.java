/*
 * Manages the SQLite database with the rssfeed_channel and rssfeed_entry tables, at schema version
 * 2. The constructor at once opens the database for writing to trim entries, which first creates
 * or upgrades it when needed. An upgrade from version 1 adds the media_link column. Any other
 * upgrade drops both tables, deletes the files in the thumbnail cache, and recreates the schema.
 * An entry's _data column holds the path of its thumbnail file under cacheDir.
 */
package com.mivorio.dev94794.app96303;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;

import java.io.File;

final class FeedDatabaseHelper extends SQLiteOpenHelper
{
	FeedDatabaseHelper(Context context)
	{		
		// calls the super constructor, requesting the default cursor factory
		super(context, "rssfeed.db", null, 2);
		// Runs during construction, so creating the helper does database work on the calling
		// thread.
		trimOldEntries();
	}

	/**
	 * Deletes the entries listed directly inside the cache directory.
	 */
	private static void clearCache()
	{
		File cache = cacheDir();
		if(cache.isDirectory()) {
			String[] files = cache.list();
			for(int i=0; i < files.length; i++) {
				new File(cache, files[i]).delete();
			}
		}
	}
	
	// The directory of the entries' thumbnail files (their _data), which RSSFeedProvider fills.
	static File cacheDir()
	{
		File sdcard = Environment.getExternalStorageDirectory();
		return new File(sdcard, "/Android/data/com.mivorio.dev94794.app96303/cache");
	}

	// For every channel with more than 200 entries, keeps only the 100 newest ones.
	private void trimOldEntries()
	{
		Cursor listCursor = null; 
		SQLiteDatabase db = getWritableDatabase();
	    Cursor cursor = db.rawQuery("SELECT * FROM rssfeed_channel", null);
		if(cursor != null && cursor.moveToFirst()) {
			do {
				// Column 0 of rssfeed_channel is _id, as laid out in onCreate.
				long channelId = cursor.getLong(0);
				String countQuery = "SELECT COUNT(*) FROM rssfeed_entry WHERE channel_id=" + channelId; 
				SQLiteStatement statement = db.compileStatement(countQuery);
				long count = statement.simpleQueryForLong();
				statement.close();
				// Trimming starts only above 200, so a channel's count moves between 100 and 200.
				// Example: with 250 entries, the 150 beyond the newest 100 are removed.
				if(count > 200L) {
					// LIMIT -1 OFFSET 100 selects every row after the first 100 by pubdate, sorted
					// descending as text. Their thumbnail files are deleted first, because the
					// DELETE below removes the _data paths.
					listCursor = db.rawQuery("SELECT * FROM rssfeed_entry WHERE _id in( SELECT _id FROM rssfeed_entry WHERE channel_id="+channelId+" ORDER BY pubdate DESC LIMIT -1 OFFSET 100)", null);
					if(listCursor.moveToFirst()) {
						do {
							int dataColumn = listCursor.getColumnIndex("_data");
							if(dataColumn != -1 && !listCursor.isNull(dataColumn)) {
								String fname = listCursor.getString(dataColumn);
								File file = new File(fname);
								if(file.exists()) {
									file.delete();
								}
							}
						}while(listCursor.moveToNext());
					}
					listCursor.close();
					db.execSQL("DELETE FROM rssfeed_entry WHERE _id in( SELECT _id FROM rssfeed_entry WHERE channel_id="+channelId+" ORDER BY pubdate DESC LIMIT -1 OFFSET 100)");					
				}
			}while(cursor.moveToNext());
		}
		if(cursor != null) {
			cursor.close();
		}
		if(listCursor != null) {
			listCursor.close();
		}
	}

	// Called when no database exists in disk and the helper class needs to create a new one. 
	@Override
	public final void onCreate(SQLiteDatabase db)
	{
		// title and link are UNIQUE, so a second channel with the same title or link fails to
		// insert.
		String query = "CREATE TABLE rssfeed_channel (" +
		"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
		"title TEXT UNIQUE," +
		"link TEXT UNIQUE," +
		"last_update TEXT" +
		");";

		db.execSQL(query);
		
		query = "CREATE TABLE rssfeed_entry (" +
		"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
		"channel_id INTEGER," +
		"title TEXT," +
		"description TEXT," +
		"summary TEXT," +
		"content TEXT," +
		"link TEXT," +
		"pubdate TEXT," + 
		"updated TEXT," +
		"author TEXT," +
		"thumb TEXT," + 
		"has_been_read boolean," +
		"media_link TEXT," + 
		"_data TEXT" +
		");";
		
		db.execSQL(query);
	}

	
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		assert(newVersion == 2);
		// An ALTER error is ignored, so a database that already has media_link still upgrades.
		if(oldVersion == 1 && newVersion == 2) {			
			try {
			db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN media_link TEXT");
			}
			catch (SQLException e) {
				// ignored
			}
		}
		else {
			db.execSQL("DROP TABLE IF EXISTS rssfeed_channel");
			db.execSQL("DROP TABLE IF EXISTS rssfeed_entry");
			clearCache();
			onCreate(db);
		}
	}
}
