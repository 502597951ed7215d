/*
 * Keeps one shared set of design values for the profile on screen, reached through getInstance.
 * setCurrentProfile hands the hub id, app key and home text colour to AppDetails and asks the home
 * screen to reload when the hub changed. Because of that, their setters must run before it is
 * called. Every other getter reads back the last value its setter stored, with no link to
 * AppDetails.
 */
package com.evrelio.nswcaravan.builder;

import android.graphics.Color;

import com.evrelio.nswcaravan.content.AppDetails;

/**
 * The current design profile's values, copied in by PreviewManager.updateToProfile and read by
 * the UI. Setters store "" for null (old saved profiles can hold nulls) so getters never return
 * null. Colours that the UI needs as ints are parsed once, in their setters (0 when unusable).
 */
public class PreviewApp {

	/**
	 * Created lazily by getInstance and never replaced, so every caller reads and writes the same
	 * values.
	 */
	private static PreviewApp instance;

	/**
	 * Set only through enablePreview and read through isPreview.
	 */
	private boolean preview;
	/**
	 * Index last passed to setCurrentProfile.
	 */
	private int currentProfile;

	/**
	 * String fields start as "", so getters return non-null values even before any setter runs.
	 */
	private String prvId = "", analyticsID = "", appName = "", hubId = "", appDescription = "", appKey = "", endDate = "", dateAdded = "", dateUpdated = "";
	/**
	 * 0 until set; the setters store each value as given, with no check tying days, hours and
	 * minutes together.
	 */
	private int daysLeft, hoursLeft, minsLeft;
	private String ssAlignment = "", ssTagLine = "", ssTextColor = "", ssBkgdColor = "", ssDateAdded = "", ssDateUpdated = "", ssImgURL = "", ssImgLCL = "";
	private String spTextColor = "", spBkgdColor = "", spDivColor = "", spDateAdded = "", spDateUpdated = "";
	/**
	 * Stored as given, with no range check.
	 */
	private double spBkgOpacity;
	private String spBkgImageURL = "", spBkgImageLCL = "", spBkgOrigFilename = "", spBkgDateAdded = "", spBkgDateUpdated = "";
	private String spXImageURL = "", spXImageLCL = "", spXOrigFileName = "", spXDateAdded = "", spXDateUpdated = "";
	private String spMnImageURL = "", spMnImageLCL = "", spMnOrigFileName = "", spMnDateAdded = "", spMnDateUpdated = "";
	private String spHImageURL = "", spHImageLCL = "", spHOrigFileName = "", spHDateAdded = "", spHDateUpdated = "";
	private String ewPreLoader = "", ewBkImageURL = "", ewBkImageLCL = "", ewShImageURL = "", ewShImageLCL = "", ewTxtCol = "", ewBannerCol = "", ewDivCol = "", ewDateAdded = "", ewUpdated = "";
	/**
	 * hsBkgColor holds a parsed colour int, 0 when the profile text was empty or unreadable;
	 * hsBtnPadding is stored as given.
	 */
	private int hsBtnPadding, hsBkgColor;
	/**
	 * Both are false until set, and while hsDisplayOnStart is false, hideHSEnabled returns true.
	 */
	private boolean hsDisplayOnStart, hsBtnShadow;
	private String hsBtnAlign = "", hsMBtnLayout = "", hsTPBtnLayout = "", hsTLBtnLayout = "", hsTxtColor = "", hsDateAdded = "", hsUpdated = "";
	private String hsLSImgURL = "", hsLSImgLCL = "", hsLSOrigFileName = "", hsLSImgDateAdded = "", hsLSImgUpdated = "", hsLSScaledImg = "";
	private String hsPTImgURL = "", hsPTImgLCL = "", hsPTOrigFileName = "", hsPTImgDateAdded = "", hsPTImgUpdated = "", hsPTScaledImg = "";
	/**
	 * Parsed colour ints. 0 stands for both a missing colour and fully transparent black, so a
	 * caller cannot tell the two apart.
	 */
	private int mvTitleCol, mvHdrCol, mvDateCol;
	private String mvBkgdCol = "", mvBrdrCol = "", mvDateAdded = "", mvDateUpdated = "", mvImgURL = "", mvImgLCL = "", mvOrigFileName = "", mvImgDateAdded = "", mvImgUpdated = "";
	private String avBrdrCol = "", avTitleCol = "", avBodyCol = "", avDateAdded = "", avUpdated = "", avBKImgURL = "", avBKImgLCL = "", avBackIcon = "";
	private String rmImgURL = "", rmImgLCL = "", rmOrigFilename = "", rmDateAdded = "", rmUpdated = "";

