/*
 * Holds one design profile as a flat set of public fields, mostly strings for colours, image file
 * names, local paths, URLs and dates grouped by name prefix, plus a few flags, counters and an
 * opacity. It implements Serializable so a whole profile can be written and read back as one
 * object. The no-argument constructor fills almost every string, so a freshly built profile has no
 * null strings.
 */
package com.evrelio.nswcaravan.builder;

import java.io.Serializable;

public class DesignProfile implements Serializable{

	/**
	 * Fixed serial id: changing it makes streams written with the old value fail to deserialize.
	 * Deserialization runs neither this class's constructor nor its field initializers, so fields
	 * absent from an older stream come back null, 0 or false, not the defaults set here.
	 */
	private static final long serialVersionUID = 4651499739147053438L;
	
	/**
	 * The "#ffffff" initializer runs first, but the constructor then sets this field to "", so a
	 * new profile's body colour is empty.
	 */
	public String av_bodyColor = "#ffffff";
	public String av_titleColor, av_borderColor, mv_imgDateUpdated, mv_imgDateAdded, mv_origFilename;
	public String mv_imgLCL, mv_imgURL, mv_dateUpdated, mv_dateAdded, hs_pt_imgDateUpdated, hs_pt_imgDateAdded;
	public String hs_pt_origFileName, hs_pt_imgLCL, hs_scaledPt_img, hs_pt_imgURL, hs_ls_imgDateUpdated, hs_ls_imgDateAdded;
	public String hs_ls_origFileName, hs_ls_imgLCL, hs_scaledls_img, hs_ls_imgURL, hs_dateUpdated, hs_dateAdded, hs_btnAlign;
	public String hs_tlBtnLayout, hs_tpBtnLayout, hs_mBtnLayout, ew_shDateUpdated, ew_shDateAdded, ew_shOrigFilename;
	public String ew_shImgLCL, ew_shImgURL, ewBk_dateUpdated, ewBk_dateAdded, ewBk_origFilename, ewBk_imgLCL, ewBk_imgURL;
	public String ew_dateUpdated, ew_dateAdded, ew_preloader, spBkg_dateUpdated, spBkg_dateAdded, spBkg_origFilename, spBkg_imgLCL;
	public String spBkg_imgURL, spH_dateUpdated, spH_dateAdded, spH_origFilename, spH_imgLCL, spH_imgURL, spMn_dateUpdated;
	public String spMn_dateAdded, spMn_origFilename, spMn_imgLCL, spMn_imgURL, spX_dateUpdated, spX_dateAdded, spX_origFilename;
	public String spX_imgLCL, spX_imgURL, sp_dateUpdated, sp_dateAdded, sp_dividerColour, sp_bkgdColour, ss_imgLCL;
	public String ss_imgURL, ss_dateUpdated, ss_dateAdded, ss_tagLine, ss_alignment, p_updated, p_added, p_hubAppKey;
	public String p_appHubId, p_appDescription, p_appName, origURL, uniqueID, app_id;
	/**
	 * The numeric fields keep their declared zero values; the constructor does not touch them.
	 */
	public double spBkg_opacity = 0.0;
	public boolean menuEnabled, hs_displayOnStart, hs_btnShadow;
	public int hs_btnPadding = 0;
	public boolean isSuccess;
	public String av_dateUpdated, av_dateAdded, mv_dateColor, mv_titleColor, mv_headerColor, mv_borderColor, mv_bkgdColor;
	public String hs_txtColor, hs_bkgdColor, ew_dividerColor, ew_bannerColor, ew_txtColor, sp_txtColour, ss_backgroundColor, ss_txtColor;
	public String p_endDate;

