package com.evrelio.nswcaravan.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView for a home-screen cell icon. It takes no touches and does not scroll, so taps fall
 * through to the grid and its item click listener fires.
 */
public class IconView extends WebView {

	public IconView(Context context) {
		super(context);
		init();
	}

	public IconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setOverScrollMode(OVER_SCROLL_NEVER);
		setFocusable(false);
		setFocusableInTouchMode(false);
		setClickable(false);
		setLongClickable(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return false;
	}
}