	/**
	 * synchronized lets only one thread create the instance, even when several call this first at
	 * the same time.
	 */
	public static synchronized PreviewApp getInstance() {
		if (instance == null) instance = new PreviewApp();
		return instance;
	}

	/**
	 * Reads straight from AppDetails.designProfiles, so an index outside that list throws
	 * IndexOutOfBoundsException.
	 */
	public DesignProfile getProfile(int i) { return AppDetails.designProfiles.get(i); }

	/**
	 * Makes the profile at index i current. The hub id, hub key and home text colour copied in by
	 * updateToProfile become the ones the hub calls and the home grid use.
	 */
	public void setCurrentProfile(int i) {
		currentProfile = i;
		// Computed before hubsCode is overwritten. It is true when this hub differs from the
		// current one or no hubs controller exists. For example, hubId "a" with hubsCode "a" and a
		// live controller gives false.
		boolean newHub = !hubId.equals(AppDetails.hubsCode) || AppDetails.hubsController == null;
		// These use the values last set on this object; this method stores i but never reads the
		// profile at index i.
		AppDetails.hubsCode = hubId;
		AppDetails.appkey = appKey;
		AppDetails.hsTitleColor = hsTxtColor;
		// A profile with another hub replaces the home screen's sections.
		if (newHub && AppDetails.homeScreenFragment != null) {
			// Runs only after the AppDetails fields change, so the reload sees the new hub and
			// key.
			AppDetails.homeScreenFragment.loadNewProfile();
		}
	}

	public void enablePreview(boolean b) { preview = b; }
	public boolean isPreview() { return preview; }
	/** The home screen is skipped (the hubs open on the first section) when it is not shown on start. */
	public boolean hideHSEnabled() { return !hsDisplayOnStart; }

	/**
	 * Null becomes ""; any other string, blanks included, is kept as is.
	 */
	private static String s(String v) { return v == null ? "" : v; }

	/** "#rrggbb", "rrggbb" or any Color.parseColor form; 0 when empty or unparsable. */
	private static int colour(String v) {
		// Null or blank gives 0 before parsing is tried; other text is trimmed first.
		if (v == null || v.trim().length() == 0) return 0;
		v = v.trim();
		try {
			// A missing # is added, so "ff0000" parses as "#ff0000" and gives 0xFFFF0000. A colour
			// name such as "red" also gets the prefix, becomes "#red" and returns 0.
			return Color.parseColor(v.startsWith("#") ? v : "#" + v);
		} catch (IllegalArgumentException e) {
			// Color.parseColor throws IllegalArgumentException for text it cannot read, and that
			// case is stored as 0.
			return 0;
		}
	}

