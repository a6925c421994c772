/*
 * Parcelable creator that rebuilds AudioCacheMap objects through the constructor taking a Parcel
 * and a zero byte; newArray returns a null-filled array.
 */
package com.mivorio.dev94794.app96303;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates audio cache maps from parcels.
 */
final class AudioCacheMapCreator implements Parcelable.Creator<AudioCacheMap> {
    public AudioCacheMap createFromParcel(Parcel in) {
        return new AudioCacheMap(in, (byte) 0);
    }

    public AudioCacheMap[] newArray(int size) {
        return new AudioCacheMap[size];
    }
}
