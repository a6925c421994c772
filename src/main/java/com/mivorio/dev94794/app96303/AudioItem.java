/*
 * Holds one playlist track as an immutable value that crosses processes as a Parcelable and is
 * compared either in full (equals, hashCode, isSame) or by URI alone (isSameAs). How it plays
 * follows from its type and URI: isRemote tests the scheme, isAsset, isLive and isLocal come from
 * AudioSourceType, and isCached looks for a file: URI.
 */
package com.mivorio.dev94794.app96303;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The URI is also the track's cache key; for an ASSET it is relative to
 * the playlist folder. The duration is in seconds, and the date is the feed's date text (parsed
 * for display by DateParser). Built by AudioItemBuilder, which also copies one to change a field.
 */
public final class AudioItem implements Parcelable {
	public static final Parcelable.Creator<AudioItem> CREATOR = new AudioItemCreator();

	final String title;
	final String artist;
	final String album;
	final AudioSourceType type;
	final String uri;
	final String genre;
	final String artwork;
	final int duration;
	final String description;
	final String date;

	/**
	 * Every field is copied once from the builder, so later changes to the builder do not reach
	 * the built item.
	 */
	AudioItem(AudioItemBuilder builder, byte unused) {
		title = builder.title;
		artist = builder.artist;
		album = builder.album;
		type = builder.type;
		uri = builder.uri;
		genre = builder.genre;
		artwork = builder.artwork;
		duration = builder.duration;
		description = builder.description;
		date = builder.date;
	}

	AudioItem(Parcel in, byte unused) {
		title = in.readString();
		artist = in.readString();
		album = in.readString();
		// The read order must match writeToParcel field for field; the type travels by enum name,
		// and a name valueOf does not know throws IllegalArgumentException.
		type = AudioSourceType.valueOf(in.readString());
		uri = in.readString();
		genre = in.readString();
		artwork = in.readString();
		duration = in.readInt();
		description = in.readString();
		date = in.readString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		// Written by name so that the reader can restore it with AudioSourceType.valueOf.
		out.writeString(type.name());
		out.writeString(uri);
		out.writeString(genre);
		out.writeString(artwork);
		out.writeInt(duration);
		out.writeString(description);
		out.writeString(date);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * An item with every text empty, type URI and no duration.
	 */
	public static AudioItem empty() {
		return new AudioItemBuilder().build();
	}

	/**
	 * Full equality of every field; two nulls are the same.
	 */
	public static boolean isSame(AudioItem left, AudioItem right) {
		return Equality.areEqual(left, right);
	}

	public String getTitle() { return title; }
	public String getArtist() { return artist; }
	public String getAlbum() { return album; }
	public String getUri() { return uri; }
	public String getGenre() { return genre; }
	public String getArtwork() { return artwork; }
	public String getDescription() { return description; }
	public String getDate() { return date; }
	public int getDuration() { return duration; }
	public AudioSourceType getTrackType() { return type; }

	/**
	 * An http:, https: or rtsp: URI, the same test as MediaPlayerWrapper.isRemoteUrl.
	 */
	public boolean isRemote() {
		return hasPrefix("http:") || hasPrefix("https:") || hasPrefix("rtsp:");
	}

	/** A remote file that is not bundled; a stream is remote too, so callers also test isStream. */
	public boolean isDownloadable() { return isRemote() && type != AudioSourceType.ASSET; }
	/**
	 * A live stream is decided by the track type, not by the URL.
	 */
	public boolean isLive() { return type.isStream(); }
	public boolean isAsset() { return type == AudioSourceType.ASSET; }
	public boolean isLocal() { return type.isLocal(); }
	/** A file: URI, so it plays from the device without the cache. */
	public boolean isCached() { return FileUtils.isFileUrl(uri); }
	/** Bundled with the app: read from the assets, never downloaded. */
	public boolean isInternal() { return isAsset(); }

	/**
	 * The same track, by URI alone: the service rewrites the artist of the item it plays (stream
	 * metadata), so full equality would fail for it. False for null.
	 */
	public boolean isSameAs(AudioItem other) {
		return other != null && Equality.areEqual(uri, other.uri);
	}

	private boolean hasPrefix(String prefix) {
		// Compares the first prefix.length() characters, ignoring case; a URI shorter than the
		// prefix simply does not match, and a null URI matches nothing.
		return uri != null && uri.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AudioItem)) return false;
		AudioItem other = (AudioItem) o;
		// Covers the same ten fields that hashCode combines, so equal items always have equal
		// hashes.
		return Equality.areEqual(title, other.title) && Equality.areEqual(artist, other.artist)
			&& Equality.areEqual(album, other.album) && Equality.areEqual(type, other.type)
			&& Equality.areEqual(uri, other.uri) && Equality.areEqual(genre, other.genre)
			&& Equality.areEqual(artwork, other.artwork) && Equality.areEqual(duration, other.duration)
			&& Equality.areEqual(description, other.description) && Equality.areEqual(date, other.date);
	}

	@Override
	public int hashCode() {
		// Starts from 17 and folds in each field in the order equals compares them; the int
		// duration is boxed to go through the same combiner.
		int hash = HashCodeUtils.combineHash(17, title);
		hash = HashCodeUtils.combineHash(hash, artist);
		hash = HashCodeUtils.combineHash(hash, album);
		hash = HashCodeUtils.combineHash(hash, type);
		hash = HashCodeUtils.combineHash(hash, uri);
		hash = HashCodeUtils.combineHash(hash, genre);
		hash = HashCodeUtils.combineHash(hash, artwork);
		hash = HashCodeUtils.combineHash(hash, Integer.valueOf(duration));
		hash = HashCodeUtils.combineHash(hash, description);
		return HashCodeUtils.combineHash(hash, date);
	}

	@Override
	public String toString() {
		return title + " <" + uri + ">";
	}
}
