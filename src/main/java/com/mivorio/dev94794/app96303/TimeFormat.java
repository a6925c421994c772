/*
 * Static formatters: times are clamped and split into hours, minutes and seconds, and sizes take
 * the largest binary unit not above the value, up to GB.
 */
package com.mivorio.dev94794.app96303;

import java.util.Locale;

/**
 * Text for play times ("m:ss", or "h:mm:ss" from one hour on) and download sizes.
 */
final class TimeFormat {
	private static final String[] UNITS = { "B", "KB", "MB", "GB" };

	/** A time in milliseconds, e.g. 90500 gives "1:30"; negative times give "0:00". */
	static String formatTime(int ms) {
		long seconds = Math.max(0, ms) / 1000L;
		long hours = seconds / 3600;
		// E.g. 3725000 ms is 3725 s, which is 1 hour, 2 minutes and 5 seconds, giving "1:02:05".
		long minutes = (seconds / 60) % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}

	/** A duration in seconds, e.g. 125 gives "2:05". */
	static String formatDuration(int seconds) {
		// Multiplying as a long avoids int overflow; anything past Integer.MAX_VALUE ms is capped,
		// so the longest text is "596:31:23".
		return formatTime((int) Math.min(Integer.MAX_VALUE, seconds * 1000L));
	}

	/** How far a position is into a duration (both in seconds), e.g. 45 of 180 gives "25%". */
	static String formatPercent(int positionSeconds, int durationSeconds) {
		long percent = durationSeconds > 0 ? Math.max(0, positionSeconds) * 100L / durationSeconds : 0;
		// Negative positions read as 0 and overruns are capped, e.g. 200 of 180 gives 111 and then
		// "100%"; a zero duration gives "0%".
		return Math.min(100, percent) + "%";
	}

	/**
	 * Bytes of a total in the total's unit, through a format with a float for each and then the
	 * unit, e.g. "%1$.1f of %2$.1f %3$s" gives "0.5 of 2.0 MB".
	 */
	static String formatProgress(long bytes, long total, String format) {
		int unit = unitOf(total);
		// Both numbers are scaled by the total's unit; String.format without a locale uses the
		// default one, so the decimal separator follows it.
		return String.format(format, scale(bytes, unit), scale(total, unit), UNITS[unit]);
	}

	/**
	 * A size in its own unit, through a format with a float and the unit ("%.1f %s" gives
	 * "1.5 MB"), for a download whose total is unknown.
	 */
	static String formatSize(long bytes, String format) {
		int unit = unitOf(bytes);
		return String.format(format, scale(bytes, unit), UNITS[unit]);
	}

	/** Bytes in KB, so a progress bar's int values don't overflow. */
	static int scaleBytes(long bytes) {
		return (int) Math.min(Integer.MAX_VALUE, bytes / 1024);
	}

	private static int unitOf(long bytes) {
		int unit = 0;
		// The thresholds are 1024, 1024² and 1024³ bytes; e.g. 1572864 passes the first two and
		// stops at MB, which scale turns into 1.5. Negative sizes stay in B.
		while (unit < UNITS.length - 1 && bytes >= 1024L << (10 * unit)) {
			unit++;
		}
		return unit;
	}

	private static double scale(long bytes, int unit) {
		return bytes / (double) (1L << (10 * unit));
	}
}
