/*
 * Supplies the home-screen pager with grid pages built by splitting the hub section list into
 * page-sized chunks. notifyDataSetChanged rebuilds the pages list from AppDetails, and getCount
 * and getItem read from that list. getItemPosition returns POSITION_NONE, so the pager drops and
 * recreates every page after each rebuild. itemsPerPage turns the app's button layout setting into
 * a page size of columns × rows.
 */
package com.evrelio.nswcaravan.fragments;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.evrelio.nswcaravan.builder.PreviewApp;
import com.evrelio.nswcaravan.content.AppDetails;
import com.evrelio.nswcaravan.hubs.HubsSection;

import java.util.ArrayList;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Pages prebuilt by notifyDataSetChanged; getItem hands these out instead of creating
     * fragments.
     */
    public ArrayList<HomeScreenGridFragment> pages;

    FragmentManager fragmentManager;

    public ViewPagerAdapter(FragmentManager fm) {
        super(fm);
        this.fragmentManager = fm;
        pages = new ArrayList<HomeScreenGridFragment>();
    }

    /**
     * Empties the page list; the pager is not told until notifyDataSetChanged is called.
     */
    public void reset(){
        pages.removeAll(pages);
    }
    
    @Override
    public void restoreState(Parcelable state, ClassLoader loader){
        // Saved state is intentionally ignored
    }

    @Override
    public int getCount() {
        return pages.size();
    }
    
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
    }

    /**
     * POSITION_NONE tells FragmentStatePagerAdapter that every item has moved, so each notify
     * removes and re-adds all pages.
     */
    @Override
    public int getItemPosition(Object object){
        return POSITION_NONE;
    }
    
    @Override
    public void notifyDataSetChanged() {
    	// The page list is rebuilt only when either controller has content; otherwise the previous
    	// pages stay. Pages come from hub sections alone, so when only Evrelio libraries are
    	// present the list ends up empty.
    	if ((AppDetails.hubsController != null && AppDetails.hubsController.count() > 0) || (AppDetails.evrelioController != null && AppDetails.evrelioController.libraries.size() > 0)){
    		pages.removeAll(pages);
    		int itcount = 0;
    		ArrayList<HubsSection> all_cats = new ArrayList<HubsSection>();
    		if (AppDetails.hubsController != null && AppDetails.hubsController.getCategories().size() > 0) all_cats.addAll(AppDetails.hubsController.getCategories());
	        ArrayList<HubsSection> pageCats = new ArrayList<HubsSection>();
	        for (int i = 0; i < all_cats.size(); i++) {
	            HubsSection cat = all_cats.get(i);
	            pageCats.add(cat);
	            itcount++;
	            // The page size is recomputed for every section and capped at
	            // AppDetails.ITEMS_PER_PAGE.
	            int itemsPerPage = this.itemsPerPage();
	            if (itemsPerPage > AppDetails.ITEMS_PER_PAGE) itemsPerPage = AppDetails.ITEMS_PER_PAGE;
	            // A page closes when it is full or at the last section, so 10 sections at 9 per
	            // page give pages of 9 and 1; an empty section list gives no pages.
	            if (itcount >= itemsPerPage || i == all_cats.size()-1) {
	                itcount = 0;
	                // pages.size() - 1 is -1 for the first page, which newInstance raises to 0.
	                HomeScreenGridFragment gridPage = HomeScreenGridFragment.newInstance(pages.size() -1, pageCats);
	                pages.add(gridPage);
	                pageCats = new ArrayList<HubsSection>();
	            }
	        }
    	}
        Log.d("ViewPagerAdapter", "Did finish notify");
        // The background is refreshed here until the home screen reports it loaded, whether or not
        // pages were rebuilt.
        if (AppDetails.homeScreenFragment != null && !AppDetails.homeScreenFragment.backgroundImageLoaded) {
        	AppDetails.homeScreenFragment.updateBackground();
        }
        super.notifyDataSetChanged();
    }

    /**
     * Defaults to 3 × 3 = 9. The text before the first x is the column count and the text after it
     * the row count, so "4 x 2" gives 4 × 2 = 8; a non-empty string without an x, or with
     * non-digits, throws.
     */
    private int itemsPerPage() {
        int numColumns = 3;
        int numRows = 3;
        String layout = "";
        PreviewApp appInfo = PreviewApp.getInstance();
        if (AppDetails.isTablet) {
            if (AppDetails.landscape) {
                layout = appInfo.getHSTLBtnLayout();
            } else {
                layout = appInfo.getHSTPBtnLayout();
            }
            if (layout != null && !layout.equalsIgnoreCase("")) {
                //get the number
                String numberOfRows;
                String numberOfColumns;
                int rowIndex = layout.indexOf("x");
                numberOfColumns = layout.substring(0, rowIndex).replace(" ", "").replace("x","");
                numColumns = Integer.parseInt(numberOfColumns);
                numberOfRows = layout.substring(rowIndex).replace(" ", "").replace("x","");;
                numRows = Integer.parseInt(numberOfRows);
            }
        } else {
            layout = appInfo.getHSMBtnLayout();
            if (layout != null && !layout.equalsIgnoreCase("")) {
                 //get the number
                String numberOfRows;
                String numberOfColumns;
                int rowIndex = layout.indexOf("x");
                numberOfColumns = layout.substring(0, rowIndex).replace(" ", "").replace("x","");
                numColumns = Integer.parseInt(numberOfColumns);
                numberOfRows = layout.substring(rowIndex).replace(" ", "").replace("x","");;
                numRows = Integer.parseInt(numberOfRows);
            }
        }
        return numColumns * numRows;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the prebuilt page, so position must be below getCount.
        HomeScreenGridFragment grid = pages.get(position);
        return grid;
    }
}
