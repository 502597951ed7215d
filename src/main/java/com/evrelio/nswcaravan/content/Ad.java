/*
 * Holds the display settings for one ad: portrait and landscape image sources, a link, an optional
 * timeout, colours, heading and skip text, and whether the link is external. Values are set only
 * through a constructor and read back through getters. The no-argument form gives empty strings, a
 * zero timeout and false.
 */
package com.evrelio.nswcaravan.content;

public class Ad {
	private String background = "";
	private String textColour = "";
	private String headText = "";
	private String skipText = "";
	
	private Boolean external = false;
	
	
	private String sourceP;
	private String sourceL;
	private String url;
	private long timeout;
	
	
	public Ad(){
		sourceP 	= "";
		sourceL		= "";
		url			= "";
		timeout		= 0;
		background 	= "";
		textColour 	= "";
		headText 	=  "";
		skipText 	=  "";
		external    = false;
	}
	
	/**
	 * AdQueue's parser builds each ad with this constructor, passing empty strings and 0 for any
	 * attribute the ad tag lacks.
	 */
	public Ad(String iSourceP, String iSourceL, String iUrl, long iTimeout, String iBackground , String itextColor,String iheadText, String iskipText,Boolean iExternal){
		sourceP 	= iSourceP;
		sourceL		= iSourceL;
		url			= iUrl;
		timeout		= iTimeout;
		background 	= iBackground;
		textColour 	= itextColor;
		headText 	= iheadText;
		skipText 	= iskipText;
		external    = iExternal;
		
	}
	
	/**
	 * Same as the full constructor, but the timeout is fixed at 0, so timeout() reports false.
	 */
	public Ad(String iSourceP, String iSourceL, String iUrl, String iBackground , String itextColor,String iheadText, String iskipText,Boolean iExternal){
		sourceP 	= iSourceP;
		sourceL		= iSourceL;
		url			= iUrl;
		timeout		= 0;
		background 	= iBackground;
		textColour 	= itextColor;
		headText 	= iheadText;
		skipText 	= iskipText;
		external    = iExternal;
		
	}
	
	public String getSourceP(){
		return sourceP;
	}
	
	public String getSourceL(){
		return sourceL;
	}
	
	public String getUrl(){
		return url;
	}
	
	/**
	 * Any nonzero value counts as a timeout, negatives included.
	 */
	public boolean timeout(){
		return timeout!=0;
	}
	
	public long getTimeout(){
		return timeout;
	}
	
	public String getBackground(){
		return background;
	}
	
	public String getTextColour(){
		return textColour;
	}
	
	public String getHeadText(){
		return headText;
	}
	
	public String getSkipText(){
		return skipText;
	}
	
	/**
	 * Returns the boxed value as passed in, so an ad built with a null flag yields null here.
	 */
	public Boolean isExternal(){
		return external;
	}

}
