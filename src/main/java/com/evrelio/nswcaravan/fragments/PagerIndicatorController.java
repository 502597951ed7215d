/*
 * Keeps a row of page-indicator dots inside a LinearLayout and marks one as current. The dots list
 * mirrors the layout's children one to one, and lastSelected holds the highlighted index or -1 for
 * none. setDots rebuilds both together, and setSelected moves the highlight.
 */
package com.evrelio.nswcaravan.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evrelio.nswcaravan.R;

import java.util.ArrayList;

public class PagerIndicatorController{
	private LinearLayout layout;
	private ArrayList<Dot> dots;
	private Drawable activeImage;
	private Drawable inActiveImage;
	/**
	 * -1 means no dot is highlighted; every rebuild resets it, so an index from the old dots is
	 * never dimmed.
	 */
	private int lastSelected = -1;
		
	private LayoutInflater inflater;
	
	/**
	 * Clears whatever the layout already holds, then adds numPageDots unhighlighted dots.
	 */
	public PagerIndicatorController(int numPageDots, LinearLayout layout) {
		if (layout == null) {
			throw new NullPointerException("Layout cannot be null");
		} else {
			this.layout = layout;
			this.layout.removeAllViews();
			this.dots = new ArrayList<Dot>();
			this.inflater = (LayoutInflater) this.layout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			Resources res = this.layout.getResources();	
			this.activeImage	= res.getDrawable(R.drawable.activedot);
			this.inActiveImage  = res.getDrawable(R.drawable.inactivedot);
			for (int i = 0; i < numPageDots; i++) {
				addDot();
			}
		}
	}
	
	public PagerIndicatorController(LinearLayout layout) {
		if (layout == null) {
			throw new NullPointerException("Layout cannot be null");
		} else {
			this.layout = layout;
			this.inflater = (LayoutInflater) this.layout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.layout.removeAllViews();
			Resources res = this.layout.getResources();
			this.activeImage	= res.getDrawable(R.drawable.activedot);
			this.inActiveImage  = res.getDrawable(R.drawable.inactivedot);
			this.dots = new ArrayList<Dot>();
		}
	}
	
	/**
	 * Rebuilds from scratch. A selected index not below numItems throws after the old dots have
	 * already been removed, and a negative one leaves every dot unhighlighted.
	 */
	public void setDots(int numItems, int selected) {
		this.dots.removeAll(dots);
		this.layout.removeAllViews();
		lastSelected = -1;
		if (selected >= numItems) {
			throw new NullPointerException("Selected index cannot be greater than the number of dots");
		} else {
			for (int i = 0; i < numItems; i++) {
				addDot();
				if (i == selected){
					highlightDot(selected);
				}
			}
		}
	}
	
	public void setSelected(int selected) {
		highlightDot(selected);
	}
	
	public void setDots(int numItems) {
		this.dots.removeAll(dots);
		this.layout.removeAllViews();
		lastSelected = -1;
		for (int i = 0; i < numItems; i++) {
			addDot();
		}
	}
	
	public Boolean hasItems(){
		return this.dots.size() > 0;
	}
	
	/**
	 * New dots keep whatever image the pageindicator layout gives them; only highlightDot sets the
	 * active or inactive drawable.
	 */
	private void addDot() {
		Log.i("Pager Indicator", "adding dot");
		if (layout == null) {
			throw new NullPointerException("Layout cannot be null");
		} else {
			Dot dot = new Dot();
			
			dot.view = inflater.inflate(R.layout.pageindicator, layout, false);
			dot.frame = (FrameLayout) dot.view.findViewById(R.id.indicatorFrame);
			dot.image = (ImageView) dot.frame.findViewById(R.id.dot_image);
			this.dots.add(dot);
			layout.addView(dot.view);
		}
	}
	
	/**
	 * Reselecting the current dot does nothing. The previous dot is dimmed only if its index is
	 * still in range, so moving from 2 to 0 dims dot 2 and lights dot 0; a negative index fails in
	 * ArrayList.get.
	 */
	private void highlightDot(int index) {
		if (index >= this.dots.size()) {
			throw new NullPointerException("Index of Dot is larger than the number of dots in the view");
		} else if (index != lastSelected) {
			if (lastSelected > -1 && lastSelected < this.dots.size()) {
				this.dots.get(lastSelected).image.setImageDrawable(inActiveImage);
			}
			this.dots.get(index).image.setImageDrawable(activeImage);
			lastSelected = index;
		}
	}
	
	/**
	 * Holds the inflated root view plus the image whose drawable highlightDot swaps.
	 */
	private class Dot {
		public FrameLayout frame;
		public ImageView image;
		public View view;
	}
}
