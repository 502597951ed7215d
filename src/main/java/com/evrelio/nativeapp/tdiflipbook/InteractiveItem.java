/*
 * Describes one interactive element placed on a flipbook page: its kind, position, size, rotation,
 * remote and local link targets, poster, video type, hotspot look, panel size and auto-start flag,
 * plus, for galleries, an ordered list of image entries. Fields are plain values set and read
 * through getters and setters. The only logic is the gallery list, which stays null until
 * initGallery creates it, and the random id drawn when an item is constructed.
 */
package com.evrelio.nativeapp.tdiflipbook;

import java.util.ArrayList;
import java.util.Random;

public class InteractiveItem {
	// Fields
	String type;
	int pageNo;
	int posX;
	int posY;
	int widthItem;
	int heightItem;
	/**
	 * Boxed, so an item whose rotation was never set returns null, not 0.
	 */
	Float rotation;
	String target;
	String localTarget;
	String adLink;
	String poster;
	String localPoster;
	String hashOne;
	String hashTwo;
	String videoType;
	String targetEmail;
	String textContent;
	String analyticsLabel;
	String hotspotType;
	String hotspotColor;
	/**
	 * Boxed like rotation; null until setHotspotAlpha is called.
	 */
	Float hsAplha;
	int panelW;
	int panelH;
	/**
	 * Boxed Boolean defaulting to false, so getAutoStart returns false rather than null unless a
	 * setter passes null.
	 */
	Boolean autoStart = false; //default false;
	
	// Variable to uniquely identify the object. Assign any random number to start with
	Random r = new Random();
	/**
	 * nextInt(60657766) yields 0 to 60657765, so ids run from 1 to 60657766 and are never zero.
	 */
	int interItemId = r.nextInt(60657766) + 1;
	
    ArrayList<ImgGalleryItem> galleryItems;
    
	// Getters and Setters
    public void setType(String typeIn){
    	this.type=typeIn;
    }
    
    public String getType(){
    	return this.type;
    }
    
    public void setHotspotType(String hotspotTypeIn){
    	this.hotspotType=hotspotTypeIn;
    }
    
    public String getHotspotType(){
    	return this.hotspotType;
    }
    
    public void setPageNo(int pageNoIn) {
    	this.pageNo=pageNoIn;
	}
    
	public int getPageNo(){
		return this.pageNo;
	}
    
	public void setInterItemId() {
		this.interItemId=interItemId;
	}
    
	public int getInterItemId(){
		return this.interItemId;
	}
    
	public void setPosX(int posXIn) {
		this.posX=posXIn;
	}
    
	public int getPosX(){
		return this.posX;
	}
	
	public void setPosY(int posYIn) {
		this.posY=posYIn;
	}
    
	public int getPosY(){
		return this.posY;
	}
	
	public void setWidthItem(int widthItemIn){
		this.widthItem=widthItemIn;
	}
    
	public int getWidthItem(){
		return this.widthItem;
	}
	
	public void setHeightItem(int heightItemIn){
		this.heightItem=heightItemIn;
	}
    
	public int getHeightItem(){
		return this.heightItem;
	}
	
	public void setRotation(Float rotationIn){
		this.rotation=rotationIn;
	}
    
	public Float getRotation(){
		return this.rotation;
	}
	
	public void setTarget(String targetIn){
		this.target=targetIn;
	}
    
	public String getTarget(){
		return this.target;
	}
	public void setLocalTarget(String targetIn){
		this.localTarget=targetIn;
	}
    
	public String getLocalTarget(){
		return this.localTarget;
	}
	
	public void setAdLink(String adLinkIn){
		this.adLink=adLinkIn;
	}
    
	public String getAdLink(){
		return this.adLink;
	}
	
	public void setPoster(String posterIn){
		this.poster=posterIn;
	}
	public String getPoster(){
		return this.poster;
	}
	
	public void setLocalPoster(String lPosterIn){
		this.localPoster=lPosterIn;
	}
	public String getLocalPoster(){
		return this.localPoster;
	}
	
	public void setHashOne(String hashOneIn){
		this.hashOne=hashOneIn;
	}
	public String getHashOne(){
		return this.hashOne;
	}
	
