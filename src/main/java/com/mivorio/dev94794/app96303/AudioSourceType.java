/*
 * Sorts tracks by how they are obtained and answers two questions about a type: whether it is
 * endless and whether it is already on the device. parse turns resource text into a constant by
 * its name.
 */
package com.mivorio.dev94794.app96303;

/**
 * The kind of track an AudioItem is: a file at a URI (played or downloaded), a live stream, an
 * asset bundled with the app (its URI relative to the playlist folder) or a local file.
 */
enum AudioSourceType
{
	URI,
	STREAM,
	ASSET,
	FILE;

	/**
	 * A live stream: it has no end, so it cannot be downloaded or set as a ringtone.
	 */
	boolean isStream()
	{
		return this == STREAM;
	}

	/**
	 * Stored on the device, so nothing needs to be downloaded.
	 */
	boolean isLocal()
	{
		return this == ASSET || this == FILE;
	}

	/**
	 * Reads a track type as written in R.array.Podcast121_track_types ("uri", "stream", "asset",
	 * "file", any case). Empty or unknown text gives URI.
	 */
	static AudioSourceType parse(String text)
	{
		if (text != null)
		{
			for (AudioSourceType type : values())
			{
				// The input is trimmed and compared to the constant name in any case, so " Stream
				// " gives STREAM.
				if (type.name().equalsIgnoreCase(text.trim()))
				{
					return type;
				}
			}
		}
		// A null text also ends here.
		return URI;
	}
}