	// App
	public String getPrvId() { return prvId; }	public void setPrvId(String v) { prvId = s(v); }
	public String getAnalyticsID() { return analyticsID; }	public void setAnalyticsID(String v) { analyticsID = s(v); }
	/**
	 * showSplashScreen in the base activity uses the app_name string instead when this is "".
	 */
	public String getAppName() { return appName; }	public void setAppName(String v) { appName = s(v); }
	/**
	 * setCurrentProfile compares this with AppDetails.hubsCode. A null stored here becomes "",
	 * which differs from any non-empty hubsCode and so counts as a new hub.
	 */
	public String getHubId() { return hubId; }	public void setHubId(String v) { hubId = s(v); }
	public String getAppDescription() { return appDescription; }	public void setAppDescription(String v) { appDescription = s(v); }
	/**
	 * setCurrentProfile copies this to AppDetails.appkey.
	 */
	public String getAppKey() { return appKey; }	public void setAppKey(String v) { appKey = s(v); }
	public String getEndDate() { return endDate; }	public void setEndDate(String v) { endDate = s(v); }
	public String getDateAdded() { return dateAdded; }	public void setDateAdded(String v) { dateAdded = s(v); }
	public String getDateUpdated() { return dateUpdated; }	public void setDateUpdated(String v) { dateUpdated = s(v); }
	/**
	 * These are stored as given; nothing in this class counts them down.
	 */
	public int getDaysLeft() { return daysLeft; }	public void setDaysLeft(int v) { daysLeft = v; }
	public int getHoursLeft() { return hoursLeft; }	public void setHoursLeft(int v) { hoursLeft = v; }
	public int getMinsLeft() { return minsLeft; }	public void setMinsLeft(int v) { minsLeft = v; }

	// Splash screen
	public String getSSAlignment() { return ssAlignment; }	public void setSSAlignment(String v) { ssAlignment = s(v); }
	public String getSSTagLine() { return ssTagLine; }	public void setSSTagLine(String v) { ssTagLine = s(v); }
	public String getSSTextColor() { return ssTextColor; }	public void setSSTextColor(String v) { ssTextColor = s(v); }
	public String getSSBkgdColor() { return ssBkgdColor; }	public void setSSBkgdColor(String v) { ssBkgdColor = s(v); }
	/**
	 * Date fields here and in every other group are kept as raw strings; nothing in this class
	 * parses or compares them.
	 */
	public String getSSDateAdded() { return ssDateAdded; }	public void setSSDateAdded(String v) { ssDateAdded = s(v); }
	public String getSSDateUpdated() { return ssDateUpdated; }	public void setSSDateUpdated(String v) { ssDateUpdated = s(v); }
	public String getSSImgURL() { return ssImgURL; }	public void setSSImgURL(String v) { ssImgURL = s(v); }
	public String getSSImgLCL() { return ssImgLCL; }	public void setSSImgLCL(String v) { ssImgLCL = s(v); }

