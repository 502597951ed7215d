/*
 * A ViewPager for image galleries that leaves touches to its pages unless paging is enabled, and
 * ignores scrolling while disabledForEmbedded is set.
 */
package com.evrelio.nativeapp.tdiflipbook;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;

public class ImageGalleryPager extends ViewPager{
	private ArrayList<String> imagePaths = null;
	private boolean paging = false;
	public boolean disabledForEmbedded = false;
	
	public ImageGalleryPager(Context context) {
		super(context);
		
	}
	
	public ImageGalleryPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setClipChildren(true);
		// Only the layout-inflated constructor clips children and keeps two pages on each side of
		// the current one alive.
		this.setOffscreenPageLimit(2);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if(paging){
			return super.onInterceptTouchEvent(event);
		}else{
			return false;
		}
	}
	
	@Override
	public void scrollTo(int x, int y) {
		if(!disabledForEmbedded){
			super.scrollTo(x, y);
		}
	}
}
