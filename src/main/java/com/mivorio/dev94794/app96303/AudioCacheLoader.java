/*
 * Runs on the IntentService worker thread: the intent names a file in the app's private files
 * directory, AudioCacheMap.read fills a new map from it, and the result goes out as a broadcast
 * whose action ends in that result. onDestroy sets a volatile flag that the worker checks after
 * reading, so a load that finishes while the service is being destroyed is reported as CANCELLED.
 */
package com.mivorio.dev94794.app96303;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into an AudioCacheMap and broadcasts LOADED with FILENAME and
 * AUDIO_CACHE (an empty map when the file does not exist yet), or CANCELLED or ERROR with FILENAME.
 * A file that can't be read is removed, so the next load starts from an empty map.
 */
public class AudioCacheLoader extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FILENAME");
		AudioCacheMap cache = null;
		// ERROR stays the result when the file name is missing or empty, and the broadcast then
		// carries that null or empty FILENAME.
		String result = "ERROR";
		if (fileName != null && fileName.length() > 0) {
			File source = getFileStreamPath(fileName);
			cache = new AudioCacheMap();
			if (source.exists()) {
				DataInputStream in = null;
				try {
					in = new DataInputStream(new BufferedInputStream(new FileInputStream(source)));
					cache.read(in);
				} catch (IOException e) {
					e.printStackTrace();
					source.delete();
					// Clearing the map makes this an ERROR, whereas a file that does not exist yet
					// yields LOADED with an empty map.
					cache = null;
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							// nothing to do
						}
					}
				}
			}
			if (cache != null)
				result = cancelled ? "CANCELLED" : "LOADED";
		}
		Intent broadcast = new Intent("com.mivorio.dev94794.app96303.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev94794.app96303.extra.FILENAME", fileName);
		// Only a LOADED broadcast carries the map; CANCELLED and ERROR carry the file name alone.
		if ("LOADED".equals(result))
			broadcast.putExtra("com.mivorio.dev94794.app96303.extra.AUDIO_CACHE", cache);
		sendBroadcast(broadcast);
	}
}
