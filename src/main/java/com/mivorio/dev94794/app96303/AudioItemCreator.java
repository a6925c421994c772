/*
 * Parcelable creator that rebuilds AudioItem objects through the constructor taking a Parcel and a
 * zero byte.
 */
package com.mivorio.dev94794.app96303;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates a single audio item.
 */
final class AudioItemCreator implements Parcelable.Creator<AudioItem> {
    public AudioItem createFromParcel(Parcel in) {
        return new AudioItem(in, (byte) 0);
    }

    public AudioItem[] newArray(int size) {
        return new AudioItem[size];
    }
}
