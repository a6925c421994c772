/*
 * Two playback orders, held as a plain enum with no fields.
 */
package com.mivorio.dev94794.app96303;

/**
 * The order a playlist is played in. Only stored; the playlist always advances in order.
 */
enum ShuffleMode
{
	SEQUENTIAL,
	SHUFFLE
}
