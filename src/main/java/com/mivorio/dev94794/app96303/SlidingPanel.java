/*
 * A LinearLayout that reads an animation duration from its XML attributes and loads a fade
 * animation when it is built. It also holds an animation listener bound to itself. Its nested
 * SavedState carries one int through a Parcel.
 */
package com.mivorio.dev94794.app96303;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
	// view state
	private int duration = 300;
	private boolean isOpen = false;
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// Falls back to 300 when the layout omits the attribute, the same value as the field's
		// initializer.
		duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
		// The TypedArray is recycled only after the duration has been copied out of it.
		a.recycle();
		
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	Animation.AnimationListener animationListener = new PanelAnimationListener(this);

	static class SavedState extends View.BaseSavedState {
	    public static final Parcelable.Creator CREATOR = new SavedStateCreator();

		/**
		 * Reads the superclass state first and the int second, the same order writeToParcel writes
		 * them, so the parcel is read back correctly.
		 */
		private SavedState(Parcel in) {
			super(in);
		    savedValue = in.readInt();
		  }

		// Used by the creator; the extra argument is ignored.
		SavedState(Parcel in, byte marker) {
			this(in);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(savedValue);
		}

	    int savedValue;
	}
}
