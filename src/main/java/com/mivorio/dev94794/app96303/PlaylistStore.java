/*
 * Saves a Playlist to a private app file as JSON and reads it back into a PlaylistBuilder. Writing
 * needs the store made from a Playlist. Loading fills timestamp, currentIndex and builder, from
 * which the Playlist(PlaylistStore, Context) constructor rebuilds the playlist. decode and
 * readText are shared with PlaylistBuilder, which uses them for the bundled asset. The volatile
 * state lets another thread cancel a load in progress.
 */
package com.mivorio.dev94794.app96303;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The saved playlist: a JSON snapshot of a Playlist (id, metadata, tracks and cursor) with the
 * time it was saved, written to and read from an app file such as "Podcast121_playlist.json".
 * The bundled playlist asset uses the same JSON, without id, timestamp and cursor. The state is
 * set from other threads: CANCELLED makes the store invalid.
 */
final class PlaylistStore {
	volatile TaskState state = TaskState.PENDING;
	long timestamp;
	/**
	 * Filled only by load. A store made from a Playlist leaves it null.
	 */
	PlaylistBuilder builder;
	int currentIndex = -1;
	/**
	 * Set only by the Playlist constructor, and it is what write serializes.
	 */
	private Playlist playlist;

	PlaylistStore() {
	}

	PlaylistStore(Playlist playlist) {
		this.playlist = playlist;
		this.timestamp = System.currentTimeMillis();
	}

	/**
	 * Reads the file saved by write. A missing file throws FileNotFoundException; a file that is
	 * not a saved playlist throws IOException and sets the state to ERROR.
	 */
	void load(Context context, String filename) throws IOException {
		state = TaskState.RUNNING;
		// openFileInput runs before the try, so a missing file throws FileNotFoundException with
		// nothing to close and leaves the state RUNNING.
		InputStream in = context.openFileInput(filename);
		try {
			JSONObject json = new JSONObject(readText(in));
			// "timestamp" and "id" are required. If either is missing, getLong or getString
			// throws, and the load becomes an IOException with the state ERROR.
			timestamp = json.getLong("timestamp");
			// A file without "current" gives -1, no current track.
			currentIndex = json.optInt("current", -1);
			// The name starts empty and decode takes it from the JSON.
			builder = new PlaylistBuilder(json.getString("id"), "");
			decode(json, builder);
			// A cancel from another thread during parsing is kept rather than overwritten with
			// DONE.
			if (state == TaskState.RUNNING) {
				state = TaskState.DONE;
			}
		} catch (JSONException e) {
			state = TaskState.ERROR;
			throw new IOException("Not a saved playlist: " + filename, e);
		} finally {
			in.close();
		}
	}

	boolean isInvalid() {
		return state == TaskState.CANCELLED;
	}

	/**
	 * Needs the store built from a Playlist. out is neither flushed nor closed here, so the caller
	 * owns it.
	 */
	void write(DataOutputStream out) throws IOException {
		try {
			JSONObject json = new JSONObject();
			json.put("timestamp", timestamp);
			json.put("id", playlist.getId());
			json.put("current", playlist.getCurrentIndex());
			json.put("name", playlist.getName());
			json.put("artist", playlist.getArtist());
			json.put("album", playlist.getAlbum());
			json.put("genre", playlist.getGenre());
			json.put("image", playlist.getImage());
			json.put("owner", playlist.getOwnerClass());
			JSONArray tracks = new JSONArray();
			for (int i = 0; i < playlist.size(); i++) {
				AudioItem item = playlist.getItem(i);
				JSONObject track = new JSONObject();
				track.put("uri", item.getUri());
				track.put("type", item.getTrackType().name());
				track.put("title", item.getTitle());
				track.put("artist", item.getArtist());
				track.put("album", item.getAlbum());
				track.put("genre", item.getGenre());
				track.put("artwork", item.getArtwork());
				track.put("duration", item.getDuration());
				track.put("description", item.getDescription());
				track.put("date", item.getDate());
				tracks.put(track);
			}
			json.put("tracks", tracks);
			// toString(1) indents by one space per level. Any JSONException while building is
			// rethrown as IOException.
			out.write(json.toString(1).getBytes("UTF-8"));
		} catch (JSONException e) {
			throw new IOException("Cannot write playlist " + playlist.getId(), e);
		}
	}

	/**
	 * Fills the builder's metadata and tracks from the playlist JSON. A track's artist, album,
	 * genre and artwork default to the playlist's; its type is an AudioSourceType name (URI when
	 * absent) and its duration is in seconds.
	 */
	static void decode(JSONObject json, PlaylistBuilder builder) throws JSONException {
		// Each optString falls back to the builder's current value, so absent keys keep what the
		// builder already had.
		builder.name = json.optString("name", builder.name);
		builder.artist = json.optString("artist", builder.artist);
		builder.album = json.optString("album", builder.album);
		builder.genre = json.optString("genre", builder.genre);
		builder.image = json.optString("image", builder.image);
		// An owner set on the builder is not overwritten by the file.
		if (builder.itemActivity.length() == 0) {
			builder.itemActivity = json.optString("owner", "");
		}
		// Required. Without "tracks" this throws after the metadata above has already been
		// applied.
		JSONArray tracks = json.getJSONArray("tracks");
		// Cleared only once the array is known to exist, so a failed parse there leaves earlier
		// tracks in place.
		builder.tracks.clear();
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			AudioItemBuilder item = new AudioItemBuilder();
			item.uri = track.getString("uri");
			item.type = AudioSourceType.parse(track.optString("type"));
			item.title = track.optString("title");
			// The defaults come from the builder after the playlist-level fields were read above.
			// A track without "artist" therefore gets this JSON's playlist artist.
			item.artist = track.optString("artist", builder.artist);
			item.album = track.optString("album", builder.album);
			item.genre = track.optString("genre", builder.genre);
			item.artwork = track.optString("artwork", builder.image);
			// A missing duration becomes 0.
			item.duration = track.optInt("duration");
			item.description = track.optString("description");
			item.date = track.optString("date");
			builder.tracks.add(item.build());
		}
	}

	static String readText(InputStream in) throws IOException {
		return new String(FileUtils.readBytes(in, 0), "UTF-8");
	}
}