	// Side panel
	public String getSPTextColor() { return spTextColor; }	public void setSPTextColor(String v) { spTextColor = s(v); }
	/**
	 * setPanelTextColor in the base activity parses this and falls back to dark grey when it is ""
	 * or unreadable.
	 */
	public String getSPBkgdColor() { return spBkgdColor; }	public void setSPBkgdColor(String v) { spBkgdColor = s(v); }
	public String getSPDivColor() { return spDivColor; }	public void setSPDivColor(String v) { spDivColor = s(v); }
	public String getSPDateAdded() { return spDateAdded; }	public void setSPDateAdded(String v) { spDateAdded = s(v); }
	public String getSPDateUpdated() { return spDateUpdated; }	public void setSPDateUpdated(String v) { spDateUpdated = s(v); }
	/**
	 * Stored as a double as given; nothing here limits it to a 0 to 1 range.
	 */
	public double getSPBkgOpacity() { return spBkgOpacity; }	public void setSPBkgOpacity(double v) { spBkgOpacity = v; }
	public String getSPBkgImageURL() { return spBkgImageURL; }	public void setSPBkgImageURL(String v) { spBkgImageURL = s(v); }
	public String getSPBkgImageLCL() { return spBkgImageLCL; }	public void setSPBkgImageLCL(String v) { spBkgImageLCL = s(v); }
	public String getSPBkgOrigFilename() { return spBkgOrigFilename; }	public void setSPBkgOrigFilename(String v) { spBkgOrigFilename = s(v); }
	public String getSPBkgDateAdded() { return spBkgDateAdded; }	public void setSPBkgDateAdded(String v) { spBkgDateAdded = s(v); }
	public String getSPBkgDateUpdated() { return spBkgDateUpdated; }	public void setSPBkgDateUpdated(String v) { spBkgDateUpdated = s(v); }
	public String getSPXImageURL() { return spXImageURL; }	public void setSPXImageURL(String v) { spXImageURL = s(v); }
	public String getSPXImageLCL() { return spXImageLCL; }	public void setSPXImageLCL(String v) { spXImageLCL = s(v); }
	public String getSPXOrigFileName() { return spXOrigFileName; }	public void setSPXOrigFileName(String v) { spXOrigFileName = s(v); }
	public String getSPXDateAdded() { return spXDateAdded; }	public void setSPXDateAdded(String v) { spXDateAdded = s(v); }
	public String getSPXDateUpdated() { return spXDateUpdated; }	public void setSPXDateUpdated(String v) { spXDateUpdated = s(v); }
	public String getSPMnImageURL() { return spMnImageURL; }	public void setSPMnImageURL(String v) { spMnImageURL = s(v); }
	public String getSPMnImageLCL() { return spMnImageLCL; }	public void setSPMnImageLCL(String v) { spMnImageLCL = s(v); }
	public String getSPMnOrigFileName() { return spMnOrigFileName; }	public void setSPMnOrigFileName(String v) { spMnOrigFileName = s(v); }
	public String getSPMnDateAdded() { return spMnDateAdded; }	public void setSPMnDateAdded(String v) { spMnDateAdded = s(v); }
	public String getSPMnDateUpdated() { return spMnDateUpdated; }	public void setSPMnDateUpdated(String v) { spMnDateUpdated = s(v); }
	public String getSPHImageURL() { return spHImageURL; }	public void setSPHImageURL(String v) { spHImageURL = s(v); }
	public String getSPHImageLCL() { return spHImageLCL; }	public void setSPHImageLCL(String v) { spHImageLCL = s(v); }
	public String getSPHOrigFileName() { return spHOrigFileName; }	public void setSPHOrigFileName(String v) { spHOrigFileName = s(v); }
	public String getSPHDateAdded() { return spHDateAdded; }	public void setSPHDateAdded(String v) { spHDateAdded = s(v); }
	public String getSPHDateUpdated() { return spHDateUpdated; }	public void setSPHDateUpdated(String v) { spHDateUpdated = s(v); }

	// External web view
	public String getEWPreLoader() { return ewPreLoader; }	public void setEWPreLoader(String v) { ewPreLoader = s(v); }
	public String getEWBkImageURL() { return ewBkImageURL; }	public void setEWBkImageURL(String v) { ewBkImageURL = s(v); }
	public String getEWBkImageLCL() { return ewBkImageLCL; }	public void setEWBkImageLCL(String v) { ewBkImageLCL = s(v); }
	public String getEWShImageURL() { return ewShImageURL; }	public void setEWShImageURL(String v) { ewShImageURL = s(v); }
	public String getEWShImageLCL() { return ewShImageLCL; }	public void setEWShImageLCL(String v) { ewShImageLCL = s(v); }
	public String getEWTxtCol() { return ewTxtCol; }	public void setEWTxtCol(String v) { ewTxtCol = s(v); }
	public String getEWBannerCol() { return ewBannerCol; }	public void setEWBannerCol(String v) { ewBannerCol = s(v); }
	public String getEWDivCol() { return ewDivCol; }	public void setEWDivCol(String v) { ewDivCol = s(v); }
	public String getEWDateAdded() { return ewDateAdded; }	public void setEWDateAdded(String v) { ewDateAdded = s(v); }
	public String getEWUpdated() { return ewUpdated; }	public void setEWUpdated(String v) { ewUpdated = s(v); }

