/*
 * Mutable builder for AudioItem. Fields default to empty strings, zero duration and the URI source
 * type. Same-package code sets the fields directly, then build hands the builder to AudioItem's
 * constructor.
 */
package com.mivorio.dev94794.app96303;

public final class AudioItemBuilder {
    String title = "";
    String artist = "";
    String album = "";
    AudioSourceType type = AudioSourceType.URI;
    String uri = "";
    String genre = "";
    String artwork = "";
    int duration = 0;
    String description = "";
    String date = "";

    public AudioItemBuilder() {
    }

    /**
     * Copies every field from audioItem, so later edits to the builder leave that item unchanged;
     * audioItem must not be null.
     */
    public AudioItemBuilder(AudioItem audioItem) {
        title = audioItem.title;
        artist = audioItem.artist;
        album = audioItem.album;
        type = audioItem.type;
        uri = audioItem.uri;
        genre = audioItem.genre;
        artwork = audioItem.artwork;
        duration = audioItem.duration;
        description = audioItem.description;
        date = audioItem.date;
    }

    public AudioItem build() {
        return new AudioItem(this, (byte) 0);
    }
}
