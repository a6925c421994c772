/*
 * Holds a podcast's tracks and the play cursor that the activity and the audio service pass
 * around. A playlist is made in three ways: by PlaylistBuilder.build, from a loaded PlaylistStore,
 * or from a Parcel. Only the Parcel also carries the modes and player state. The cursor moves only
 * through setCurrentIndex, previous and advance, and the last two apply the repeat mode. Shuffle
 * is stored but not read by them. equals and hashCode look at content, while isSameAs compares ids
 * only, so a reloaded copy with new tracks still counts as the same playlist.
 */
package com.mivorio.dev94794.app96303;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A podcast's ordered list of tracks with a cursor (the current index, -1 for none), the repeat
 * and shuffle modes and the player state the list shows. Its id is the asset path of the bundled
 * playlist (for example "Podcast121/podcast_playlist_96303_94794_121"), so the folder that asset
 * URIs are relative to ("Podcast121") and the owner survive an expand or a load, which carry only
 * the id, the name and the tracks.
 */
public final class Playlist implements Parcelable {
	public static final Parcelable.Creator<Playlist> CREATOR = new PlaylistCreator();

	final String id;
	final String name;
	final String artist;
	final String album;
	final String genre;
	final String image;
	final String ownerClass;
	final PlaylistSource source;
	final List<AudioItem> items;
	/**
	 * The setters and the move methods keep this at -1 or at a valid index into items.
	 */
	private int currentIndex = -1;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	private PlayerState playerState = PlayerState.Stopped;

	/**
	 * The item list is held as passed, not copied. The modes go through their setters, so a null
	 * mode on the builder becomes OFF or SEQUENTIAL. The cursor starts at -1.
	 */
	Playlist(PlaylistBuilder builder, List<AudioItem> items) {
		id = builder.id;
		name = builder.name;
		artist = builder.artist;
		album = builder.album;
		genre = builder.genre;
		image = builder.image;
		ownerClass = builder.itemActivity;
		source = builder.source;
		this.items = items;
		setRepeatMode(builder.repeatMode);
		setShuffleMode(builder.shuffleMode);
	}

	/**
	 * Rebuilds a saved playlist, with its cursor, from a loaded store.
	 */
	Playlist(PlaylistStore store, Context context) {
		// The saved index goes through setCurrentIndex. For example, a saved current of 5 with
		// only 3 rebuilt tracks clears the cursor to -1 instead of pointing past the list.
		this(store.builder, store.builder.buildItems());
		setCurrentIndex(store.currentIndex);
	}

	/**
	 * The read order must match writeToParcel exactly. Each enum comes back through valueOf, which
	 * throws for a name that is not one of its constants.
	 */
	Playlist(Parcel in) {
		id = in.readString();
		name = in.readString();
		artist = in.readString();
		album = in.readString();
		genre = in.readString();
		image = in.readString();
		ownerClass = in.readString();
		source = PlaylistSource.valueOf(in.readString());
		items = new ArrayList<AudioItem>();
		in.readTypedList(items, AudioItem.CREATOR);
		currentIndex = in.readInt();
		repeatMode = RepeatMode.valueOf(in.readString());
		shuffleMode = ShuffleMode.valueOf(in.readString());
		playerState = PlayerState.valueOf(in.readString());
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(name);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(genre);
		out.writeString(image);
		out.writeString(ownerClass);
		// Enums are written by name, so the Parcel constructor can read them back with valueOf.
		out.writeString(source.name());
		out.writeTypedList(items);
		out.writeInt(currentIndex);
		out.writeString(repeatMode.name());
		out.writeString(shuffleMode.name());
		out.writeString(playerState.name());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The app's rule: the playlist is expanded by the playlist manager from the resource track
	 * lists (R.array.Podcast121_track_files and the three beside it) when those lists hold tracks;
	 * otherwise it is built from the bundled playlist asset.
	 */
	public static boolean isExpandable(Context context) {
		try {
			return context.getResources().getStringArray(R.array.Podcast121_track_files).length > 0;
		} catch (Resources.NotFoundException e) {
			return false;
		}
	}

	/**
	 * Nothing to check: a playlist is consistent once built (the cursor is kept in range).
	 */
	public static void verify() {
	}

	public int size() { return items.size(); }
	public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }

	/** The item at index, or null for an invalid index. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The URI of the item at index, or null for an invalid index. */
	public String getItemUri(int index) {
		return isValidIndex(index) ? items.get(index).getUri() : null;
	}

	/** The index of an equal item (every field), or -1. */
	public int indexOfItem(AudioItem item) {
		return items.indexOf(item);
	}

