package com.mivorio.dev94794.app96303;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SlidingPanel$SavedState extends View.BaseSavedState {
    public static final Parcelable.Creator CREATOR = new SavedStateCreator();
	
	private SlidingPanel$SavedState(Parcel in) {
		super(in);
	    // Must read fields in the same order writeToParcel writes them.
	    savedValue = in.readInt();
	  }

	// Used by the creator; the extra argument is ignored.
	SlidingPanel$SavedState(Parcel in, byte marker) {
		this(in);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// Order must match the Parcel constructor's reads.
		out.writeInt(savedValue);
	}
	
    int savedValue;
}