	/**
	 * Remaining-time counters start at zero; nothing in this class derives them from p_endDate.
	 */
	public int p_minutesRemaining = 0, p_hoursRemaining = 0, p_daysRemaining = 0;
	/**
	 * Fields from here down get "" at their declaration instead of in the constructor, which gives
	 * new instances the same result.
	 */
	public String analyticsID = "";
	public String av_rmDateUpdated = "", av_rmDateAdded = "", av_rmOrigFilename = "";
	public String av_rmImgLCL = "", av_rmImgURL = "";
	public String avBk_dateUpdated = "", avBk_dateAdded = "", avBk_origFilename = "";
	public String avBk_imgLCL = "", avBk_imgURL = "";
	
	/**
	 * Sets every string declared without an initializer, first to "", and resets the four booleans
	 * to false, which they already hold by default.
	 */
	public DesignProfile(){
		
		av_bodyColor = ""; av_titleColor = ""; av_borderColor = ""; mv_imgDateUpdated = ""; mv_imgDateAdded = "";
		mv_origFilename = ""; mv_imgLCL = ""; mv_imgURL = ""; mv_dateUpdated = ""; mv_dateAdded = "";
		hs_pt_imgDateUpdated = ""; hs_pt_imgDateAdded = ""; hs_pt_origFileName = ""; hs_pt_imgLCL = ""; hs_scaledPt_img = "";
		hs_pt_imgURL = ""; hs_ls_imgDateUpdated = ""; hs_ls_imgDateAdded = ""; hs_ls_origFileName = ""; hs_ls_imgLCL = ""; 
		hs_scaledls_img = ""; hs_ls_imgURL = ""; hs_dateUpdated = ""; hs_dateAdded = ""; hs_btnAlign = "";
		hs_tlBtnLayout = ""; hs_tpBtnLayout = ""; hs_mBtnLayout = ""; ew_shDateUpdated = ""; ew_shDateAdded = "";
		ew_shOrigFilename = ""; ew_shImgLCL = ""; ew_shImgURL = ""; ewBk_dateUpdated = ""; ewBk_dateAdded = ""; ewBk_origFilename = "";
		ewBk_imgLCL = ""; ewBk_imgURL = ""; ew_dateUpdated = ""; ew_dateAdded = ""; ew_preloader = ""; spBkg_dateUpdated = "";
		spBkg_dateAdded = ""; spBkg_origFilename = ""; spBkg_imgLCL = ""; spBkg_imgURL = ""; spH_dateUpdated = ""; spH_dateAdded = "";
		spH_origFilename = ""; spH_imgLCL = ""; spH_imgURL = ""; spMn_dateUpdated = ""; spMn_dateAdded = ""; spMn_origFilename = "";
		spMn_imgLCL = ""; spMn_imgURL = ""; spX_dateUpdated = ""; spX_dateAdded = ""; spX_origFilename = ""; spX_imgLCL = "";
		spX_imgURL = ""; sp_dateUpdated = ""; sp_dateAdded = ""; sp_dividerColour = ""; sp_bkgdColour = ""; ss_imgLCL = "";
		ss_imgURL = ""; ss_dateUpdated = ""; ss_dateAdded = ""; ss_tagLine = ""; ss_alignment = ""; p_updated = ""; 
		p_added = ""; p_hubAppKey = ""; p_appHubId = ""; p_appDescription = ""; p_appName = ""; origURL ="";
		uniqueID = ""; app_id = "";
		
		menuEnabled = false; hs_displayOnStart = false; hs_btnShadow = false; isSuccess = false;
		
		av_dateUpdated = ""; av_dateAdded = ""; 
		
		// This later group of strings defaults to "#ffffff" rather than "", and p_endDate to the
		// string "0".
		mv_dateColor = "#ffffff"; mv_titleColor = "#ffffff"; mv_headerColor = "#ffffff"; mv_borderColor = "#ffffff";
		mv_bkgdColor = "#ffffff"; hs_txtColor = "#ffffff"; hs_bkgdColor = "#ffffff"; ew_dividerColor = "#ffffff";
		ew_bannerColor = "#ffffff"; ew_txtColor = "#ffffff"; sp_txtColour = "#ffffff"; ss_backgroundColor = "#ffffff";
		ss_txtColor = "#ffffff"; p_endDate = "0";
	}
}
