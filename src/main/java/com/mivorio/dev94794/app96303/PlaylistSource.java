/*
 * Names the origin of a playlist.
 */
package com.mivorio.dev94794.app96303;

/**
 * Where a playlist came from: MANUAL is built by the app itself from its bundled data.
 */
enum PlaylistSource
{
	/**
	 * The only value; it is stored and parcelled by name.
	 */
	MANUAL
}
