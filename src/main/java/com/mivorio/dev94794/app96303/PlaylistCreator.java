/*
 * Parcelable creator that rebuilds a Playlist through its Parcel constructor and allocates typed
 * arrays.
 */
package com.mivorio.dev94794.app96303;

import android.os.Parcel;
import android.os.Parcelable;

final class PlaylistCreator
        implements Parcelable.Creator<Playlist>
{
    @Override
    public final Playlist createFromParcel(Parcel in)
    {
        return new Playlist(in);
    }

    @Override
    public final Playlist[] newArray(int size)
    {
        return new Playlist[size];
    }
}
