/*
 * Mutable holder whose unset fields stay null; each build call copies the current values into a
 * new TrackInfo.
 */
package com.mivorio.dev94794.app96303;

/**
 * Builds a TrackInfo; each setter returns the builder, and null values are allowed.
 */
final class TrackInfoBuilder {
	String title;
	String artist;
	String album;
	String year;
	String duration;
	String genre;

	TrackInfoBuilder title(String value) { title = value; return this; }
	TrackInfoBuilder artist(String value) { artist = value; return this; }
	TrackInfoBuilder album(String value) { album = value; return this; }
	TrackInfoBuilder year(String value) { year = value; return this; }
	TrackInfoBuilder duration(String value) { duration = value; return this; }
	TrackInfoBuilder genre(String value) { genre = value; return this; }

	/**
	 * Can be called more than once; each call returns a separate instance.
	 */
	TrackInfo build() {
		return new TrackInfo(this);
	}
}
