/*
 * Passed by AudioService to Playlist.advance, for a skip (MANUAL) or for a finished track
 * (COMPLETED).
 */
package com.mivorio.dev94794.app96303;

/**
 * Why the playlist moves to the next track: the user asked for it (MANUAL, which ignores
 * ONE_TRACK repeat) or the current track finished playing (COMPLETED, which follows the repeat
 * mode).
 */
enum AdvanceReason
{
	MANUAL,
	COMPLETED
}
