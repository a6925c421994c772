/*
 * Writes the map that arrives parcelled in the intent with AudioCacheMap.write, one save at a time
 * on the IntentService worker thread. The data goes to FILENAME.tmp and replaces the target only
 * by a rename after a clean close and with no cancellation; the temporary file is deleted in every
 * case. onDestroy sets the volatile flag, which is checked once the data is written.
 */
package com.mivorio.dev94794.app96303;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app's file FILENAME, through a temporary file so a failed or
 * cancelled save keeps the previous one, and broadcasts SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev94794.app96303.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev94794.app96303.extra.AUDIO_CACHE");
		String result = "ERROR";
		if (cache != null && fileName != null && fileName.length() > 0) {
			File target = getFileStreamPath(fileName);
			File temp = new File(target.getPath() + ".tmp");
			DataOutputStream out = null;
			try {
				out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
				cache.write(out);
				out.close();
				// Cleared so the finally block does not close the stream a second time.
				out = null;
				if (cancelled)
					result = "CANCELLED";
				else if (temp.renameTo(target))
					result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						// already failing
					}
				}
			}
			temp.delete();
		}
		Intent broadcast = new Intent("com.mivorio.dev94794.app96303.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev94794.app96303.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}
