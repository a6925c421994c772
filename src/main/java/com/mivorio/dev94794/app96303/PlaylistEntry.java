/*
 * Mutable entry of an XspfPlaylist, bound to its owner for life. The text fields start as empty
 * strings and items as an empty raw ArrayList. Only the constructor taking a byte can be called
 * from other classes, and it ignores the byte.
 */
package com.mivorio.dev94794.app96303;

import java.util.ArrayList;
import java.util.List;

final class PlaylistEntry {
    String title;
    String artist;
    String album;
    String path;
    final XspfPlaylist owner;
    List items;

    private PlaylistEntry(XspfPlaylist owner) {
        this.owner = owner;
        title = "";
        artist = "";
        album = "";
        path = "";
        items = new ArrayList();
    }

    PlaylistEntry(XspfPlaylist owner, byte unused) {
        this(owner);
    }
}
