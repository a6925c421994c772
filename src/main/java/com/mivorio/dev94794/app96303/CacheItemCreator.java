/*
 * Parcelable creator that rebuilds CacheItem objects through CacheItem's Parcel constructor and
 * allocates typed CacheItem arrays.
 */
package com.mivorio.dev94794.app96303;

import android.os.Parcel;
import android.os.Parcelable;

final class CacheItemCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel parcel) {
        return new CacheItem(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return new CacheItem[size];
    }
}
