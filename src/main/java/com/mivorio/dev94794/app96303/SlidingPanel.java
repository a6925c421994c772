package com.mivorio.dev94794.app96303;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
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
		// Index 0 of the SlidingPanel attribute set; falls back to 300 when the layout leaves it
		// unset.
		duration = a.getInt(0, 300);
		// TypedArray instances are pooled, so it must be recycled once values are read.
		a.recycle();
		
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		
		String msg = "SlidingPanel construct isOpen: " + isOpen;
	}

	Animation.AnimationListener animationListener = new PanelAnimationListener(this);
}
