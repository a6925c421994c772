/*
 * Lists the states a playlist manager's load, expand and save steps report.
 */
package com.mivorio.dev94794.app96303;

/**
 * Status of the playlist manager. It is stored and broadcast by name, and read back with valueOf.
 */
enum PlaylistStatus
{
	/**
	 * Renaming or removing a constant makes stored or broadcast names fail their valueOf.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
