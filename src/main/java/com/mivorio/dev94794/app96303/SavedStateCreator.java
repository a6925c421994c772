/*
 * Parcel factory for SlidingPanel.SavedState: createFromParcel reads one state back from the
 * parcel, and newArray gives a typed array of the requested size.
 */
package com.mivorio.dev94794.app96303;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds SlidingPanel.SavedState instances from a parcel and sizes their arrays.
 */
final class SavedStateCreator implements Parcelable.Creator {
	@Override
	public Object createFromParcel(Parcel parcel) {
		return new SlidingPanel.SavedState(parcel, (byte) 0);
	}

	@Override
	public Object[] newArray(int size) {
		return new SlidingPanel.SavedState[size];
	}
}
