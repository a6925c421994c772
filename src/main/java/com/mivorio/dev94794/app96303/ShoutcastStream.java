/*
 * Immutable result holder; a null name or song becomes "", so callers can test length() without a
 * null check.
 */
package com.mivorio.dev94794.app96303;

/**
 * What a check of a live stream found: whether it answered, its name and the song now playing.
 * empty() is the one shared "nothing found" instance, which callers compare by identity.
 */
final class ShoutcastStream {
	/**
	 * Offline, with a blank name and song; a separately built offline stream is not this instance.
	 */
	private static final ShoutcastStream EMPTY = new ShoutcastStream(false, "", "");

	final boolean online;
	final String name;
	final String currentSong;

	ShoutcastStream(boolean online, String name, String currentSong) {
		this.online = online;
		this.name = (name != null) ? name : "";
		this.currentSong = (currentSong != null) ? currentSong : "";
	}

	static ShoutcastStream empty() {
		return EMPTY;
	}

	boolean isOnline() { return online; }
	String getName() { return name; }
	String getCurrentSong() { return currentSong; }
}
