package com.mivorio.dev94794.app96303;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One cache entry: the saved position in ms (id, -1 for none), the status, whether the file is
 * downloaded (complete) and the file name under the cache directory (path). Immutable; changes go
 * through CacheItemBuilder.
 */
public final class CacheItem implements Parcelable {
	public static final Parcelable.Creator CREATOR = new CacheItemCreator();

	private static final CacheItem EMPTY = new CacheItem(-1, CacheItemSource.NONE, false, "");

	final int id;
	final CacheItemSource source;
	final boolean complete;
	final String path;

	private CacheItem(int id, CacheItemSource source, boolean complete, String path) {
		this.id = id;
		this.source = source != null ? source : CacheItemSource.NONE;
		this.complete = complete;
		this.path = path != null ? path : "";
	}

	CacheItem(CacheItemBuilder builder) {
		this(builder.id, builder.source, builder.complete, builder.path);
	}

	CacheItem(Parcel in) {
		this(in.readInt(), CacheItemSource.valueOf(in.readString()), in.readInt() != 0, in.readString());
	}

	public static CacheItem empty() {
		return EMPTY;
	}

	public boolean isDownloaded() {
		return complete;
	}

	public CacheItemSource getStatus() {
		return source;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(source.name());
		out.writeInt(complete ? 1 : 0);
		out.writeString(path);
	}
}
