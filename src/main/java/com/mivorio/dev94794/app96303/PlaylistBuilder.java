/*
 * Collects a playlist's metadata and tracks, then makes a Playlist from them. build optionally
 * reads a bundled JSON asset through PlaylistStore.decode, which fills this builder's package
 * fields directly. buildItems then turns either those decoded tracks or the resource arrays from
 * setTracks into the item list. PlaylistStore also uses buildItems on a builder it decoded itself.
 * A volatile state lets another thread cancel: the item loop and build check it between steps and
 * give up.
 */
package com.mivorio.dev94794.app96303;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist, either from the bundled playlist asset named by setPath (read with the
 * context; its format is PlaylistStore's JSON) or from the resource track lists given to
 * setTracks. build() may run on a worker thread while another thread polls or cancels it through
 * the task state; a cancelled build returns null.
 */
public final class PlaylistBuilder {
	/**
	 * These fields are package-visible because PlaylistStore.decode writes them and the Playlist
	 * constructor reads them.
	 */
	String id = "";
	String name = "";
	String artist = "";
	String album = "";
	String genre = "";
	String image = "";
	/**
	 * An empty value lets decode take the "owner" from the JSON. A value set through
	 * setItemActivity before build wins over the asset.
	 */
	String itemActivity = "";
	PlaylistSource source = PlaylistSource.MANUAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * Tracks decoded from the asset or the saved file. Without setTracks they become the items;
	 * with it they only lend durations and dates.
	 */
	List<AudioItem> tracks = new ArrayList<AudioItem>();
	private String path;
	private Context context;
	private String[] files;
	private String[] titles;
	private String[] descriptions;
	private String[] trackTypes;
	/**
	 * Volatile because build runs on one thread while cancel and the is* queries come from others.
	 */
	private volatile TaskState state = TaskState.PENDING;

	/**
	 * The id stays "" until setPath gives one.
	 */
	public PlaylistBuilder(Context context) {
		this.context = context;
	}

	public PlaylistBuilder(String id, String name) {
		this.id = id != null ? id : "";
		this.name = name != null ? name : "";
	}

	/**
	 * The asset path of the bundled playlist, which also becomes the playlist id (its folder is
	 * the one the asset URIs are relative to).
	 */
	public PlaylistBuilder setPath(String path) {
		this.path = path;
		this.id = path;
		return this;
	}

	public PlaylistBuilder setContext(Context context) { this.context = context; return this; }
	public PlaylistBuilder setSource(PlaylistSource source) { this.source = source; return this; }
	public PlaylistBuilder setShuffleMode(ShuffleMode mode) { this.shuffleMode = mode; return this; }
	public PlaylistBuilder setRepeatMode(RepeatMode mode) { this.repeatMode = mode; return this; }
	/** The class name of the activity that shows one item of the playlist. */
	public PlaylistBuilder setItemActivity(String className) { this.itemActivity = className; return this; }
	public PlaylistBuilder setArtist(String artist) { this.artist = artist; return this; }
	public PlaylistBuilder setAlbum(String album) { this.album = album; return this; }
	public PlaylistBuilder setGenre(String genre) { this.genre = genre; return this; }
	public PlaylistBuilder setImage(String image) { this.image = image; return this; }

	/**
	 * The tracks, one per file (a URI, or for type "asset" a path relative to the playlist
	 * folder); the titles, descriptions and track types (AudioSourceType names) are matched by
	 * index, and a missing entry is "". They replace any tracks of the bundled playlist; a file
	 * that one of those tracks has keeps that track's duration and date.
	 */
	public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
		this.files = files;
		this.titles = titles;
		this.descriptions = descriptions;
		this.trackTypes = trackTypes;
		return this;
	}

	/**
	 * Reads the bundled playlist when a path and a context are set, then makes the items. An
	 * unreadable asset gives a playlist with no tracks (it keeps its id, name and folder). Returns
	 * null when cancelled.
	 */
	public Playlist build() {
		// A build cancelled before it starts does no asset work at all.
		if (state == TaskState.CANCELLED) {
			return null;
		}
		state = TaskState.RUNNING;
		if (path != null && context != null) {
			readAsset();
		}
		List<AudioItem> items = buildItems();
		// A second check, since cancel may arrive while the asset is read or the items are built.
		// The partial item list is then dropped.
		if (state == TaskState.CANCELLED) {
			return null;
		}
		// After DONE, cancel no longer changes the state, so a finished build stays finished.
		state = TaskState.DONE;
		return new Playlist(this, items);
	}

	List<AudioItem> buildItems() {
		if (files == null) {
			// A copy, so the playlist's list does not share the builder's tracks, which a later
			// decode clears and refills.
			return new ArrayList<AudioItem>(tracks);
		}
		List<AudioItem> items = new ArrayList<AudioItem>(files.length);
		// The loop also ends early once cancelled. build then discards the shorter list.
		for (int i = 0; i < files.length && state != TaskState.CANCELLED; i++) {
			AudioItemBuilder item = new AudioItemBuilder();
			item.uri = files[i];
			// The arrays may be shorter than files or null. With 3 files and 2 titles, the third
			// item gets the title "".
			item.title = entry(titles, i);
			item.description = entry(descriptions, i);
			item.type = AudioSourceType.parse(entry(trackTypes, i));
			item.artist = artist;
			item.album = album;
			item.genre = genre;
			item.artwork = image;
			// Tracks are matched by exact URI. If several tracks match, the last one's duration
			// and date are kept.
			for (AudioItem track : tracks) {
				if (track.getUri().equals(item.uri)) {
					item.duration = track.getDuration();
					item.date = track.getDate();
				}
			}
			items.add(item.build());
		}
		return items;
	}

	private static String entry(String[] values, int index) {
		// Covers a null array, an index past its end and a null element, each giving "".
		return values != null && index < values.length && values[index] != null ? values[index] : "";
	}

	private void readAsset() {
		InputStream in = null;
		try {
			in = context.getAssets().open(path);
			// decode sets the metadata before it reads "tracks". A JSON that lacks "tracks"
			// therefore still changes the name and artist, while a track without "uri" stops the
			// loop with only some tracks added.
			PlaylistStore.decode(new JSONObject(PlaylistStore.readText(in)), this);
		} catch (IOException e) {
			// Errors are logged and swallowed, so build carries on with whatever the builder
			// holds.
			Log.w("PlaylistBuilder", "Cannot read playlist " + path, e);
		} catch (JSONException e) {
			Log.w("PlaylistBuilder", "Bad playlist " + path, e);
		} finally {
			if (in != null) {
				try { in.close(); } catch (IOException e) {}
			}
		}
	}

	public boolean isPending() { return state == TaskState.PENDING; }
	public boolean isRunning() { return state == TaskState.RUNNING; }
	public boolean isCancelled() { return state == TaskState.CANCELLED; }

	/** Stops a pending or running build; build() then returns null. */
	public void cancel() {
		if (state != TaskState.DONE) {
			state = TaskState.CANCELLED;
		}
	}
}