	public void setHashTwo(String hashTwoIn){
		this.hashTwo=hashTwoIn;
	}
	
	public String getHashTwo(){
		return this.hashTwo;
	}
	
	public void setVideoType(String videoTypeIn){
		this.videoType=videoTypeIn;
	}
	
	public String getVideoType(){
		return this.videoType;
	}
	
	public void setTargetEmail(String targetEmailIn) {
		this.targetEmail=targetEmailIn;
	}
	public String getTargetEmail(){
		return this.targetEmail;
	}
	
	public void setTextContent(String txtIn) {
		this.textContent=txtIn;
	} 
	public String getTextContent(){
		return this.textContent;
	}
	
	public void setAnalyticsLabel(String analyticsLabelIn) {
		this.analyticsLabel=analyticsLabelIn;
	}
	public String getAnalyticsLabel(){
		return this.analyticsLabel;
	}
	
	// To store image gallery items
	public void initGallery() {
		// Must run before any gallery item is added; calling it again discards the items already
		// stored.
		this.galleryItems=new ArrayList<ImgGalleryItem>();
	}
	
	public void addGalleryItemToArray(ImgGalleryItem itemIn) {
		// Without initGallery the item is dropped silently rather than throwing.
		if(galleryItems!=null) {
			this.galleryItems.add(itemIn);
		}
	}
	
	public ImgGalleryItem getGalleryItem(int i) {
		ImgGalleryItem imgItem = null;
		// Positions are zero-based here; a position at or past the end, or a missing list, gives
		// null instead of an exception.
		if(galleryItems!=null && galleryItems.size()>i) {
			imgItem = this.galleryItems.get(i);
		}
		return imgItem;
	}
	
	public void setGalleryItemDesc(int i, String txt) {
		// Unlike getGalleryItem, the index here is one-based: i = 1 updates the first entry, and
		// an i greater than the list size is ignored.
		if(galleryItems!=null && galleryItems.size()>i-1) {
			galleryItems.get(i-1).imgDesc=txt;
		}
	}
	
	public void setHotspotColor(String colIn){
		this.hotspotColor=colIn;
	}
	
	public String getHotspotColor(){
		return this.hotspotColor;
	}
	
	public void setHotspotAlpha(Float alphaIn){
		this.hsAplha=alphaIn;
	}
	
	public Float getHotspotAlpha(){
		return this.hsAplha;
	}
	
	public void setPanelHeight(int hIn){
		this.panelH=hIn;
	}
	
	public void setPanelWidth(int wIn){
		this.panelW=wIn;
	}
	
	public int getPanelH(){
		return this.panelH;
	}
	
	public int getPanelW(){
		return this.panelW;
	}
	
	public void setAutoStart(Boolean autoIn){
		this.autoStart=autoIn;
	}
	public Boolean getAutoStart(){
		return this.autoStart;
	}
	
	

	/**
	 * Non-static inner class, so each entry is created through an InteractiveItem instance, as
	 * addGalleryItem does, and keeps a reference to it.
	 */
	public class ImgGalleryItem {
		// Fields
		String imgPath;
		String localPath;
		String imgLink;
		String imgThumbnail;
		String localThumb;
		String imgTitle;
		String imgDesc;
		
		// constructor method
		public ImgGalleryItem(String pathIn, String localPathIn, String linkIn, String thumbIn, 
				String localThumbIn, String titleIn, String descIn) {
			this.imgPath=pathIn;
			this.localPath=localPathIn;
			this.imgLink=linkIn;
			this.imgThumbnail=thumbIn;
			this.localThumb=localThumbIn;
			this.imgTitle=titleIn;
			this.imgDesc=descIn;
		}
	}
	
	/**
	 * Wraps the seven strings in an entry and appends it, so the entry is likewise dropped if
	 * initGallery has not been called.
	 */
	public void addGalleryItem(String pathIn, String localPath, String linkIn, String thumbIn, 
			String localThumbIn, String titleIn, String descIn) {
		InteractiveItem.ImgGalleryItem itm =  new InteractiveItem.ImgGalleryItem(pathIn, localPath, 
				linkIn, thumbIn, localThumbIn, titleIn, descIn);
		addGalleryItemToArray(itm);
	}
	
}
