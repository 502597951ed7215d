/*
 * Defines the callbacks a FlipbookPager uses to ask its host for page counts, page views, the page
 * layout resource, maximum zoom, gesture support and reading direction, and to report page
 * display, zoom changes and vertical swipes; the host also receives requests to start auto-run
 * items, stop videos and close open panels.
 */
package com.evrelio.nativeapp.tdiflipbook;

import android.view.View;

import java.util.ArrayList;

public interface FlipbookPagerDelegate{
	
	/**
	 * Reading order that a host returns from readDirectionForFlipbookPager.
	 */
	public enum FlipbookReadDirection{
		READ_LEFT_RIGHT,
		READ_RIGHT_LEFT
	}

	int numberOfPagesForFlipbookPager(FlipbookPager pager);
	int numberOfPagesToDisplay(FlipbookPager pager);
	View viewForPageAtIndex(int index, Object view,  FlipbookPager pager, boolean pageOnRight);
	void flipbookPagerWillFinishDisplayingPageWithIndex(int index, View view, FlipbookPager pager);
	void flipbookPagerDidDisplayPageWithIndex(int index, FlipbookPager pager);
	int resourceIdForPagesInFlipbookPager(FlipbookPager pager);
	
	float maxZoomLevelForPagerView(FlipbookPager pager);
	void pagerDidZoomToLevelWithView(float zoomLevel, View pageView, int viewIndex, FlipbookPager pager);

	void pagerDetectedVerticalUpSwipe(FlipbookPager pager);
	void pagerDetectedVerticalDownSwipe(FlipbookPager pager);


	
	boolean flipbookPagerSupportsGestures(FlipbookPager pager);
	void startAutoRuns(ArrayList<Integer> pageIndex);
	void stopPlayingVids(ArrayList<Integer> vids);
	void closeOpenPanels();
	
	FlipbookReadDirection readDirectionForFlipbookPager(FlipbookPager pager);
}
