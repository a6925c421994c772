/*
 * Keeps one cache entry in final fields and moves it through a Parcel. The constructor replaces a
 * null status with NONE and a null file name with "", so writeToParcel always has a status whose
 * name() it can call.
 */
package com.mivorio.dev94794.app96303;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One cache entry: the saved position in ms (-1 for none), the status, whether the file is
 * downloaded (complete) and the file name under the cache directory. Immutable; changes go
 * through CacheItemBuilder.
 */
public final class CacheItem implements Parcelable {
	/**
	 * Android needs this public static CREATOR field to rebuild a CacheItem from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new CacheItemCreator();

	/**
	 * Because the class is immutable, one shared instance can be returned to every caller of
	 * empty().
	 */
	private static final CacheItem EMPTY = new CacheItem(-1, CacheItemSource.NONE, false, "");

	final int position;
	final CacheItemSource status;
	final boolean complete;
	final String fileName;

	private CacheItem(int position, CacheItemSource status, boolean complete, String fileName) {
		this.position = position;
		this.status = status != null ? status : CacheItemSource.NONE;
		this.complete = complete;
		this.fileName = fileName != null ? fileName : "";
	}

	CacheItem(CacheItemBuilder builder) {
		this(builder.position, builder.status, builder.complete, builder.fileName);
	}

	CacheItem(Parcel in) {
		// Java evaluates the arguments left to right, so the fields are read in the order
		// writeToParcel writes them: int, status name, flag int, string. An unknown status name
		// makes valueOf throw IllegalArgumentException, and a null name makes it throw
		// NullPointerException.
		this(in.readInt(), CacheItemSource.valueOf(in.readString()), in.readInt() != 0, in.readString());
	}

	public static CacheItem empty() {
		return EMPTY;
	}

	public boolean isDownloaded() {
		return complete;
	}

	public CacheItemSource getStatus() {
		return status;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(position);
		out.writeString(status.name());
		// The flag is written as 1 or 0, and the Parcel constructor reads any nonzero value as
		// true.
		out.writeInt(complete ? 1 : 0);
		out.writeString(fileName);
	}
}
