/*
 * Immutable value object filled from a TrackInfoBuilder; empty() marks a failed read, while a file
 * that lacks tags gives a separate instance with null values.
 */
package com.mivorio.dev94794.app96303;

/**
 * A track's own metadata as read from the file. Values are kept as given (null when the file has
 * none); empty() is one shared instance with every value "", which callers compare by identity.
 */
final class TrackInfo {
	/**
	 * Built with "" rather than null, so every value reads as blank when shown.
	 */
	private static final TrackInfo EMPTY = new TrackInfoBuilder().title("").artist("").album("")
			.year("").duration("").genre("").build();

	final String title;
	final String artist;
	final String album;
	final String year;
	final String duration;
	final String genre;

	/**
	 * The builder's fields are copied here, so later changes to the builder do not alter this
	 * instance.
	 */
	TrackInfo(TrackInfoBuilder builder) {
		title = builder.title;
		artist = builder.artist;
		album = builder.album;
		year = builder.year;
		duration = builder.duration;
		genre = builder.genre;
	}

	static TrackInfo empty() {
		return EMPTY;
	}

	String getTitle() { return title; }
	String getArtist() { return artist; }
	String getAlbum() { return album; }
	String getYear() { return year; }
	/** The length in milliseconds, as text. */
	String getDuration() { return duration; }
	String getGenre() { return genre; }
}
