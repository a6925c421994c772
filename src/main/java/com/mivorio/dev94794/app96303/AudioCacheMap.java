/*
 * Keeps per-URL download and playback state for episodes as immutable CacheItem values; each put
 * copies the current item through CacheItemBuilder, changes one field and stores the new item. The
 * map crosses processes as a Parcelable, directory included, and reaches disk through write and
 * read for AudioCacheSaver and AudioCacheLoader, entries only. A registered CacheListener hears
 * only state changes, from putState and putIntWithState.
 */
package com.mivorio.dev94794.app96303;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: a map from episode URL to CacheItem, plus the directory the downloads go to
 * (getName). Unknown keys read as NONE, -1, false and ""; every write creates the entry. The
 * listener is not parcelled or saved. An entry exists from the first write on; contains means it
 * has a state (not NONE), hasFile that the downloaded file is held.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new AudioCacheMapCreator();

	/**
	 * Shared stand-in that the service replaces before writing.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Written first by write and checked first by read; changing it makes every existing cache
	 * file fail to load, and AudioCacheLoader then deletes it.
	 */
	private static final int FILE_VERSION = 1;

	private final String directory;
	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() {
		// Computed once at construction from the external storage root; a map rebuilt from a
		// parcel keeps the sender's directory instead.
		directory = new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev94794.app96303/files/audio").getAbsolutePath();
	}

	AudioCacheMap(Parcel in, byte unused) {
		// Reads in exactly the order writeToParcel writes: directory, entry count, then key and
		// item pairs.
		directory = in.readString();
		for (int count = in.readInt(); count > 0; count--) {
			String key = in.readString();
			items.put(key, new CacheItem(in));
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(directory);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			out.writeString(entry.getKey());
			entry.getValue().writeToParcel(out, flags);
		}
	}

	/**
	 * Writes the entries (not the directory, which belongs to this device) for AudioCacheSaver.
	 */
	void write(DataOutputStream out) throws IOException {
		out.writeInt(FILE_VERSION);
		out.writeInt(items.size());
		// HashMap order is arbitrary, but read needs no order because every record carries its own
		// key.
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeInt(item.position);
			// The state is stored by enum name, so renaming a CacheItemSource constant makes older
			// files fail in read.
			out.writeUTF(item.status.name());
			out.writeBoolean(item.complete);
			out.writeUTF(item.fileName);
		}
	}

	/**
	 * Reads what write wrote, for AudioCacheLoader. A wrong version or state name is an IOException.
	 */
	void read(DataInputStream in) throws IOException {
		if (in.readInt() != FILE_VERSION)
			throw new IOException("Unknown cache file version");
		// Entries read before a failure stay in this map, but AudioCacheLoader then drops the
		// whole map.
		for (int count = in.readInt(); count > 0; count--) {
			String key = in.readUTF();
			CacheItemBuilder builder = new CacheItemBuilder();
			builder.position = in.readInt();
			try {
				builder.status = CacheItemSource.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException("Unknown cache state");
			}
			builder.complete = in.readBoolean();
			builder.fileName = in.readUTF();
			// A key that appears twice keeps its last record.
			items.put(key, builder.build());
		}
	}

	private CacheItemBuilder edit(String key) {
		// An unknown key starts from CacheItem.empty(), so the first write of any one field
		// creates the entry with defaults for the rest.
		return new CacheItemBuilder(getItem(key));
	}

	// Null keys are never stored.
	private void store(String key, CacheItemBuilder builder) {
		if (key != null)
			items.put(key, builder.build());
	}

	@Override
	public void putState(String key, CacheItemSource value) {
		CacheItemBuilder builder = edit(key);
		builder.status = value;
		store(key, builder);
		// The listener hears only after the entry is stored, and only for a non-null key, so
		// getState already returns the new value inside the callback.
		if (listener != null && key != null)
			listener.onStateChanged(key, value);
	}

	@Override
	public void putInt(String key, int value) {
		CacheItemBuilder builder = edit(key);
		builder.position = value;
		store(key, builder);
	}

	@Override
	public void putString(String key, String value) {
		CacheItemBuilder builder = edit(key);
		builder.fileName = value;
		store(key, builder);
	}

	@Override
	public void putIntWithState(String key, int time, CacheItemSource state) {
		// Position first, then state, so a listener reacting to the state change already reads the
		// new position.
		putInt(key, time);
		putState(key, state);
	}

	@Override
	public void putBoolean(String key, boolean isCached) {
		CacheItemBuilder builder = edit(key);
		builder.complete = isCached;
		store(key, builder);
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public CacheItemSource getState(String key) {
		return getItem(key).status;
	}

	/**
	 * True when the item's file is downloaded and still on disk.
	 */
	@Override
	public boolean hasFile(String key) {
		// isCached is false for an unknown key, so getPath's "" never reaches the exists test; the
		// exists test catches a finished file removed from disk since.
		return isCached(key) && new File(getPath(key)).exists();
	}

	/**
	 * True when the item has a state, as every download has from download() on.
	 */
	@Override
	public boolean contains(String key) {
		// An entry written only by putInt still reads NONE, so contains is false for it while
		// hasEntry is true.
		return getState(key) != CacheItemSource.NONE;
	}

	private boolean hasEntry(String key) {
		// Unlike contains, true for any stored entry, whatever its state.
		return key != null && items.containsKey(key);
	}

	@Override
	public int getInt(String key) {
		return getItem(key).position;
	}

	@Override
	public boolean isCached(String key) {
		return getItem(key).complete;
	}

	/**
	 * The download's file under the cache directory, or "" for an unknown key.
	 */
	@Override
	public String getPath(String key) {
		String title = getTitle(key);
		// For example, a directory ending in files/audio and the title ep1.mp3 give a path ending
		// in files/audio/ep1.mp3.
		return title.length() > 0 ? new File(directory, title).getPath() : "";
	}

	@Override
	public String getUrl(String key) {
		// The key is itself the URL, so this only checks that the entry exists.
		return hasEntry(key) ? key : "";
	}

	/**
	 * The stored file name, or one guessed from the URL while none is stored; "" for an unknown key.
	 */
	@Override
	public String getTitle(String key) {
		if (!hasEntry(key))
			return "";
		String fileName = items.get(key).fileName;
		return fileName.length() > 0 ? fileName : URLUtil.guessFileName(key, null, null);
	}

	@Override
	public String getName() {
		return directory;
	}

	@Override
	public CacheItem getItem(String key) {
		// Never null: missing and null keys both read as CacheItem.empty(), which is why every
		// getter can use the result directly.
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item : CacheItem.empty();
	}
}