	// Home screen
	public int getHSBtnPadding() { return hsBtnPadding; }	public void setHSBtnPadding(int v) { hsBtnPadding = v; }
	/**
	 * hsDisplayOnStart() and hideHSEnabled() read the same flag with opposite meaning.
	 */
	public boolean hsDisplayOnStart() { return hsDisplayOnStart; }	public void setHSDisplayOnStart(boolean v) { hsDisplayOnStart = v; }
	public boolean isHSBtnShadowOn() { return hsBtnShadow; }	public void setHSBtnShadow(boolean v) { hsBtnShadow = v; }
	public String getHSBtnAlign() { return hsBtnAlign; }	public void setHSBtnAlign(String v) { hsBtnAlign = s(v); }
	public String getHSMBtnLayout() { return hsMBtnLayout; }	public void setHSMBtnLayout(String v) { hsMBtnLayout = s(v); }
	public String getHSTPBtnLayout() { return hsTPBtnLayout; }	public void setHSTPBtnLayout(String v) { hsTPBtnLayout = s(v); }
	public String getHSTLBtnLayout() { return hsTLBtnLayout; }	public void setHSTLBtnLayout(String v) { hsTLBtnLayout = s(v); }
	/**
	 * Takes a string but stores and returns the parsed int, so the colour text cannot be read
	 * back.
	 */
	public int getHSBkgColor() { return hsBkgColor; }	public void setHSBkgColor(String v) { hsBkgColor = colour(v); }
	/**
	 * Kept as a string; setCurrentProfile copies it to AppDetails.hsTitleColor without parsing.
	 */
	public String getHSTxtColor() { return hsTxtColor; }	public void setHSTxtColor(String v) { hsTxtColor = s(v); }
	public String getHSDateAdded() { return hsDateAdded; }	public void setHSDateAdded(String v) { hsDateAdded = s(v); }
	public String getHSUpdated() { return hsUpdated; }	public void setHSUpdated(String v) { hsUpdated = s(v); }
	public String getHSLSImgURL() { return hsLSImgURL; }	public void setHSLSImgURL(String v) { hsLSImgURL = s(v); }
	public String getHSLSImgLCL() { return hsLSImgLCL; }	public void setHSLSImgLCL(String v) { hsLSImgLCL = s(v); }
	public String getHSLSOrigFileName() { return hsLSOrigFileName; }	public void setHSLSOrigFileName(String v) { hsLSOrigFileName = s(v); }
	public String getHSLSImgDateAdded() { return hsLSImgDateAdded; }	public void setHSLSImgDateAdded(String v) { hsLSImgDateAdded = s(v); }
	public String getHSLSImgUpdated() { return hsLSImgUpdated; }	public void setHSLSImgUpdated(String v) { hsLSImgUpdated = s(v); }
	/**
	 * The scaled image values are stored like the others, "" for null, with no link to the URL or
	 * local path.
	 */
	public String getHSLSScaledImg() { return hsLSScaledImg; }	public void setHSLSScaledImg(String v) { hsLSScaledImg = s(v); }
	public String getHSPTImgURL() { return hsPTImgURL; }	public void setHSPTImgURL(String v) { hsPTImgURL = s(v); }
	public String getHSPTImgLCL() { return hsPTImgLCL; }	public void setHSPTImgLCL(String v) { hsPTImgLCL = s(v); }
	public String getHSPTOrigFileName() { return hsPTOrigFileName; }	public void setHSPTOrigFileName(String v) { hsPTOrigFileName = s(v); }
	public String getHSPTImgDateAdded() { return hsPTImgDateAdded; }	public void setHSPTImgDateAdded(String v) { hsPTImgDateAdded = s(v); }
	public String getHSPTImgUpdated() { return hsPTImgUpdated; }	public void setHSPTImgUpdated(String v) { hsPTImgUpdated = s(v); }
	public String getHSPTScaledImg() { return hsPTScaledImg; }	public void setHSPTScaledImg(String v) { hsPTScaledImg = s(v); }

