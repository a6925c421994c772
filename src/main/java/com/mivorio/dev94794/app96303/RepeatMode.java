/*
 * Three end-of-track behaviours; the preference keeps the name, so renaming a constant loses saved
 * choices.
 */
package com.mivorio.dev94794.app96303;

/**
 * What happens at the end of a track: stop after the last one, repeat the current track, or
 * wrap around to the first track. Stored by name under the REPEAT_MODE preference.
 */
enum RepeatMode
{
	OFF,
	ONE_TRACK,
	ALL_TRACKS
}
