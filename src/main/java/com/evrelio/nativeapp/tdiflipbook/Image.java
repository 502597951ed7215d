/*
 * Holds one shared set of image data, an id, a URL and a page width and height, reached through a
 * lazily created singleton.
 */
package com.evrelio.nativeapp.tdiflipbook;

public class Image {
	// Fields
	String imgId;
    int pageWidth;
    int pageHeight;
    
    String imgUrl;
    
    private static Image instance = null;

    /**
     * Synchronized so two threads calling it at the same time cannot each create an instance.
     */
    public static synchronized Image getInstance() {
        if (instance == null) {
            instance = new Image();
        }

        return instance;
    }
    
    // Getters and Setters
    public void setImgId(String imgIdIn) {
		this.imgId = imgIdIn;
	}
	
	public String getImgId() {
		return this.imgId;
	}
	
	public void setPageWidth(int pageWidthIn) {
		this.pageWidth = pageWidthIn;
	}
	
	public int getPageWidth() {
		return this.pageWidth;
	}
	
	public void setPageHeight(int pageHeightIn) {
		this.pageHeight = pageHeightIn;
	}
	
	public int getPageHeight() {
		return this.pageHeight;
	}
	
	public void setImgUrl(String imgUrlIn) {
		this.imgUrl = imgUrlIn;
	}
	
	public String getImgUrl() {
		return this.imgUrl;
	}
}