	// Menu view (the article list)
	public String getMVBkgdCol() { return mvBkgdCol; }	public void setMVBkgdCol(String v) { mvBkgdCol = s(v); }
	public String getMVBrdrCol() { return mvBrdrCol; }	public void setMVBrdrCol(String v) { mvBrdrCol = s(v); }
	/**
	 * Returns a parsed int, while mvBkgdCol and mvBrdrCol in the same group stay strings for
	 * callers to parse.
	 */
	public int getMVHdrCol() { return mvHdrCol; }	public void setMVHdrCol(String v) { mvHdrCol = colour(v); }
	public int getMVTitleCol() { return mvTitleCol; }	public void setMVTitleCol(String v) { mvTitleCol = colour(v); }
	public int getMVDateCol() { return mvDateCol; }	public void setMVDateCol(String v) { mvDateCol = colour(v); }
	public String getMVDateAdded() { return mvDateAdded; }	public void setMVDateAdded(String v) { mvDateAdded = s(v); }
	public String getMVDateUpdated() { return mvDateUpdated; }	public void setMVDateUpdated(String v) { mvDateUpdated = s(v); }
	public String getMVImgURL() { return mvImgURL; }	public void setMVImgURL(String v) { mvImgURL = s(v); }
	public String getMVImgLCL() { return mvImgLCL; }	public void setMVImgLCL(String v) { mvImgLCL = s(v); }
	public String getMVOrigFileName() { return mvOrigFileName; }	public void setMVOrigFileName(String v) { mvOrigFileName = s(v); }
	public String getMVImgDateAdded() { return mvImgDateAdded; }	public void setMVImgDateAdded(String v) { mvImgDateAdded = s(v); }
	public String getMVImgUpdated() { return mvImgUpdated; }	public void setMVImgUpdated(String v) { mvImgUpdated = s(v); }

	// Article view
	public String getAVBrdrCol() { return avBrdrCol; }	public void setAVBrdrCol(String v) { avBrdrCol = s(v); }
	/**
	 * Article view colours stay strings; unlike the menu view colours, none of them is parsed
	 * here.
	 */
	public String getAVTitleCol() { return avTitleCol; }	public void setAVTitleCol(String v) { avTitleCol = s(v); }
	public String getAVBodyCol() { return avBodyCol; }	public void setAVBodyCol(String v) { avBodyCol = s(v); }
	public String getAVDateAdded() { return avDateAdded; }	public void setAVDateAdded(String v) { avDateAdded = s(v); }
	public String getAVUpdated() { return avUpdated; }	public void setAVUpdated(String v) { avUpdated = s(v); }
	public String getAVBKImgURL() { return avBKImgURL; }	public void setAVBKImgURL(String v) { avBKImgURL = s(v); }
	public String getAVBKImgLCL() { return avBKImgLCL; }	public void setAVBKImgLCL(String v) { avBKImgLCL = s(v); }
	public String getAVBackIcon() { return avBackIcon; }	public void setAVBackIcon(String v) { avBackIcon = s(v); }

	// Read-more icon
	public String getRMImgURL() { return rmImgURL; }	public void setRMImgURL(String v) { rmImgURL = s(v); }
	public String getRMImgLCL() { return rmImgLCL; }	public void setRMImgLCL(String v) { rmImgLCL = s(v); }
	/**
	 * The read-more values follow the same rule as the other groups: each setter stores "" for
	 * null and keeps any other string unchanged.
	 */
	public String getRMOrigFilename() { return rmOrigFilename; }	public void setRMOrigFilename(String v) { rmOrigFilename = s(v); }
	public String getRMDateAdded() { return rmDateAdded; }	public void setRMDateAdded(String v) { rmDateAdded = s(v); }
	public String getRMUpdated() { return rmUpdated; }	public void setRMUpdated(String v) { rmUpdated = s(v); }
}
