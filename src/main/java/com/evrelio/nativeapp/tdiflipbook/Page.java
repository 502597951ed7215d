/*
 * Represents one flipbook page by its number, deriving remote and local paths for its large, small
 * and thumbnail images and collecting the interactive items placed on it. The small image comes
 * from a smartphone or tablet folder depending on the phone boolean resource.
 */
package com.evrelio.nativeapp.tdiflipbook;

import android.content.Context;

import com.evrelio.nativeapp.R;

import java.util.ArrayList;

public class Page {
	//Resources for this page:
	private String remoteLargeImagePath;
	private String remoteSmallImagePath;
	private String remoteThumbImagePath;
	private String largeImagePath;
	private String smallImagePath;
	private String thumbImagePath;

	private ArrayList<InteractiveItem> interactiveItems = new ArrayList<InteractiveItem>();
	public int pageNumber;
	
	/**
	 * Paths are plain concatenations, so flipbookFilesUrl and localFlipbookPath must end with a
	 * separator: page 3 on a phone yields filesUrl + pages/smartphone/3.jpg remotely and localPath
	 * + files/pages/smartphone/3.jpg locally.
	 */
	public Page(Context context, int pageNumberIn, String flipbookFilesUrl, String localFlipbookPath){
		this.pageNumber = pageNumberIn;
		Boolean isSmartphone = false;
		isSmartphone = context.getResources().getBoolean(R.bool.phone);

		//Remote and local image paths:
	    remoteLargeImagePath = flipbookFilesUrl + "pages/large/"  + this.pageNumber + ".jpg";
	    remoteSmallImagePath = flipbookFilesUrl + 
	    		(isSmartphone ? "pages/smartphone/" : "pages/tablet/") + this.pageNumber + ".jpg";
	    remoteThumbImagePath = flipbookFilesUrl + "pages/thumbs/" + this.pageNumber + ".jpg";
	    largeImagePath = localFlipbookPath + "files/pages/large/" + this.pageNumber + ".jpg";
	    smallImagePath = localFlipbookPath +  (isSmartphone ? 
				"files/pages/smartphone/" : "files/pages/tablet/") + this.pageNumber + ".jpg";
	    thumbImagePath = localFlipbookPath + "files/pages/thumbs/" + this.pageNumber + ".jpg";
	    interactiveItems = new ArrayList<InteractiveItem>();
	}
	
	public void addInteractiveItem(InteractiveItem in){
		// Stamps this page's number on the item, overwriting any page number it already had.
		in.setPageNo(this.pageNumber);
		interactiveItems.add(in);
	}
	
	public boolean hasInteractiveItems(){
		return (this.interactiveItems.size() > 0);
	}
	
	/**
	 * Returns the live list, so changes made by callers affect this page.
	 */
	public ArrayList<InteractiveItem> getInteractiveItems(){
		return this.interactiveItems;
	}
	
	public int getPageNumber(){
		return this.pageNumber;
	}
	
	public String getLargeImagePath() {
		return largeImagePath;
	}

	public String getSmallImagePath() {
		return smallImagePath;
	}

	public String getThumbImagePath(){
		return thumbImagePath;
	}
	public String getRemoteLargeImagePath() {
		return remoteLargeImagePath;
	}

	public String getRemoteSmallImagePath() {
		return remoteSmallImagePath;
	}

	public String getRemoteThumbImagePath() {
		return remoteThumbImagePath;
	}
}