	/** The index of the first item with this URI, or -1. */
	public int indexOfUri(String uri) {
		// A linear scan that stops at the first match. If two items share a URI, the later one is
		// never found.
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getUri().equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	public int getCurrentIndex() { return currentIndex; }
	public AudioItem getCurrentItem() { return getItem(currentIndex); }
	/**
	 * -1 is excluded, so asking about index -1 is false even while there is no current item.
	 */
	public boolean isCurrentIndex(int index) { return index != -1 && index == currentIndex; }

	/** Moves the cursor; an invalid index clears it to -1. */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	/**
	 * Moves the cursor one item back. At the first item it wraps to the last under ALL_TRACKS and
	 * stays otherwise. Returns whether it moved.
	 */
	public boolean previous() {
		// With 3 items and the cursor at 2, it moves to 1 and returns true. At 0 under ALL_TRACKS
		// it wraps to 2. A cursor of -1 also falls to the wrap branch, so under ALL_TRACKS it
		// jumps to the last item. A single-item list never wraps and returns false.
		if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS && items.size() > 1) {
			currentIndex = items.size() - 1;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Moves the cursor to the next item, the first one when there is no current item. A finished
	 * track (COMPLETED) plays again under ONE_TRACK; MANUAL always moves on. After the last item
	 * the cursor wraps to the first under ALL_TRACKS and otherwise stays. Returns false when there
	 * is no item to play next.
	 */
	public boolean advance(AdvanceReason reason) {
		// An empty list cannot move, whatever the mode or reason.
		if (items.isEmpty()) {
			return false;
		}
		// The first advance from no current item always lands on 0, even under ONE_TRACK.
		if (currentIndex == -1) {
			currentIndex = 0;
		} else if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		} else if (currentIndex + 1 < items.size()) {
			currentIndex++;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
		} else {
			return false;
		}
		return true;
	}

	public RepeatMode getRepeatMode() { return repeatMode; }
	public void setRepeatMode(RepeatMode mode) { repeatMode = mode != null ? mode : RepeatMode.OFF; }
	public ShuffleMode getShuffleMode() { return shuffleMode; }
	public void setShuffleMode(ShuffleMode mode) { shuffleMode = mode != null ? mode : ShuffleMode.SEQUENTIAL; }

	/** Never null: Stopped until the service reports otherwise. */
	public PlayerState getPlayerState() { return playerState; }
	public void setPlayerState(PlayerState state) { playerState = state != null ? state : PlayerState.Stopped; }

	/**
	 * The same playlist (by id), whatever its cursor, modes or tracks. False for null.
	 */
	public boolean isSameAs(Playlist other) {
		// Only ids are compared, so the loaded and expanded forms of one podcast playlist match
		// here even when equals would not.
		return other != null && Equality.areEqual(id, other.id);
	}

	public boolean isEqualTo(Object other) {
		return equals(other);
	}

	public String getId() { return id; }
	public String getName() { return name; }
	public String getArtist() { return artist; }
	public String getAlbum() { return album; }
	public String getGenre() { return genre; }
	public String getImage() { return image; }

	/**
	 * The asset folder the item URIs are relative to: the id's path up to its last '/', or "".
	 */
	public String getFolder() {
		// For "Podcast121/podcast_playlist_96303_94794_121" the last slash is at index 10, giving
		// "Podcast121". An id with no slash, or one whose only slash is at index 0, gives "".
		int slash = id.lastIndexOf('/');
		return slash > 0 ? id.substring(0, slash) : "";
	}

	/** The activity class that shows this playlist's items, "" when none was set. */
	public String getOwnerClass() { return ownerClass; }

	/**
	 * The owner's short name (the folder, else the name), which the owner's screens contain in
	 * their class names, e.g. "Podcast121" in "...Podcast121_Episode".
	 */
	public String getOwnerName() {
		String folder = getFolder();
		// With no folder in the id, the playlist name stands in.
		return folder.length() > 0 ? folder : name;
	}

	/**
	 * Equal content: id, metadata and tracks. The cursor, modes and player state are left out, as
	 * they change while the playlist plays.
	 */
	@Override
	public boolean equals(Object o) {
		// Equal playlists can still differ in cursor, modes and player state. A caller that needs
		// those must compare them itself.
		if (this == o) return true;
		if (!(o instanceof Playlist)) return false;
		Playlist other = (Playlist) o;
		return Equality.areEqual(id, other.id) && Equality.areEqual(name, other.name)
			&& Equality.areEqual(artist, other.artist) && Equality.areEqual(album, other.album)
			&& Equality.areEqual(genre, other.genre) && Equality.areEqual(image, other.image)
			&& Equality.areEqual(ownerClass, other.ownerClass) && Equality.areEqual(items, other.items);
	}

	@Override
	public int hashCode() {
		// Only id, name and items are hashed. These are a subset of the fields equals compares, so
		// equal playlists always hash alike.
		int hash = HashCodeUtils.combineHash(17, id);
		hash = HashCodeUtils.combineHash(hash, name);
		return HashCodeUtils.combineHash(hash, items);
	}
}
