/*
 * Turns a design-profile JSON response into an entry in AppDetails.designProfiles and then applies
 * that entry to the PreviewApp singleton. addProfile starts a background HTTP fetch through
 * HttpGetter when the network is up, or re-parses the last stored response when the app is
 * offline. Either way, createDesignProfileFromJSON does the parsing. It then hands standard and
 * child apps to updateToProfile, and master apps to the ParentAppController. Images named in the
 * design are fetched through saveImageForOffline, keyed by the MD5 of their URL, and recorded in a
 * static map that is serialized to the cache directory. Almost all state is held in static
 * AppDetails fields, and AsyncTask.execute must be called from the main thread, so the entry
 * points are meant to run there.
 */
package com.evrelio.nswcaravan.builder;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.evrelio.nswcaravan.R;
import com.evrelio.nswcaravan.activity.BaseViewActivity;
import com.evrelio.nswcaravan.content.AppDetails;
import com.evrelio.nswcaravan.content.CustomEventTracker;
import com.evrelio.nswcaravan.content.ImageDownloader;
import com.evrelio.nswcaravan.content.NotificationsController;
import com.evrelio.nswcaravan.enterprise.ParentAppController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the class is never instantiated. loadingProfileURL, retreivedData and
 * imgMap carry state between starting a fetch, finishing it on the main thread and later parses.
 */
public class PreviewManager {
	/**
	 * URL of the most recent online fetch. parseDPJSon sets it and onPostExecute reads it back as
	 * the origURL of the parsed profile. A second fetch started before the first one finishes
	 * replaces it, and the earlier completion then reads the newer value.
	 */
	public static String loadingProfileURL = "";
		
	// load a new design from the JSON at the URL provided
	public static void addProfile (String jsonURLIn) throws URISyntaxException, MalformedURLException { 				
	    if (jsonURLIn != ""){
	    	// When the network is up this returns before any profile exists, because parsing waits
	    	// for HttpGetter to finish.
	    	parseDPJSon(jsonURLIn);
	    }
	}	

	/**
	 * Chooses between a live fetch and re-parsing stored data. With a network, the JSON arrives
	 * later in HttpGetter.onPostExecute. Without one but with loadOfflineApp set, the stored
	 * response for the current mode is parsed at once. With neither, nothing happens and no dialog
	 * is shown.
	 */
	private static void parseDPJSon (String jsnURL) throws URISyntaxException, MalformedURLException {		
		if (AppDetails.isNetworkAvailable(AppDetails.appContext)) {
		
		// new URL throws MalformedURLException for a string it cannot read as a URL. This happens
		// before any task starts, and the exception goes back to the caller of addProfile.
		URL url = new URL(jsnURL);
		HttpGetter runner = new HttpGetter();
		runner.execute(url);
		// Set after execute. onPostExecute runs on the main thread, so it cannot run before this
		// method returns, and the value is already in place when the response is parsed.
		loadingProfileURL = jsnURL;	
		
		} else if (AppDetails.loadOfflineApp){		
			try {
				// A currentMode of "child" selects the last child response, which the child branch
				// of createDesignProfileFromJSON stores. Any other mode uses the last parent
				// response, which the parent branch stores.
				if (AppDetails.currentMode.contentEquals("child")){
					createDesignProfileFromJSON(AppDetails.lastLoadChildData, AppDetails.lastLoadChildProfileURL);
				} else {
					createDesignProfileFromJSON(AppDetails.lastLoadData, AppDetails.lastLoadProfileURL);
				}					
			
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} 										
		}
	}
	
	/**
	 * Parses one response into the profile list and applies it. Index i is either an existing
	 * profile with the same origURL (a refresh, which keeps that profile's uniqueID) or a new slot
	 * at the end of the list. The response must contain the exact text "isSuccess":true or
	 * "success":true. Otherwise, or on a JSONException, a new entry is removed and the retry
	 * dialog gets the same response and URL. An expired preview instead hands i to the loading
	 * controller's deleteProfile.
	 */
	public static void createDesignProfileFromJSON (String jsonIn, String origURL) throws InstantiationException, IllegalAccessException, ClassNotFoundException { 

		boolean isRefresh = false;
		JSONObject jsnData;
		// Starts at the list size, which is the index a new profile will take; the refresh search
		// below may lower it.
		int i = AppDetails.designProfiles.size();
		String newProfileID = "";
		String parName = "";
		// Cleared here so that updateToProfile, reached later in this same call, can make the
		// parsed profile current when shouldAppLoad is set.
		AppDetails.lastLoad = false;
		
		if (AppDetails.isParentApp){
			// Raised from the isParentApp value left by the previous load. This happens before
			// this response's isMasterApp field is read.
			AppDetails.loadingParent = true;
		} 
		
		if (AppDetails.designProfiles.size() > 0){
			
			// stops at the first profile with the same URL, as i is moved to that index
			for (int q = 0; q < i; q++){
				String otherOrigURL = AppDetails.designProfiles.get(q).origURL;
				
				// Matching is by exact origURL text. The same design fetched through a URL that
				// differs in any character, a timestamp for example, is added as a new profile
				// instead of refreshing the old one.
				if (otherOrigURL.contentEquals(origURL)){
					//is a refresh	
					Log.d("YO!", "THIS IS A REFRESH");
					isRefresh = true;	
					// A refresh keeps the existing uniqueID, so the app lists and notification
					// lists keyed on that ID still point at this entry.
					newProfileID = AppDetails.designProfiles.get(q).uniqueID;
					i = q;
				}
			}					
		}
		
		
		if (isRefresh == false){
			
			if (AppDetails.designProfiles.size() != 0){
			DesignProfile temp = new DesignProfile();
			// i equals the list size here, so the placeholder is appended. The entry is added
			// before the success check, and every field parsed below is written into it through
			// index i; a failed response removes it again.
			AppDetails.designProfiles.add(i, temp);
			} else {
			
				// With an empty list, i is 0, so both branches put the placeholder at the end of
				// the list.
				DesignProfile temp = new DesignProfile();
				AppDetails.designProfiles.add(0, temp);
			}	
		} 
		
		// check if json is successful
		if ((jsonIn != null && jsonIn.contains("\"isSuccess\":true")) || (jsonIn != null && jsonIn.contains("\"success\":true"))) {								

			// The check above matches exact substrings of the raw text before any parsing. A body
			// with "success": true (a space after the colon) therefore fails and goes to the retry
			// dialog. A null body from a failed request fails the same way.
			if (isRefresh == false){
				
				if (!AppDetails.isAppPreview()){
					// Outside preview mode, every new profile gets the same fixed ID. In preview
					// mode, the entered pinID becomes the profile's uniqueID.
					newProfileID = "2380";
				} else {
					newProfileID = AppDetails.pinID;				
				}			
				
				AppDetails.designProfiles.get(i).uniqueID = newProfileID;
			}
			
	        try {
				
	        	jsnData = new JSONObject();	 
	        	
	        	if (AppDetails.useVolley){
	    			Log.d("RESPONSE FROM VOLLEY: ", "data1");
	    			// On the Volley path the design is parsed from loadDesignFromVol(origURL), not
	    			// from jsonIn; the success check above still ran on jsonIn. This branch does
	    			// not write origURL into the profile.
	    			jsnData = new JSONObject(AppDetails.loadDesignFromVol(origURL));
	    	    	jsnData = jsnData.getJSONObject("data");
	        	} else {
	        		
	        		// getJSONObject throws JSONException when "data" is missing or not an object.
	        		// That sends control to the catch at the end of the method, which removes a
	        		// new entry.
	        		jsnData = new JSONObject(jsonIn);
		        	jsnData = jsnData.getJSONObject("data");	   
		        	AppDetails.designProfiles.get(i).origURL = origURL;
	        	}
	        	
	        	
				// Top-level fields are optional, and each is copied only when present. A missing
				// key leaves the profile's earlier value, which on a refresh is the value from the
				// previous load. getInt throws JSONException on a value that is not numeric.
				if (jsnData.has("appId")){
					AppDetails.designProfiles.get(i).app_id = jsnData.getString("appId");
					Log.v("JSON", "PVW APP ID: " + AppDetails.designProfiles.get(i).app_id.toString());
				}
			
				if (jsnData.has("appName")){
					AppDetails.designProfiles.get(i).p_appName = jsnData.getString("appName");
					parName = jsnData.getString("appName");
					Log.v("JSON", "APP NAME: " + AppDetails.designProfiles.get(i).p_appName.toString());
				}
				
				if (jsnData.has("appHubId")){
					AppDetails.designProfiles.get(i).p_appHubId = jsnData.getString("appHubId");
					Log.v("JSON", "APP ID: " + AppDetails.designProfiles.get(i).p_appHubId.toString());
				}
				
				if (jsnData.has("hubAppKey")) {
					AppDetails.designProfiles.get(i).p_hubAppKey = jsnData.getString("hubAppKey");
					Log.v("JSON", "hubAppKey: " + AppDetails.designProfiles.get(i).p_hubAppKey.toString());
				}
				
				if (jsnData.has("analyticsIdAndroid")) {
					AppDetails.designProfiles.get(i).analyticsID = jsnData.getString("analyticsIdAndroid");
					Log.v("JSON", "hubAppKey: " + AppDetails.designProfiles.get(i).analyticsID.toString());
				}
				
				if (jsnData.has("previewEndDate")) {
					AppDetails.designProfiles.get(i).p_endDate = jsnData.getString("previewEndDate");
					Log.v("JSON", "previewEndDate: " + AppDetails.designProfiles.get(i).p_endDate);
				}
				
				if (jsnData.has("previewDaysRemaining")) {
					AppDetails.designProfiles.get(i).p_daysRemaining = jsnData.getInt("previewDaysRemaining");
					Log.v("JSON", "previewDaysRemaining: " + AppDetails.designProfiles.get(i).p_daysRemaining);
				}
				
				if (jsnData.has("previewHoursRemaining")) {
					AppDetails.designProfiles.get(i).p_hoursRemaining = jsnData.getInt("previewHoursRemaining");
					Log.v("JSON", "previewHoursRemaining: " +  AppDetails.designProfiles.get(i).p_hoursRemaining);
				}
				
				if (jsnData.has("previewMinutesRemaining")) {
					AppDetails.designProfiles.get(i).p_minutesRemaining = jsnData.getInt("previewMinutesRemaining");
					Log.v("JSON", "previewMinutesRemaining: " + AppDetails.designProfiles.get(i).p_minutesRemaining);
				}

				if(jsnData.has("dateAdded")) {
					AppDetails.designProfiles.get(i).p_added = jsnData.getString("dateAdded");
					Log.v("JSON", "dateAdded: " + AppDetails.designProfiles.get(i).p_added.toString());
				}
				
				if(jsnData.has("dateUpdated")) {
					AppDetails.designProfiles.get(i).p_updated = jsnData.getString("dateUpdated");
					Log.v("JSON", "dateUpdated: " + AppDetails.designProfiles.get(i).p_updated.toString());
				}
				
				//check trial expiry
				boolean passedTrialCheck = trialTimeCheck(AppDetails.designProfiles.get(i).p_endDate, AppDetails.designProfiles.get(i).p_daysRemaining, AppDetails.designProfiles.get(i).p_hoursRemaining, AppDetails.designProfiles.get(i).p_minutesRemaining);
				
				// Child loads skip the expiry result entirely. The test below also lets the
				// profile through when it comes from a parent app, or when the app is not in
				// preview mode, so the end date only matters for preview loads.
				if (AppDetails.loadingChildApp) {
					passedTrialCheck = true;
				}
				
				if((passedTrialCheck == true) || (AppDetails.fromParentApp == true)  || (AppDetails.isAppPreview() == false)) {	//Actually successful...  set it up
				
					if (jsnData.has("isMasterApp")){
						// isParentApp is a global. This response's flag decides the branch just
						// below and stays in effect for later loads, and the previous value is
						// kept when the key is absent. isMenuEnabled is read only when isMasterApp
						// is present.
						AppDetails.isParentApp = jsnData.getBoolean("isMasterApp");
						
						if (jsnData.has("isMenuEnabled")){
							AppDetails.isMenuEnabled = jsnData.getBoolean("isMenuEnabled");	
							AppDetails.designProfiles.get(i).menuEnabled = AppDetails.isMenuEnabled;
						}
					}
					if (AppDetails.isParentApp == false) {			

						// Everything from the splash screen through the article view sits inside
						// this block. An offline load, or an offline-app load, therefore keeps
						// whatever design values the entry already has and still reaches the
						// bookkeeping after the block.
						if ((AppDetails.isNetworkAvailable(AppDetails.appContext)) && (AppDetails.loadOfflineApp == false)){ //only parsed when online and not loading an offline app
						
						// splashScreen, homeScreen, sidePanel, externalWebview, menuView and
						// articleView must each exist as objects. If one is missing, getJSONObject
						// throws and the whole load takes the retry path.
						JSONObject splash_screen = jsnData.getJSONObject("splashScreen");					
						
						
						if (splash_screen.has("alignment")){		
							AppDetails.designProfiles.get(i).ss_alignment = splash_screen.getString("alignment");
							Log.v("JSON", "SS alignment: " + AppDetails.designProfiles.get(i).ss_alignment.toString());
						}	
						
						if (splash_screen.has("tagLine")){		
							AppDetails.designProfiles.get(i).ss_tagLine = splash_screen.getString("tagLine");
							Log.v("JSON", "SS tagLine: " + AppDetails.designProfiles.get(i).ss_tagLine.toString());
						}	
						
						if(splash_screen.has("textColor")){
							AppDetails.designProfiles.get(i).ss_txtColor = splash_screen.getString("textColor");
							Log.v("JSON", "SS textColor: " + AppDetails.designProfiles.get(i).ss_txtColor.toString());
						}
						
						if(splash_screen.has("backgroundColor")){
							AppDetails.designProfiles.get(i).ss_backgroundColor = splash_screen.getString("backgroundColor");
							Log.v("JSON", "SS backgroundColor: " + AppDetails.designProfiles.get(i).ss_backgroundColor.toString());
						}
					
						if(splash_screen.has("dateAdded")){
							AppDetails.designProfiles.get(i).ss_dateAdded = splash_screen.getString("dateAdded");
							Log.v("JSON", "SS dateAdded: " + AppDetails.designProfiles.get(i).ss_dateAdded.toString());
						}
						
						if(splash_screen.has("dateUpdated")){
							AppDetails.designProfiles.get(i).ss_dateUpdated = splash_screen.getString("dateUpdated");
							Log.v("JSON", "SS dateUpdated: " + AppDetails.designProfiles.get(i).ss_dateUpdated.toString());
						}
						
						if(splash_screen.has("splashScreenImage")){
							AppDetails.designProfiles.get(i).ss_imgURL = splash_screen.getString("splashScreenImage");
							Log.v("JSON", "SS splashScreenImageUrl: " + AppDetails.designProfiles.get(i).ss_imgURL.toString());
							
							// This pattern is used for every image. offlineCheck returns a saved
							// local path only when the saved dateUpdated is later than this one,
							// and that path replaces the URL field. Otherwise saveImageForOffline
							// fetches the image and its local path goes into the matching LCL
							// field. Example: saved 1500 against incoming 1400 reuses the file,
							// while 1400 against 1400 fetches again.
							String temp = offlineCheck(AppDetails.designProfiles.get(i).ss_imgURL, AppDetails.designProfiles.get(i).ss_dateUpdated);
							if (!temp.contentEquals("")){
								AppDetails.designProfiles.get(i).ss_imgURL = temp;
							} else {
								AppDetails.designProfiles.get(i).ss_imgLCL = saveImageForOffline(newProfileID, AppDetails.designProfiles.get(i).ss_imgURL, AppDetails.designProfiles.get(i).ss_dateAdded, AppDetails.designProfiles.get(i).ss_dateUpdated);
							}								
							
							Log.v("JSON", "SS splashScreenImageUrl: " + AppDetails.designProfiles.get(i).ss_imgURL.toString());
						}	
						
						//timestamp appended to preview image URLs
						String ts = "";
						// Holds the local path for the unscaled image of the section being
						// handled, so that preview mode can delete it afterwards. The landscape,
						// portrait and side-panel sections reuse it in turn.
						String localLargImagePath = "";
						
						JSONObject home_screen = jsnData.getJSONObject("homeScreen");
						
						
						//Landscape Image set up
						if (home_screen.isNull("backgroundImageLandscape") == false){
						
						// isNull is true both for a missing key and for a JSON null, so the nested
						// object is fetched only when one is really there.
						JSONObject landscape_background_image = home_screen.getJSONObject("backgroundImageLandscape");
						
						if (landscape_background_image.has("originalFileName")) {
							AppDetails.designProfiles.get(i).hs_ls_origFileName = landscape_background_image.getString("originalFileName");
							Log.v("JSON", "HSBK originalFileName: " + AppDetails.designProfiles.get(i).hs_ls_origFileName);
						}
						
						if (landscape_background_image.has("dateAdded")) {
							AppDetails.designProfiles.get(i).hs_ls_imgDateAdded = landscape_background_image.getString("dateAdded");
							Log.v("JSON", "HSBK dateAdded: " + AppDetails.designProfiles.get(i).hs_ls_imgDateAdded);
						}
						
						if (landscape_background_image.has("dateUpdated")) {
							AppDetails.designProfiles.get(i).hs_ls_imgDateUpdated = landscape_background_image.getString("dateUpdated");
							Log.v("JSON", "HSBK dateUpdated: " + AppDetails.designProfiles.get(i).hs_ls_imgDateUpdated);
						}
						
						if (landscape_background_image.has("imageURL")) {
							if (AppDetails.isAppPreview()){
								// In preview mode, a fresh timestamp is added to the end of the
								// scaler URL. This changes the URL and so its MD5 key, so a
								// preview load never matches an entry saved under an earlier
								// timestamp.
								ts = "&" + AppDetails.getTimeStamp();
							}
							//scaled version
							String scaledHSLS = "http://img-scaler.example/imagescaler.php?src=" + landscape_background_image.getString("imageURL") + "&w=300&h=300" + ts;							
							// The 300 by 300 scaled copy always goes through saveImageForOffline
							// without an offlineCheck first, and its local path is stored in
							// hs_scaledls_img.
							AppDetails.designProfiles.get(i).hs_scaledls_img = saveImageForOffline(newProfileID, scaledHSLS, AppDetails.designProfiles.get(i).hs_ls_imgDateAdded, AppDetails.designProfiles.get(i).hs_ls_imgDateUpdated);					
							Log.v("JSON", "HSLS  Scaled imageURL: " + AppDetails.designProfiles.get(i).hs_scaledls_img);
							
							// ts is rebuilt here rather than reused, so outside preview mode it is
							// reset to empty for the full-size URL.
							if (AppDetails.isAppPreview()){
								ts = "&" + AppDetails.getTimeStamp();
							} else {
								ts = "";
							}
							
							//full-size version
							AppDetails.designProfiles.get(i).hs_ls_imgURL = "http://img-scaler.example/imagescaler.php?src=" + landscape_background_image.getString("imageURL") + "&w=1024&" + ts;
							// The path is computed from the raw image URL, not the scaler URL, so
							// it names a different file from the ones saved around it.
							localLargImagePath = getLocalPathForUrl(landscape_background_image.getString("imageURL"));
							
							String temp = offlineCheck(AppDetails.designProfiles.get(i).hs_ls_imgURL, AppDetails.designProfiles.get(i).hs_ls_imgDateUpdated);
							if (!temp.contentEquals("")){
								AppDetails.designProfiles.get(i).hs_ls_imgURL = temp;
							} else {								
								AppDetails.designProfiles.get(i).hs_ls_imgLCL = saveImageForOffline(newProfileID, AppDetails.designProfiles.get(i).hs_ls_imgURL, AppDetails.designProfiles.get(i).hs_ls_imgDateAdded, AppDetails.designProfiles.get(i).hs_ls_imgDateUpdated);
							}	
							
							if(AppDetails.isAppPreview()) {	
								// In preview mode, any file kept under the raw image URL's key is
								// removed. The copies saved under scaler URLs are left where they
								// are.
								File localLarge = new File(localLargImagePath);
								if (localLarge.exists()) {
									localLarge.delete();
								}
							}
							
							Log.v("JSON", "HSLS imageURL: " + AppDetails.designProfiles.get(i).hs_ls_imgURL);
						}
						
						}
						
						//Portrait Image set up
						if (home_screen.isNull("backgroundImagePortrait") == false){
						
						// Portrait handling mirrors landscape. The scaled copy goes to
						// hs_scaledPt_img, and the full image is requested by a height of 1024
						// rather than by width.
						JSONObject portrait_background_image = home_screen.getJSONObject("backgroundImagePortrait");
						
						if (portrait_background_image.has("originalFileName")) {
							AppDetails.designProfiles.get(i).hs_pt_origFileName = portrait_background_image.getString("originalFileName");
							Log.v("JSON", "HSBK originalFileName: " + AppDetails.designProfiles.get(i).hs_pt_origFileName);
						}
						
						if (portrait_background_image.has("dateAdded")) {
							AppDetails.designProfiles.get(i).hs_pt_imgDateAdded = portrait_background_image.getString("dateAdded");
							Log.v("JSON", "HSBK dateAdded: " + AppDetails.designProfiles.get(i).hs_pt_imgDateAdded);
						}
						
						if (portrait_background_image.has("dateUpdated")) {
							AppDetails.designProfiles.get(i).hs_pt_imgDateUpdated = portrait_background_image.getString("dateUpdated");
							Log.v("JSON", "HSBK dateUpdated: " + AppDetails.designProfiles.get(i).hs_pt_imgDateUpdated);
						}
						
						if (portrait_background_image.has("imageURL")) {
							if (AppDetails.isAppPreview()){
								ts = "&" + AppDetails.getTimeStamp();
							}
							//scaled version
							String scaledHSPT = "http://img-scaler.example/imagescaler.php?src=" + portrait_background_image.getString("imageURL") + "&w=300&h=300&" + ts;							
							// Here the raw-URL path is taken before the scaled save. It depends
							// only on the URL, so this order gives the same path as in the
							// landscape section.
							localLargImagePath = getLocalPathForUrl(portrait_background_image.getString("imageURL"));							
							
							AppDetails.designProfiles.get(i).hs_scaledPt_img = saveImageForOffline(newProfileID, scaledHSPT, AppDetails.designProfiles.get(i).hs_pt_imgDateAdded, AppDetails.designProfiles.get(i).hs_pt_imgDateUpdated);							
							
							Log.v("JSON", "HSPT  scaled imageURL: " + AppDetails.designProfiles.get(i).hs_scaledPt_img);
							
							AppDetails.designProfiles.get(i).hs_pt_imgURL = "http://img-scaler.example/imagescaler.php?src=" + portrait_background_image.getString("imageURL") + "&h=" + "1024" + ts;
							
							
							String temp = offlineCheck(AppDetails.designProfiles.get(i).hs_pt_imgURL, AppDetails.designProfiles.get(i).hs_pt_imgDateUpdated);
							if (!temp.contentEquals("")){
								AppDetails.designProfiles.get(i).hs_pt_imgURL = temp;
							} else {								
								AppDetails.designProfiles.get(i).hs_pt_imgLCL = saveImageForOffline(newProfileID, AppDetails.designProfiles.get(i).hs_pt_imgURL, AppDetails.designProfiles.get(i).hs_pt_imgDateAdded, AppDetails.designProfiles.get(i).hs_pt_imgDateUpdated);
							}	
							if(AppDetails.isAppPreview()) {	
								File localLarge = new File(localLargImagePath);
								if (localLarge.exists()) {
									localLarge.delete();
								}
							}
							Log.v("JSON", "HSPT imageURL: " + AppDetails.designProfiles.get(i).hs_pt_imgURL);
						}
					}	
					
						// Layout and style fields of the home screen are optional and copied as
						// found. buttonPadding must be readable as an integer, and buttonShadow
						// and displayOnStart as booleans; otherwise a JSONException sends the load
						// to the retry path.
						if(home_screen.has("mobileButtonLayout")) {
							AppDetails.designProfiles.get(i).hs_mBtnLayout = home_screen.getString("mobileButtonLayout");
							Log.v("JSON", "mobileButtonLayout: " + AppDetails.designProfiles.get(i).hs_mBtnLayout.toString());
						}
						
						if(home_screen.has("tabletPortraitButtonLayout")) {
							AppDetails.designProfiles.get(i).hs_tpBtnLayout = home_screen.getString("tabletPortraitButtonLayout");
							Log.v("JSON", "tabletPortraitButtonLayout: " + AppDetails.designProfiles.get(i).hs_tpBtnLayout.toString());
						}
						
						if(home_screen.has("tabletLandscapeButtonLayout")) {
							AppDetails.designProfiles.get(i).hs_tlBtnLayout = home_screen.getString("tabletLandscapeButtonLayout");
							Log.v("JSON", "tabletLandscapeButtonLayout: " + AppDetails.designProfiles.get(i).hs_tlBtnLayout.toString());
						}
					
						if(home_screen.has("buttonPadding")) {
							AppDetails.designProfiles.get(i).hs_btnPadding = home_screen.getInt("buttonPadding");
							Log.v("JSON", "buttonPadding: " + AppDetails.designProfiles.get(i).hs_btnPadding);
						}
						
						if(home_screen.has("buttonShadow")) {
							AppDetails.designProfiles.get(i).hs_btnShadow = home_screen.getBoolean("buttonShadow");
							Log.v("JSON", "buttonShadow: " + AppDetails.designProfiles.get(i).hs_btnShadow);
						}
						
						if(home_screen.has("buttonAlignment")) {
							AppDetails.designProfiles.get(i).hs_btnAlign = home_screen.getString("buttonAlignment");
							Log.v("JSON", "buttonAlignment: " + AppDetails.designProfiles.get(i).hs_btnAlign);
						}
					
						if (home_screen.has("backgroundColor")) { 
							AppDetails.designProfiles.get(i).hs_bkgdColor = home_screen.getString("backgroundColor");
							Log.v("JSON", "backgroundColor: " + AppDetails.designProfiles.get(i).hs_bkgdColor);
						}
					
						if (home_screen.has("textColor")) {  
							AppDetails.designProfiles.get(i).hs_txtColor = home_screen.getString("textColor");
							Log.v("JSON", "textColor: " + AppDetails.designProfiles.get(i).hs_txtColor);
						}
					
						
						if (home_screen.has("displayOnStart")){
							AppDetails.designProfiles.get(i).hs_displayOnStart = home_screen.getBoolean("displayOnStart"); 
							Log.v("JSON", "displayOnStart: " + AppDetails.designProfiles.get(i).hs_displayOnStart);
						}
					
						
					
						if(home_screen.has("dateAdded")) {
							AppDetails.designProfiles.get(i).hs_dateAdded = home_screen.getString("dateAdded");
							Log.v("JSON", "dateAdded: " + AppDetails.designProfiles.get(i).hs_dateAdded);
						}
					
						if(home_screen.has("dateUpdated")) {  
							AppDetails.designProfiles.get(i).hs_dateUpdated = home_screen.getString("dateUpdated");
							Log.v("JSON", "dateUpdated: " + AppDetails.designProfiles.get(i).hs_dateUpdated);
						}
							
						// Fills a missing local home background from the other orientation. With
						// portrait P and landscape empty, landscape becomes P, and the next test
						// handles the opposite case. When both are empty, the third test leaves
						// both empty.
						if((AppDetails.designProfiles.get(i).hs_pt_imgLCL.contentEquals(""))==false && AppDetails.designProfiles.get(i).hs_ls_imgLCL.contentEquals("")){
							AppDetails.designProfiles.get(i).hs_ls_imgLCL = AppDetails.designProfiles.get(i).hs_pt_imgLCL;
						} 
						
						if(AppDetails.designProfiles.get(i).hs_pt_imgLCL.contentEquals("")&& (AppDetails.designProfiles.get(i).hs_ls_imgLCL.contentEquals(""))==false){
							AppDetails.designProfiles.get(i).hs_pt_imgLCL = AppDetails.designProfiles.get(i).hs_ls_imgLCL;
						} 
						
						if(AppDetails.designProfiles.get(i).hs_pt_imgLCL.contentEquals("") && AppDetails.designProfiles.get(i).hs_ls_imgLCL.contentEquals("")){
							AppDetails.designProfiles.get(i).hs_pt_imgLCL = AppDetails.designProfiles.get(i).hs_ls_imgLCL = "";
						} 
					
						
					
						// sidePanel is required; its colours, dates and opacity are optional.
						// getDouble accepts any numeric opacity, and a value that cannot be read
						// as a number throws.
						JSONObject side_panel = jsnData.getJSONObject("sidePanel");
					
						if(side_panel.has("textColor")) {
							AppDetails.designProfiles.get(i).sp_txtColour = side_panel.getString("textColor");
							Log.v("JSON", "SP textColor: " + AppDetails.designProfiles.get(i).sp_txtColour);
						} 
					
						if(side_panel.has("backgroundColor")) {
							AppDetails.designProfiles.get(i).sp_bkgdColour = side_panel.getString("backgroundColor");
							Log.v("JSON", "SP backgroundColor: " + AppDetails.designProfiles.get(i).sp_bkgdColour);
						} 
					
						if(side_panel.has("lineDividerColor")) {
							AppDetails.designProfiles.get(i).sp_dividerColour = side_panel.getString("lineDividerColor");
							Log.v("JSON", "SP lineDividerColor: " + AppDetails.designProfiles.get(i).sp_dividerColour);
						}
						
						if(side_panel.has("dateAdded")) {
							AppDetails.designProfiles.get(i).sp_dateAdded = side_panel.getString("dateAdded");
							Log.v("JSON", "SP dateAdded: " + AppDetails.designProfiles.get(i).sp_dateAdded);
						}
					
						if(side_panel.has("dateUpdated")) {
							AppDetails.designProfiles.get(i).sp_dateUpdated = side_panel.getString("dateUpdated");
							Log.v("JSON", "background_color: " + AppDetails.designProfiles.get(i).sp_dateUpdated);
						}
					
						if(side_panel.has("backgroundColorOpacity")) {
							AppDetails.designProfiles.get(i).spBkg_opacity = side_panel.getDouble("backgroundColorOpacity");
							Log.v("JSON", "SP backgroundColorOpacity: " + AppDetails.designProfiles.get(i).spBkg_opacity);
						}
					
						if (side_panel.isNull("backgroundImage") == false){
							JSONObject backgroundImage = side_panel.getJSONObject("backgroundImage");
						
							if(backgroundImage.has("originalFileName")) {
								AppDetails.designProfiles.get(i).spBkg_origFilename = backgroundImage.getString("originalFileName");
								Log.v("JSON", "SP originalFileName: " + AppDetails.designProfiles.get(i).spBkg_origFilename);
							}
						
							if(backgroundImage.has("dateAdded")) {
								AppDetails.designProfiles.get(i).spBkg_dateAdded = backgroundImage.getString("dateAdded");
								Log.v("JSON", "SP dateAdded: " + AppDetails.designProfiles.get(i).spBkg_dateAdded);
							}
						
							if(backgroundImage.has("dateUpdated")) {
								AppDetails.designProfiles.get(i).spBkg_dateUpdated = backgroundImage.getString("dateUpdated");
								Log.v("JSON", "SP dateUpdated: " + AppDetails.designProfiles.get(i).spBkg_dateUpdated);
							}
						
							 // The side-panel background is handled only as a w=800 scaler URL.
							 // That URL, not the raw one, is what offlineCheck and
							 // saveImageForOffline see. spBkg_imgURL is set only when offlineCheck
							 // finds a newer saved file.
							 if(backgroundImage.has("imageURL")) {
								 ts = "";
								 String scalesSpBkg = "";
								 if (AppDetails.isAppPreview()){
									ts = "&" + AppDetails.getTimeStamp();
								 }
							
							scalesSpBkg = "http://img-scaler.example/imagescaler.php?src=" + backgroundImage.getString("imageURL") + "&w=800" + ts;
							localLargImagePath = getLocalPathForUrl(backgroundImage.getString("imageURL"));
							
							String temp = offlineCheck(scalesSpBkg, AppDetails.designProfiles.get(i).spBkg_dateUpdated);
							if (!temp.contentEquals("")){
								AppDetails.designProfiles.get(i).spBkg_imgURL = temp;
							} else {
								
								AppDetails.designProfiles.get(i).spBkg_imgLCL = saveImageForOffline(newProfileID, scalesSpBkg, AppDetails.designProfiles.get(i).spBkg_dateAdded, AppDetails.designProfiles.get(i).spBkg_dateUpdated);						
							}							
													
							if(AppDetails.isAppPreview()) {	
								File localLarge = new File(localLargImagePath);
								if (localLarge.exists()) {
									localLarge.delete();
								}
							}
							
							Log.v("JSON", "SP imageURL: " + AppDetails.designProfiles.get(i).spBkg_imgURL);
							 }
						}
					
						if (side_panel.isNull("expandIcon") == false){									
							JSONObject expand_Icon = side_panel.getJSONObject("expandIcon");
								
							if(expand_Icon.has("originalFileName")) {
								AppDetails.designProfiles.get(i).spX_origFilename = expand_Icon.getString("originalFileName");
								Log.v("JSON", "X originalFileName: " + AppDetails.designProfiles.get(i).spX_origFilename);
							}
								
							if(expand_Icon.has("dateAdded")) {
								AppDetails.designProfiles.get(i).spX_dateAdded = expand_Icon.getString("dateAdded");
								Log.v("JSON", "X dateAdded: " + AppDetails.designProfiles.get(i).spX_dateAdded);
							}
								
							if(expand_Icon.has("dateUpdated")) {
								AppDetails.designProfiles.get(i).spX_dateUpdated = expand_Icon.getString("dateUpdated");
								Log.v("JSON", "X dateUpdated: " + AppDetails.designProfiles.get(i).spX_dateUpdated);
							}
								
							 if(expand_Icon.has("imageURL")) {
								// The expand, minimize, home, web-view back and share, menu
								// background and read-more images use the raw imageURL directly,
								// with no scaler and no timestamp. Their MD5 keys therefore stay
								// the same across loads, and offlineCheck can find earlier saves.
								AppDetails.designProfiles.get(i).spX_imgURL = expand_Icon.getString("imageURL");
								
								String temp = offlineCheck(AppDetails.designProfiles.get(i).spX_imgURL, AppDetails.designProfiles.get(i).spX_dateUpdated);
								if (!temp.contentEquals("")){
									AppDetails.designProfiles.get(i).spX_imgURL = temp;
								} else {									
									AppDetails.designProfiles.get(i).spX_imgLCL = saveImageForOffline(newProfileID, AppDetails.designProfiles.get(i).spX_imgURL, AppDetails.designProfiles.get(i).spX_dateAdded, AppDetails.designProfiles.get(i).spX_dateUpdated);
								}								
								
								Log.v("JSON", "X imageURL: " + AppDetails.designProfiles.get(i).spX_imgURL);
								 }
						}
					
						if (side_panel.isNull("minimizeIcon") == false){										
							JSONObject minimize_Icon = side_panel.getJSONObject("minimizeIcon");
							
							if(minimize_Icon.has("originalFileName")) {
								AppDetails.designProfiles.get(i).spMn_origFilename = minimize_Icon.getString("originalFileName");
								Log.v("JSON", "MN originalFileName: " + AppDetails.designProfiles.get(i).spMn_origFilename);
							}
						
							if(minimize_Icon.has("dateAdded")) {
								AppDetails.designProfiles.get(i).spMn_dateAdded = minimize_Icon.getString("dateAdded");
								Log.v("JSON", "MN dateAdded: " + AppDetails.designProfiles.get(i).spMn_dateAdded);
							}
						
							if(minimize_Icon.has("dateUpdated")) {
								AppDetails.designProfiles.get(i).spMn_dateUpdated = minimize_Icon.getString("dateUpdated");
								Log.v("JSON", "MN dateUpdated: " + AppDetails.designProfiles.get(i).spMn_dateUpdated);
							}
						
							 if(minimize_Icon.has("imageURL")) {
								 AppDetails.designProfiles.get(i).spMn_imgURL = minimize_Icon.getString("imageURL");
								 
									String temp = offlineCheck(AppDetails.designProfiles.get(i).spMn_imgURL, AppDetails.designProfiles.get(i).spMn_dateUpdated);
									if (!temp.contentEquals("")){
										AppDetails.designProfiles.get(i).spMn_imgURL = temp;
									} else {										
										AppDetails.designProfiles.get(i).spMn_imgLCL = saveImageForOffline(newProfileID, AppDetails.designProfiles.get(i).spMn_imgURL, AppDetails.designProfiles.get(i).spMn_dateAdded, AppDetails.designProfiles.get(i).spMn_dateUpdated);
									}									
									
									Log.v("JSON", "MN imageURL: " + AppDetails.designProfiles.get(i).spMn_imgURL);								 
							 }
						}
						
						if (side_panel.isNull("homeIcon") == false){					
						
							JSONObject home_Icon = side_panel.getJSONObject("homeIcon");
							
							if(home_Icon.has("originalFileName")) {
								AppDetails.designProfiles.get(i).spH_origFilename = home_Icon.getString("originalFileName");
								Log.v("JSON", "SPH originalFileName: " + AppDetails.designProfiles.get(i).spH_origFilename);
							}
						
							if(home_Icon.has("dateAdded")) {
								AppDetails.designProfiles.get(i).spH_dateAdded = home_Icon.getString("dateAdded");
								Log.v("JSON", "SPH dateAdded: " + AppDetails.designProfiles.get(i).spH_dateAdded);
							}
						
							if(home_Icon.has("dateUpdated")) {
								AppDetails.designProfiles.get(i).spH_dateUpdated = home_Icon.getString("dateUpdated");
								Log.v("JSON", "SPH dateUpdated: " + AppDetails.designProfiles.get(i).spH_dateUpdated);
							}
						
							 if(home_Icon.has("imageURL")) {
								 AppDetails.designProfiles.get(i).spH_imgURL = home_Icon.getString("imageURL");
								 
								 String temp = offlineCheck(AppDetails.designProfiles.get(i).spH_imgURL, AppDetails.designProfiles.get(i).spH_dateUpdated);
									if (!temp.contentEquals("")){
										AppDetails.designProfiles.get(i).spH_imgURL = temp;
									} else {										
										AppDetails.designProfiles.get(i).spH_imgLCL = saveImageForOffline(newProfileID, AppDetails.designProfiles.get(i).spH_imgURL, AppDetails.designProfiles.get(i).spH_dateAdded, AppDetails.designProfiles.get(i).spH_dateUpdated);
									}	
									
								Log.v("JSON", "SPH imageURL: " + AppDetails.designProfiles.get(i).spH_imgURL);
							 }
						}
					
						// externalWebview is required. On a refresh, if it is missing, the fields
						// already written above stay in the entry, because the catch removes only
						// new entries.
						JSONObject external_webview = jsnData.getJSONObject("externalWebview");
					
						if(external_webview.has("preloader")) {
							AppDetails.designProfiles.get(i).ew_preloader = external_webview.getString("preloader");
							Log.v("JSON", "EW preloader: " + AppDetails.designProfiles.get(i).ew_preloader);
						}
					
						if(external_webview.has("textColor")) {
							AppDetails.designProfiles.get(i).ew_txtColor = external_webview.getString("textColor");
							Log.v("JSON", "EW textColor: " + AppDetails.designProfiles.get(i).ew_txtColor);
						}
					
						if(external_webview.has("bannerColor")) {
							AppDetails.designProfiles.get(i).ew_bannerColor = external_webview.getString("bannerColor");
							Log.v("JSON", "EW bannerColor: " + AppDetails.designProfiles.get(i).ew_bannerColor);
						}
					
						if(external_webview.has("lineDividerColor")) {
							AppDetails.designProfiles.get(i).ew_dividerColor = external_webview.getString("lineDividerColor");
							Log.v("JSON", "EW lineDividerColor: " + AppDetails.designProfiles.get(i).ew_dividerColor);
						}
					
						if(external_webview.has("dateAdded")) {
							AppDetails.designProfiles.get(i).ew_dateAdded = external_webview.getString("dateAdded");
							Log.v("JSON", "EW dateAdded: " + AppDetails.designProfiles.get(i).ew_dateAdded);
						}
					
						if(external_webview.has("dateUpdated")) {
							AppDetails.designProfiles.get(i).ew_dateUpdated = external_webview.getString("dateUpdated");
							Log.v("JSON", "EW dateUpdated: " + AppDetails.designProfiles.get(i).ew_dateUpdated);
						}
					
						if(external_webview.isNull("backIcon") == false) {							
							JSONObject evBack_icon = external_webview.getJSONObject("backIcon");
							
							if(evBack_icon.has("originalFileName")) {
								AppDetails.designProfiles.get(i).ewBk_origFilename = evBack_icon.getString("originalFileName");
								Log.v("JSON", "EWBK originalFileName: " + AppDetails.designProfiles.get(i).ewBk_origFilename);
							}
						
							if(evBack_icon.has("dateAdded")) {
								AppDetails.designProfiles.get(i).ewBk_dateAdded = evBack_icon.getString("dateAdded");
								Log.v("JSON", "EWBK dateAdded: " + AppDetails.designProfiles.get(i).ewBk_dateAdded);
							}
						
							if(evBack_icon.has("dateUpdated")) {
								AppDetails.designProfiles.get(i).ewBk_dateUpdated = evBack_icon.getString("dateUpdated");
							}
						
							if(evBack_icon.has("imageURL")) {
								AppDetails.designProfiles.get(i).ewBk_imgURL = evBack_icon.getString("imageURL");
								Log.v("JSON", "EWBK imageURL: " + AppDetails.designProfiles.get(i).ewBk_imgURL);
								
								String temp = offlineCheck(AppDetails.designProfiles.get(i).ewBk_imgURL, AppDetails.designProfiles.get(i).ewBk_dateUpdated);
								if (!temp.contentEquals("")){
									AppDetails.designProfiles.get(i).ewBk_imgURL = temp;
								} else {									
									AppDetails.designProfiles.get(i).ewBk_imgLCL = saveImageForOffline(newProfileID, AppDetails.designProfiles.get(i).ewBk_imgURL, AppDetails.designProfiles.get(i).ewBk_dateAdded, AppDetails.designProfiles.get(i).ewBk_dateUpdated);
								}	
								
								Log.v("JSON", "EWBK dateUpdated: " + AppDetails.designProfiles.get(i).ewBk_dateUpdated);
							}
						}
					
						if(external_webview.isNull("shareIcon") == false) {	
							
							JSONObject evShare_icon = external_webview.getJSONObject("shareIcon");
					
							if(evShare_icon.has("originalFileName")){
								AppDetails.designProfiles.get(i).ew_shOrigFilename = evShare_icon.getString("originalFileName");
								Log.v("JSON", "EWSH originalFileName: " + AppDetails.designProfiles.get(i).ew_shOrigFilename);
							}
						
							if(evShare_icon.has("dateAdded")){
								AppDetails.designProfiles.get(i).ew_shDateAdded = evShare_icon.getString("dateAdded");
								Log.v("JSON", "EWSH dateAdded: " + AppDetails.designProfiles.get(i).ew_shDateAdded);
							}
						
							if(evShare_icon.has("dateUpdated")) {
								AppDetails.designProfiles.get(i).ew_shDateUpdated = evShare_icon.getString("dateUpdated");
								Log.v("JSON", "EWSH dateUpdated: " + AppDetails.designProfiles.get(i).ew_shDateUpdated);
							}
						
							if(evShare_icon.has("imageURL")) {
								AppDetails.designProfiles.get(i).ew_shImgURL = evShare_icon.getString("imageURL");
								Log.v("JSON", "EWSH imageURL: " + AppDetails.designProfiles.get(i).ew_shImgURL);
								
								String temp = offlineCheck(AppDetails.designProfiles.get(i).ew_shImgURL, AppDetails.designProfiles.get(i).ew_shDateUpdated);
								if (!temp.contentEquals("")){
									AppDetails.designProfiles.get(i).ew_shImgURL = temp;
								} else {									
									AppDetails.designProfiles.get(i).ew_shImgLCL = saveImageForOffline(newProfileID, AppDetails.designProfiles.get(i).ew_shImgURL, AppDetails.designProfiles.get(i).ew_shDateAdded, AppDetails.designProfiles.get(i).ew_shDateUpdated);
								}								
								
								Log.v("JSON", "EWSH imageURL: " + AppDetails.designProfiles.get(i).ew_shImgURL);
							}
						}
					
						// menuView is required in the same way; its colour and date fields are
						// optional strings.
						JSONObject menu_view = jsnData.getJSONObject("menuView");
					
						if(menu_view.has("backgroundColor")) {
							AppDetails.designProfiles.get(i).mv_bkgdColor = menu_view.getString("backgroundColor");
							Log.v("JSON", "MV backgroundColor: " + AppDetails.designProfiles.get(i).mv_bkgdColor);
						}
					
						if(menu_view.has("borderColor")) {
							AppDetails.designProfiles.get(i).mv_borderColor = menu_view.getString("borderColor");
							Log.v("JSON", "MV borderColor: " + AppDetails.designProfiles.get(i).mv_borderColor);
						}
					
						if(menu_view.has("headerColor")) {
							AppDetails.designProfiles.get(i).mv_headerColor = menu_view.getString("headerColor");
							Log.v("JSON", "MV headerColor: " + AppDetails.designProfiles.get(i).mv_headerColor);
						}
					
						if(menu_view.has("titleColor")) {
							AppDetails.designProfiles.get(i).mv_titleColor = menu_view.getString("titleColor");
							Log.v("JSON", "MV titleColor: " + AppDetails.designProfiles.get(i).mv_titleColor);
						}
					
						if(menu_view.has("dateColor")) {
							AppDetails.designProfiles.get(i).mv_dateColor = menu_view.getString("dateColor");
							Log.v("JSON", "MV dateColor: " + AppDetails.designProfiles.get(i).mv_dateColor);
						}
					
						if(menu_view.has("dateAdded")) {
							AppDetails.designProfiles.get(i).mv_dateAdded = menu_view.getString("dateAdded");
							Log.v("JSON", "MV dateAdded: " + AppDetails.designProfiles.get(i).mv_dateAdded);
						}
					
						if(menu_view.has("dateUpdated")) {
							AppDetails.designProfiles.get(i).mv_dateUpdated = menu_view.getString("dateUpdated");
							Log.v("JSON", "MV dateUpdated: " + AppDetails.designProfiles.get(i).mv_dateUpdated);
						}
					
						if (menu_view.isNull("backgroundImage") == false){
							JSONObject mvBackgroundImage = menu_view.getJSONObject("backgroundImage");
					
							if(mvBackgroundImage.has("originalFileName")) {
								AppDetails.designProfiles.get(i).mv_origFilename = mvBackgroundImage.getString("originalFileName");
								Log.v("JSON", "MV originalFileName: " + AppDetails.designProfiles.get(i).mv_origFilename);
							}
						
							if(mvBackgroundImage.has("dateAdded")) {
								AppDetails.designProfiles.get(i).mv_imgDateAdded = mvBackgroundImage.getString("dateAdded");
								Log.v("JSON", "MV dateAdded: " + AppDetails.designProfiles.get(i).mv_imgDateAdded);
							}
						
							if(mvBackgroundImage.has("dateUpdated")) {
								AppDetails.designProfiles.get(i).mv_imgDateUpdated = mvBackgroundImage.getString("dateUpdated");
								Log.v("JSON", "MV dateUpdated: " + AppDetails.designProfiles.get(i).mv_imgDateUpdated);
							}
						
							if(mvBackgroundImage.has("imageURL")) {
								AppDetails.designProfiles.get(i).mv_imgURL = mvBackgroundImage.getString("imageURL");
								
								String temp = offlineCheck(AppDetails.designProfiles.get(i).mv_imgURL, AppDetails.designProfiles.get(i).mv_imgDateUpdated);
								if (!temp.contentEquals("")){
									AppDetails.designProfiles.get(i).mv_imgURL = temp;
								} else {									
									AppDetails.designProfiles.get(i).mv_imgLCL = saveImageForOffline(newProfileID, AppDetails.designProfiles.get(i).mv_imgURL, AppDetails.designProfiles.get(i).mv_imgDateAdded, AppDetails.designProfiles.get(i).mv_imgDateUpdated);
								}								
								
								Log.v("JSON", "MV imageURL: " + AppDetails.designProfiles.get(i).mv_imgURL);
							}				
						}
					
						// articleView is the last required section of the design.
						JSONObject article_view = jsnData.getJSONObject("articleView");
					
						if(article_view.has("borderColor")) {
							AppDetails.designProfiles.get(i).av_borderColor = article_view.getString("borderColor");
							Log.v("JSON", "AV borderColor: " + AppDetails.designProfiles.get(i).av_borderColor);
						}
					
						if(article_view.has("titleColor")) {
							AppDetails.designProfiles.get(i).av_titleColor = article_view.getString("titleColor");
							Log.v("JSON", "AV titleColor: " + AppDetails.designProfiles.get(i).av_titleColor);
						}
						
						if(article_view.has("bodyColor")) {
							AppDetails.designProfiles.get(i).av_bodyColor = article_view.getString("bodyColor");
							Log.v("JSON", "AV bodyColor: " + AppDetails.designProfiles.get(i).av_bodyColor);
						}
							
						if(article_view.has("dateAdded")) {
							AppDetails.designProfiles.get(i).av_dateAdded = article_view.getString("dateAdded");
							Log.v("JSON", "AV dateAdded: " + AppDetails.designProfiles.get(i).av_dateAdded);
						}
						
						if(article_view.has("dateUpdated")) {
							AppDetails.designProfiles.get(i).av_dateUpdated = article_view.getString("dateUpdated");
							Log.v("JSON", "AV dateUpdated: " + AppDetails.designProfiles.get(i).av_dateUpdated);
						}
						
						if (article_view.isNull("backIcon") == false) {
							JSONObject avBack_icon = article_view.getJSONObject("backIcon");
							
							if(avBack_icon.has("originalFileName")) {
								AppDetails.designProfiles.get(i).avBk_origFilename = avBack_icon.getString("originalFileName");
								Log.v("JSON", "BKI originalFileName: " + AppDetails.designProfiles.get(i).avBk_origFilename);
							}
							
							if(avBack_icon.has("dateAdded")) {
								AppDetails.designProfiles.get(i).avBk_dateAdded = avBack_icon.getString("dateAdded");
								Log.v("JSON", "BKI dateAdded: " + AppDetails.designProfiles.get(i).avBk_dateAdded);
							}
							
							if(avBack_icon.has("dateUpdated")) {
								AppDetails.designProfiles.get(i).avBk_dateUpdated = avBack_icon.getString("dateUpdated");
								Log.v("JSON", "BKI dateUpdated: " + AppDetails.designProfiles.get(i).avBk_dateUpdated);
							}
							
							if(avBack_icon.has("imageURL")) {
								AppDetails.designProfiles.get(i).avBk_imgURL = avBack_icon.getString("imageURL");
								Log.v("JSON", "BKI imageURL: " + AppDetails.designProfiles.get(i).avBk_imgURL);
								
								String temp = offlineCheck(AppDetails.designProfiles.get(i).avBk_imgLCL, AppDetails.designProfiles.get(i).avBk_dateUpdated);
								if (!temp.contentEquals("")){
									AppDetails.designProfiles.get(i).avBk_imgLCL = temp;
								} else {									
									AppDetails.designProfiles.get(i).avBk_imgLCL = saveImageForOffline(newProfileID, AppDetails.designProfiles.get(i).avBk_imgURL, AppDetails.designProfiles.get(i).avBk_dateAdded, AppDetails.designProfiles.get(i).avBk_dateUpdated);
								}								
							}									
						}
						
						
						if(article_view.isNull("readMoreIcon") == false) {
							JSONObject rm_icon = article_view.getJSONObject("readMoreIcon");
							
							if(rm_icon.has("originalFileName")) {
								AppDetails.designProfiles.get(i).av_rmOrigFilename = rm_icon.getString("originalFileName");
								Log.v("JSON", "RM originalFileName: " + AppDetails.designProfiles.get(i).av_rmOrigFilename);
							}
							
							if(rm_icon.has("dateAdded")) {
								AppDetails.designProfiles.get(i).av_rmDateAdded = rm_icon.getString("dateAdded");
								Log.v("JSON", "RM dateAdded: " + AppDetails.designProfiles.get(i).av_rmDateAdded);
							}
							
							if(rm_icon.has("dateUpdated")) {
								AppDetails.designProfiles.get(i).av_rmDateUpdated = rm_icon.getString("dateUpdated");
								Log.v("JSON", "RM dateUpdated: " + AppDetails.designProfiles.get(i).av_rmDateUpdated);
							}
							
							if(rm_icon.has("imageURL")) {
								AppDetails.designProfiles.get(i).av_rmImgURL = rm_icon.getString("imageURL");
								Log.v("JSON", "RM imageURL: " + AppDetails.designProfiles.get(i).av_rmImgURL);							
								
								String temp = offlineCheck(AppDetails.designProfiles.get(i).av_rmImgURL, AppDetails.designProfiles.get(i).av_rmDateUpdated);
								if (!temp.contentEquals("")){
									AppDetails.designProfiles.get(i).av_rmImgURL = temp;
								} else {
									
									AppDetails.designProfiles.get(i).av_rmImgLCL = saveImageForOffline(newProfileID, AppDetails.designProfiles.get(i).av_rmImgURL, AppDetails.designProfiles.get(i).av_rmDateAdded, AppDetails.designProfiles.get(i).av_rmDateUpdated);
								}								
							}							
						}
					}				
							// A new profile becomes the active app. If it is not standard, it is
							// added to both notification lists as ready and enabled; a refresh
							// repeats this in its own branch below.
							if (isRefresh == false){
								//for new apps only 
								AppDetails.activeAppId = AppDetails.designProfiles.get(i).uniqueID;
					
								if (!AppDetails.isStandard){
									AppDetails.addToPNReadyList(AppDetails.designProfiles.get(i).p_appName, AppDetails.designProfiles.get(i).app_id, true);
									AppDetails.addToPNEnabledList(AppDetails.designProfiles.get(i).p_appName, AppDetails.designProfiles.get(i).app_id, true);
								}
							}
							
							// Writes the whole in-memory image map, including entries added by
							// this parse, once per accepted load rather than once per image.
							saveImageMapToFile();
							
							
							// The first branch handles a new profile loaded without Volley, and
							// the second handles any refresh. Both end with updateToProfile(i),
							// which copies the entry into PreviewApp.
							if (isRefresh == false && AppDetails.useVolley == false){	
								// For standard apps the notification lists are emptied and only
								// this app's ID is recorded, so notifications follow the app that
								// was just opened.
								if (AppDetails.isStandard){
									AppDetails.lastTypeOpened = "standard";
									AppDetails.addtoStandardAppList(AppDetails.designProfiles.get(i).uniqueID);
									AppDetails.currentNotificationID = AppDetails.designProfiles.get(i).app_id;
									AppDetails.appsAllowingNotifications.clear();
									AppDetails.appsReadyForNotifications.clear();
									AppDetails.addToStandardIDList(AppDetails.currentNotificationID);
									AppDetails.currentMode = "standard";
								}																
								
								updateToProfile(i);
							} else if (isRefresh == true){							
								if (!AppDetails.isStandard){
									AppDetails.addToPNReadyList(AppDetails.designProfiles.get(i).p_appName, AppDetails.designProfiles.get(i).app_id, true);
									AppDetails.addToPNEnabledList(AppDetails.designProfiles.get(i).p_appName, AppDetails.designProfiles.get(i).app_id, true);
								}
								
								
								updateToProfile(i);
							} else if (AppDetails.useVolley == false) {
								AppDetails.baseViewController.updateChooser();
							}
												
										
							// This bookkeeping runs for every accepted non-parent load, new or
							// refresh. A child load instead records the raw response and URL as
							// the last child data, which parseDPJSon re-parses offline when
							// currentMode is "child". loadingChildApp is cleared only here, after
							// updateToProfile has already used it.
							if (AppDetails.loadingChildApp == false){
								if (AppDetails.isParentApp){
										
									AppDetails.addToParentAppIDList(newProfileID);						
								} else {
									AppDetails.addtoStandardAppList(AppDetails.designProfiles.get(i).uniqueID);
									AppDetails.lastTypeOpened = "standard";
									AppDetails.appsAllowingNotifications.clear();
									AppDetails.appsReadyForNotifications.clear();
									AppDetails.currentNotificationID = AppDetails.designProfiles.get(i).app_id;
									AppDetails.activeAppId = AppDetails.designProfiles.get(i).uniqueID;
									AppDetails.addToStandardIDList(AppDetails.currentNotificationID);
									AppDetails.currentMode = "standard";
								}	
										
								AppDetails.addToLoadedAppList(parName, newProfileID, AppDetails.designProfiles.get(i).app_id);
							} else {
								// On the offline path this still holds the value from the last
								// HttpGetter run in this process, or null if none ran.
								AppDetails.lastLoadChildData = retreivedData;
								AppDetails.lastLoadChildProfileURL = loadingProfileURL;
								AppDetails.loadingChildApp = false;
							}
									
					} else {
					//Parent App Setup
						AppDetails.addToLoadedAppList(parName, newProfileID, AppDetails.designProfiles.get(i).app_id);
						// The parent's response and URL are kept so that parseDPJSon can rebuild
						// the parent when offline.
						AppDetails.lastLoadData = retreivedData;
						AppDetails.lastLoadProfileURL = loadingProfileURL;
						
						try {

							
							// A new parent becomes the active app. loadParentApp() always builds a
							// fresh ParentAppController and requests its list.
							if(isRefresh == false){
								AppDetails.activeAppId = AppDetails.designProfiles.get(i).uniqueID;
								AppDetails.currentNotificationID = AppDetails.designProfiles.get(i).app_id;
								AppDetails.freshLoadParent = true;
								PreviewManager.loadParentApp();
								
								// storeNotificationLists is a one-shot flag. When it is set, the
								// lists survive this load and the flag is cleared, so the next
								// parent load empties them again.
								if (!AppDetails.storeNotificationLists){
									AppDetails.appsAllowingNotifications.clear();
									AppDetails.appsReadyForNotifications.clear();
								} else {
									AppDetails.storeNotificationLists = false;
								}	
								
								AppDetails.addToParentAppIDList(AppDetails.designProfiles.get(i).uniqueID);
								
							} else {
								String profID = AppDetails.designProfiles.get(i).uniqueID;
								
								// A refresh empties allChildren before reloadParentApp requests
								// the list again, so no old children remain while the new list is
								// fetched.
								AppDetails.allChildren.clear(); 
								
								if (!AppDetails.storeNotificationLists){
									AppDetails.appsAllowingNotifications.clear();
									AppDetails.appsReadyForNotifications.clear();
								} else {
									AppDetails.storeNotificationLists = false;
								}
								
								AppDetails.currentNotificationID = AppDetails.designProfiles.get(i).app_id;
								PreviewManager.reloadParentApp(profID);
							}
							
							
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}
					}
				} else {
					//trial has expired	
					
					//give feedback that trial has expired
					Toast.makeText(AppDetails.appContext, R.string.app_expired, Toast.LENGTH_LONG).show();
					
					// The app form is shown first, then index i goes to deleteProfile. For a new
					// load, i is the placeholder added above; for an expired refresh, it is the
					// index of the existing profile.
					AppDetails.baseViewController.showAppForm();
					
					AppDetails.loadingController.deleteProfile(i);
				}
	        } catch (JSONException e) {
	        	//If there is any problem with JSON show the retry view
	            e.printStackTrace();
	        	
	        	// Reached for malformed JSON, a missing "data" object, or a missing required
	        	// section. A new profile's entry is dropped, and the same response and URL are
	        	// handed to the retry dialog.
	        	if (isRefresh == false) {
	        		AppDetails.designProfiles.remove(i);
	        	}
	        	AppDetails.baseViewController.showRetryDialog(jsonIn, origURL);
			}
		} else {
			//response missing or not successful
			if (isRefresh == false) {
				AppDetails.designProfiles.remove(i);
			}
			AppDetails.baseViewController.showRetryDialog(jsonIn, origURL);
		}
	}		
	
	/**
	 * Passes reload as true, so any existing controller is always replaced and the list is
	 * requested again.
	 */
	public static void loadParentApp () throws URISyntaxException{
		loadParentApp(true);
	}
	
	/**
	 * Resets the child-blur and first-image flags on every call. When a controller already exists
	 * and reload is false, the existing parent view is shown again and no list request is made.
	 */
	public static void loadParentApp (Boolean reload) throws URISyntaxException {
		
		AppDetails.childBlurLoaded = false;	
		
		AppDetails.firstLSImage = true;
		AppDetails.firstPTIMage = true;
		
		if (AppDetails.parentAppController== null || reload == true){
			AppDetails.parentAppController = new ParentAppController();
			
			ParentAppController.requestList();
			
			AppDetails.lastTypeOpened = "parent";
			
		} else {
			AppDetails.baseViewController.showParentAppView();
			AppDetails.lastTypeOpened = "parent";
		}
	}
	
	/**
	 * Unlike loadParentApp(), this keeps an existing controller. It sets pinID to the refreshed
	 * profile's uniqueID before requesting the list.
	 */
	public static void reloadParentApp (String profileID) throws URISyntaxException {
		if (AppDetails.parentAppController== null){
			AppDetails.parentAppController = new ParentAppController();
		}
	
	AppDetails.pinID = profileID;
	
	ParentAppController.requestList();
	}

	/**
	 * Copies one stored DesignProfile into the PreviewApp singleton and several AppDetails fields.
	 * designPflIn is used directly as a profile index for child loads, and also when it is not
	 * below allLoadedApps.size(). Otherwise it is a list position that the loading controller maps
	 * to an app ID, and that ID is then searched for in designProfiles.
	 */
	public static void updateToProfile (int designPflIn){
		//master profile updater
		PreviewApp prvApp = PreviewApp.getInstance();
		prvApp.enablePreview(true);
		
		int pfl = 0;
		
		if (AppDetails.loadingChildApp){
			pfl = designPflIn;
			
			// While a child is loading, a pending openUrl notification is acted on. The stored
			// target opens in a standalone web view, and both the target and the action are
			// cleared so it runs once.
			if (AppDetails.openWebViewTarget != ""){
				
				if (NotificationsController.getAction().contentEquals("openUrl")){
					AppDetails.baseViewController.showStandaloneWebView(AppDetails.openWebViewTarget);
					AppDetails.openWebViewTarget = "";
					NotificationsController.setActionAsComplete();
				}
				
			}
			
		} else {
		
			// Example: with three loaded apps and designPflIn 1, position 1 is mapped to its app
			// ID, and the last profile with that uniqueID gives pfl; with no match, pfl stays 0.
			// With three apps and designPflIn 5, pfl is 5 directly.
			if (AppDetails.allLoadedApps.size() > designPflIn){
			
			String clickedId = AppDetails.loadingController.getAppFromPosClicked(designPflIn);
			
			if (((clickedId.contentEquals("")== false)) && (clickedId != null)){
				
				for(int e = 0; e<AppDetails.designProfiles.size(); e++){
					if (AppDetails.designProfiles.get(e).uniqueID.contentEquals(clickedId)){
						pfl = e;
					}
				}
				
			} 
		} else {
			pfl = designPflIn;
		}
			
		}
		
		// Every value below is read through prvApp.getProfile(pfl), so pfl must index a stored
		// profile.
		prvApp.setPrvId(prvApp.getProfile(pfl).app_id);	
		
		prvApp.setAnalyticsID(prvApp.getProfile(pfl).analyticsID);
		Log.v("GLOBALS", "HSPTImgLCL: " + prvApp.getAnalyticsID().toString());
		// Order matters here. The tracking ID is placed in AppDetails before setUpAnalytics is
		// called, and the event below is sent only after that setup.
		AppDetails.googleTrackingID = prvApp.getAnalyticsID();
		BaseViewActivity.setUpAnalytics();
		//Event
		
		if(AppDetails.trackingOn == true) {
			CustomEventTracker eventTracker = new CustomEventTracker();						
			// The event label carries the global pinID, not the ID of the profile that was just
			// applied.
			eventTracker.trackEvent("preview_code_loaded", "Preview Action", "Preview Code: " + AppDetails.pinID);
		}
	
		prvApp.setAppName(prvApp.getProfile(pfl).p_appName);
		Log.v("GLOBALS", "AppName: " + prvApp.getAppName().toString());
		
		prvApp.setHubId(prvApp.getProfile(pfl).p_appHubId);
		Log.v("GLOBALS", "HubId: " + prvApp.getHubId().toString());
		
		prvApp.setAppDescription(prvApp.getProfile(pfl).p_appDescription);
		Log.v("GLOBALS", "appDescription: " + prvApp.getAppDescription().toString());
		
		prvApp.setAppKey(prvApp.getProfile(pfl).p_hubAppKey);
		Log.v("GLOBALS", "AppKey: " + prvApp.getAppKey().toString());
		
		prvApp.setDaysLeft(prvApp.getProfile(pfl).p_daysRemaining);
		Log.v("GLOBALS", "DaysLeft: " + prvApp.getDaysLeft());
		
		prvApp.setHoursLeft(prvApp.getProfile(pfl).p_hoursRemaining);
		Log.v("GLOBALS", "HoursLeft: " + prvApp.getHoursLeft());
		
		prvApp.setMinsLeft(prvApp.getProfile(pfl).p_minutesRemaining);
		Log.v("GLOBALS", "MinsLeft: " + prvApp.getMinsLeft());
		
		prvApp.setEndDate(prvApp.getProfile(pfl).p_endDate);
		Log.v("GLOBALS", "EndDate: " + prvApp.getEndDate());
		
		prvApp.setDateAdded(prvApp.getProfile(pfl).p_added);
		Log.v("GLOBALS", "DateAdded: " + prvApp.getDateAdded().toString());
		
		prvApp.setDateUpdated(prvApp.getProfile(pfl).p_updated);
		Log.v("GLOBALS", "DateUpdated: " + prvApp.getDateUpdated().toString());
			
		///Splashscreen
		prvApp.setSSAlignment(prvApp.getProfile(pfl).ss_alignment);
		Log.v("GLOBALS", "SSAlignment: " + prvApp.getSSAlignment().toString());
		
		prvApp.setSSTagLine(prvApp.getProfile(pfl).ss_tagLine);
		Log.v("GLOBALS", "SSTagLine: " + prvApp.getSSTagLine().toString());
		
		prvApp.setSSTextColor(prvApp.getProfile(pfl).ss_txtColor);	
		Log.v("GLOBALS", "SSTextColor: " + prvApp.getSSTextColor().toString());
		
		prvApp.setSSBkgdColor(prvApp.getProfile(pfl).ss_backgroundColor);
		Log.v("GLOBALS", "SSBkgdColor: " + prvApp.getSSBkgdColor().toString());
		
		prvApp.setSSDateAdded(prvApp.getProfile(pfl).ss_dateAdded);
		Log.v("GLOBALS", "SSDateAdded: " + prvApp.getSSDateAdded().toString());
		
		prvApp.setSSDateUpdated(prvApp.getProfile(pfl).ss_dateUpdated);
		Log.v("GLOBALS", "SSDateUpdated: " + prvApp.getSSDateUpdated().toString());
		
		prvApp.setSSImgURL(prvApp.getProfile(pfl).ss_imgURL);
		Log.v("GLOBALS", "SSImageURL: " + prvApp.getSSImgURL().toString());
		
		prvApp.setSSImgLCL(prvApp.getProfile(pfl).ss_imgLCL);
		Log.v("GLOBALS", "SSImageLCL: " + prvApp.getSSImgLCL().toString());
		
		//Sidepanel
		prvApp.setSPTextColor(prvApp.getProfile(pfl).sp_txtColour);	
		Log.v("GLOBALS", "SPTextColor: " + prvApp.getSPTextColor().toString());
		
		prvApp.setSPBkgdColor(prvApp.getProfile(pfl).sp_bkgdColour);
		Log.v("GLOBALS", "SPBkgdtColor: " + prvApp.getSPBkgdColor().toString());
		
		prvApp.setSPDivColor(prvApp.getProfile(pfl).sp_dividerColour);
		Log.v("GLOBALS", "SPDivColor: " + prvApp.getSPDivColor().toString());
		
		prvApp.setSPDateAdded(prvApp.getProfile(pfl).sp_dateAdded);
		Log.v("GLOBALS", "SPDateAdded: " + prvApp.getSPDateAdded().toString());
		
		prvApp.setSPDateUpdated(prvApp.getProfile(pfl).sp_dateUpdated);
		Log.v("GLOBALS", "SPDateUpdated: " + prvApp.getSPDateUpdated().toString());
		
		//SP Background
		prvApp.setSPBkgOpacity(prvApp.getProfile(pfl).spBkg_opacity);
		Log.v("GLOBALS", "SPOpacity: " + prvApp.getSPBkgOpacity());
		
		prvApp.setSPBkgImageURL(prvApp.getProfile(pfl).spBkg_imgURL);
		Log.v("GLOBALS", "SPBkgImageURL: " + prvApp.getSPBkgImageURL().toString());
		
		prvApp.setSPBkgImageLCL(prvApp.getProfile(pfl).spBkg_imgLCL);
		Log.v("GLOBALS", "SPBkgImageLCL: " + prvApp.getSPBkgImageLCL().toString());
		
		prvApp.setSPBkgOrigFilename(prvApp.getProfile(pfl).spBkg_origFilename);
		Log.v("GLOBALS", "SPBkgOrigFilename: " + prvApp.getSPBkgOrigFilename().toString());
		
		prvApp.setSPBkgDateAdded(prvApp.getProfile(pfl).spBkg_dateAdded);
		Log.v("GLOBALS", "SPBkgDateAdded: " + prvApp.getSPBkgDateAdded().toString());
		
		prvApp.setSPBkgDateUpdated(prvApp.getProfile(pfl).spBkg_dateUpdated);
		Log.v("GLOBALS", "SPBkgDateUpdated: " + prvApp.getSPBkgDateUpdated().toString());
		
		//SPX
		prvApp.setSPXImageURL(prvApp.getProfile(pfl).spX_imgURL);
		Log.v("GLOBALS", "SPXImageURL: " + prvApp.getSPXImageURL().toString());
		
		prvApp.setSPXImageLCL(prvApp.getProfile(pfl).spX_imgLCL);
		Log.v("GLOBALS", "SPXImageLCL: " + prvApp.getSPXImageLCL().toString());
		
		prvApp.setSPXOrigFileName(prvApp.getProfile(pfl).spX_origFilename);
		Log.v("GLOBALS", "SPXOrigFileName: " + prvApp.getSPXOrigFileName().toString());
		
		prvApp.setSPXDateAdded(prvApp.getProfile(pfl).spX_dateAdded);
		Log.v("GLOBALS", "SPXDateAdded: " + prvApp.getSPXDateAdded().toString());
		
		prvApp.setSPXDateUpdated(prvApp.getProfile(pfl).spX_dateUpdated);
		Log.v("GLOBALS", "SPXDateUpdated: " + prvApp.getSPXDateUpdated().toString());
		
		//SpMinus
		prvApp.setSPMnImageURL(prvApp.getProfile(pfl).spMn_imgURL);
		Log.v("GLOBALS", "SPMnImageURL: " + prvApp.getSPMnImageURL().toString());
		
		prvApp.setSPMnImageLCL(prvApp.getProfile(pfl).spMn_imgLCL);
		Log.v("GLOBALS", "SPMnImageLCL: " + prvApp.getSPMnImageLCL().toString());
		
		prvApp.setSPMnOrigFileName(prvApp.getProfile(pfl).spMn_origFilename);
		Log.v("GLOBALS", "SPMnOrigFileName: " + prvApp.getSPMnOrigFileName().toString());
		
		prvApp.setSPMnDateAdded(prvApp.getProfile(pfl).spMn_origFilename);
		Log.v("GLOBALS", "SPMnDateAdded: " + prvApp.getSPMnDateAdded().toString());
		
		prvApp.setSPMnDateAdded(prvApp.getProfile(pfl).spMn_dateAdded);
		Log.v("GLOBALS", "SPMnDateAdded: " + prvApp.getSPMnDateAdded().toString());
		
		prvApp.setSPMnDateUpdated(prvApp.getProfile(pfl).spMn_dateUpdated);
		Log.v("GLOBALS", "SPMnDateUpdated: " + prvApp.getSPMnDateUpdated().toString());
		
		//SPH		
		prvApp.setSPHImageURL(prvApp.getProfile(pfl).spH_imgURL);
		Log.v("GLOBALS", "SPHImageURL: " + prvApp.getSPHImageURL().toString());
		
		prvApp.setSPHImageLCL(prvApp.getProfile(pfl).spH_imgLCL);
		Log.v("GLOBALS", "SPHImageLCL: " + prvApp.getSPHImageLCL().toString());
		
		prvApp.setSPHOrigFileName(prvApp.getProfile(pfl).spH_origFilename);
		Log.v("GLOBALS", "SPHOrigFileName: " + prvApp.getSPHOrigFileName().toString());
		
		prvApp.setSPHDateAdded(prvApp.getProfile(pfl).spH_dateAdded);
		Log.v("GLOBALS", "SPHDateAdded: " + prvApp.getSPHDateAdded().toString());
		
		prvApp.setSPHDateUpdated(prvApp.getProfile(pfl).spH_dateUpdated);
		Log.v("GLOBALS", "SPHDateUpdated: " + prvApp.getSPHDateUpdated().toString());
		
		//External webview
		prvApp.setEWPreLoader(prvApp.getProfile(pfl).ew_preloader);	
		Log.v("GLOBALS", "EWPreLoader: " + prvApp.getEWPreLoader().toString());
		
		prvApp.setEWBkImageURL(prvApp.getProfile(pfl).ewBk_imgURL);
		Log.v("GLOBALS", "EWBKImgURL: " + prvApp.getEWBkImageURL().toString());
		
		prvApp.setEWBkImageLCL(prvApp.getProfile(pfl).ewBk_imgLCL);
		Log.v("GLOBALS", "EWBKImgLCL: " + prvApp.getEWBkImageLCL().toString());
		
		prvApp.setEWShImageURL(prvApp.getProfile(pfl).ew_shImgURL);
		Log.v("GLOBALS", "EWSHImgURL: " + prvApp.getEWBkImageURL().toString());
		
		prvApp.setEWShImageLCL(prvApp.getProfile(pfl).ew_shImgLCL);
		Log.v("GLOBALS", "EWSHImgLCL: " + prvApp.getEWBkImageLCL().toString());
		
		prvApp.setEWTxtCol(prvApp.getProfile(pfl).ew_txtColor);
		Log.v("GLOBALS", "EWTxtCol: " + prvApp.getEWTxtCol().toString());
		
		prvApp.setEWBannerCol(prvApp.getProfile(pfl).ew_bannerColor);
		Log.v("GLOBALS", "EWBannerCol: " + prvApp.getEWBannerCol().toString());
		
		prvApp.setEWDivCol(prvApp.getProfile(pfl).ew_dividerColor);
		Log.v("GLOBALS", "EWDivCol: " + prvApp.getEWDivCol().toString());
		
		prvApp.setEWDateAdded(prvApp.getProfile(pfl).ew_dateAdded);
		Log.v("GLOBALS", "EWDateAdded: " + prvApp.getEWDateAdded().toString());
		
		prvApp.setEWUpdated(prvApp.getProfile(pfl).ew_dateUpdated);
		Log.v("GLOBALS", "EWUpdated: " + prvApp.getEWUpdated().toString());
		
		//Home Screen
		
		prvApp.setHSBtnPadding(prvApp.getProfile(pfl).hs_btnPadding);
		Log.v("GLOBALS", "HSBtnPadding: " + prvApp.getHSBtnPadding());
		
		prvApp.setHSDisplayOnStart(prvApp.getProfile(pfl).hs_displayOnStart);
		Log.v("GLOBALS", "HSDisplayOnStart: " + prvApp.hsDisplayOnStart());
		
		prvApp.setHSBtnAlign(prvApp.getProfile(pfl).hs_btnAlign);
		Log.v("GLOBALS", "HSBtnAlign: " + prvApp.getHSBtnAlign().toString());
		
		prvApp.setHSBtnShadow(prvApp.getProfile(pfl).hs_btnShadow);
		Log.v("GLOBALS", "isHSBtnShadowOn: " + prvApp.isHSBtnShadowOn());
		
		prvApp.setHSMBtnLayout(prvApp.getProfile(pfl).hs_mBtnLayout);
		Log.v("GLOBALS", "hs_mBtnLayout: " + prvApp.getHSMBtnLayout());
		
		prvApp.setHSTPBtnLayout(prvApp.getProfile(pfl).hs_tpBtnLayout);
		Log.v("GLOBALS", "hs_tpBtnLayout: " + prvApp.getHSTPBtnLayout());
		
		prvApp.setHSTLBtnLayout(prvApp.getProfile(pfl).hs_tlBtnLayout);
		Log.v("GLOBALS", "hs_tlBtnLayout: " + prvApp.getHSTLBtnLayout());
		
		prvApp.setHSBkgColor(prvApp.getProfile(pfl).hs_bkgdColor);
		Log.v("GLOBALS", "HSBkgColor: " + prvApp.getHSBkgColor());
		// The home background colour is mirrored into AppDetails, as are the landscape and
		// portrait image URLs and local paths below.
		AppDetails.BKGcolor = prvApp.getHSBkgColor();
		
		prvApp.setHSTxtColor(prvApp.getProfile(pfl).hs_txtColor);
		Log.v("GLOBALS", "HSTxtColor: " + prvApp.getHSTxtColor().toString());
		
		prvApp.setHSDateAdded(prvApp.getProfile(pfl).hs_dateAdded);
		Log.v("GLOBALS", "HSDateAdded: " + prvApp.getHSDateAdded().toString());
		
		prvApp.setHSUpdated(prvApp.getProfile(pfl).hs_dateUpdated);
		Log.v("GLOBALS", "HSUPdated: " + prvApp.getHSUpdated().toString());
		
		//Landscape Images
		prvApp.setHSLSImgURL(prvApp.getProfile(pfl).hs_ls_imgURL);
		Log.v("GLOBALS", "HSLSImgURL: " + prvApp.getHSLSImgURL().toString());
		AppDetails.landscapeBKG = prvApp.getHSLSImgURL();
		
		prvApp.setHSLSImgLCL(prvApp.getProfile(pfl).hs_ls_imgLCL);
		Log.v("GLOBALS", "HSLSImgLCL: " + prvApp.getHSLSImgLCL().toString());
		AppDetails.localLandscapeBKG = prvApp.getHSLSImgLCL();
		
		prvApp.setHSLSOrigFileName(prvApp.getProfile(pfl).hs_ls_origFileName);
		Log.v("GLOBALS", "HSLSOrigFileName: " + prvApp.getHSLSOrigFileName().toString());
		
		prvApp.setHSLSImgDateAdded(prvApp.getProfile(pfl).hs_ls_imgDateAdded);
		Log.v("GLOBALS", "HSLSImgDateAdded: " + prvApp.getHSLSImgDateAdded().toString());
		
		prvApp.setHSLSImgUpdated(prvApp.getProfile(pfl).hs_ls_imgDateUpdated);
		Log.v("GLOBALS", "HSLSImgUpdated: " + prvApp.getHSLSImgUpdated().toString());
		
		//Portrait Images
		prvApp.setHSPTImgURL(prvApp.getProfile(pfl).hs_pt_imgURL);
		Log.v("GLOBALS", "HSPTImgURL: " + prvApp.getHSPTImgURL().toString());
		AppDetails.portraitBKG = prvApp.getHSPTImgURL();
		
		prvApp.setHSPTImgLCL(prvApp.getProfile(pfl).hs_pt_imgLCL);
		Log.v("GLOBALS", "HSPTImgLCL: " + prvApp.getHSPTImgLCL().toString());
		AppDetails.localPortraitBKG = prvApp.getHSPTImgLCL();
		
		prvApp.setHSPTOrigFileName(prvApp.getProfile(pfl).hs_pt_origFileName);
		Log.v("GLOBALS", "HSPTOrigFileName: " + prvApp.getHSPTOrigFileName().toString());
		
		prvApp.setHSPTImgDateAdded(prvApp.getProfile(pfl).hs_pt_imgDateAdded);
		Log.v("GLOBALS", "HSPTImgDateAdded: " + prvApp.getHSPTImgDateAdded().toString());
		
		prvApp.setHSPTImgUpdated(prvApp.getProfile(pfl).hs_pt_imgDateUpdated);
		Log.v("GLOBALS", "HSPTImgUpdated: " + prvApp.getHSPTImgUpdated().toString());
		
		//MenuView
		prvApp.setMVBkgdCol(prvApp.getProfile(pfl).mv_bkgdColor);
		Log.v("GLOBALS", "MVBkgdCol: " + prvApp.getMVBkgdCol());
		
		prvApp.setMVBrdrCol(prvApp.getProfile(pfl).mv_borderColor);
		Log.v("GLOBALS", "MVBrdrCol: " + prvApp.getMVBrdrCol().toString());
		
		prvApp.setMVHdrCol(prvApp.getProfile(pfl).mv_headerColor);
		Log.v("GLOBALS", "MVHdrCol: " + prvApp.getMVHdrCol());
		
		prvApp.setMVTitleCol(prvApp.getProfile(pfl).mv_titleColor);
		Log.v("GLOBALS", "MVTitleCol: " + prvApp.getMVTitleCol());
		
		prvApp.setMVDateCol(prvApp.getProfile(pfl).mv_dateColor);
		Log.v("GLOBALS", "MVDateCol: " + prvApp.getMVDateCol());
		
		prvApp.setMVDateAdded(prvApp.getProfile(pfl).mv_dateAdded);
		Log.v("GLOBALS", "MVDateAdded: " + prvApp.getMVDateAdded().toString());
		
		prvApp.setMVDateUpdated(prvApp.getProfile(pfl).mv_dateUpdated);
		Log.v("GLOBALS", "MVDateUpdated: " + prvApp.getMVDateUpdated().toString());
		
		//MVBkgd
		prvApp.setMVImgURL(prvApp.getProfile(pfl).mv_imgURL);
		Log.v("GLOBALS", "MVImgURL: " + prvApp.getMVImgURL().toString());
		
		prvApp.setMVImgLCL(prvApp.getProfile(pfl).mv_imgLCL);
		Log.v("GLOBALS", "MVImgLCL: " + prvApp.getMVImgLCL().toString());
		
		prvApp.setMVOrigFileName(prvApp.getProfile(pfl).mv_origFilename);
		Log.v("GLOBALS", "MVOrigFileName: " + prvApp.getMVOrigFileName().toString());
		
		prvApp.setMVImgDateAdded(prvApp.getProfile(pfl).mv_imgDateAdded);
		Log.v("GLOBALS", "MVImgDateAdded: " + prvApp.getMVImgDateAdded().toString());
		
		prvApp.setMVImgUpdated(prvApp.getProfile(pfl).mv_imgDateUpdated);
		Log.v("GLOBALS", "MVImgUpdated: " + prvApp.getMVImgUpdated().toString());	
		
		
		prvApp.setAVBrdrCol(prvApp.getProfile(pfl).av_borderColor);
		Log.v("GLOBALS", "AVBrdrCol: " + prvApp.getAVBrdrCol().toString());
		
		prvApp.setAVTitleCol(prvApp.getProfile(pfl).av_titleColor);
		Log.v("GLOBALS", "AVTitleCol: " + prvApp.getAVTitleCol().toString());
		
		prvApp.setAVBodyCol(prvApp.getProfile(pfl).av_bodyColor);
		Log.v("GLOBALS", "AVBodyCol: " + prvApp.getAVBodyCol().toString());
		
		prvApp.setAVDateAdded(prvApp.getProfile(pfl).av_dateAdded);
		Log.v("GLOBALS", "AVDateAdded: " + prvApp.getAVDateAdded().toString());
		
		prvApp.setAVUpdated(prvApp.getProfile(pfl).av_dateUpdated);
		Log.v("GLOBALS", "AVUpdated: " + prvApp.getAVUpdated().toString());	
		
		prvApp.setAVBKImgURL(prvApp.getProfile(pfl).avBk_imgURL);
		Log.v("GLOBALS", "AVBackImgURL: " + prvApp.getAVBKImgURL().toString());
		
		prvApp.setAVBKImgLCL(prvApp.getProfile(pfl).avBk_imgLCL);
		Log.v("GLOBALS", "AVBackImgLCL: " + prvApp.getAVBKImgLCL().toString());	
		
		prvApp.setAVBackIcon(prvApp.getProfile(pfl).av_dateUpdated);
		Log.v("GLOBALS", "AVBackIcon: " + prvApp.getAVBackIcon().toString());		
		
		//Read more icon
		prvApp.setRMImgURL(prvApp.getProfile(pfl).av_rmImgURL);
		Log.v("GLOBALS", "RMImgURL: " + prvApp.getRMImgURL().toString());
		
		prvApp.setRMImgLCL(prvApp.getProfile(pfl).av_rmImgLCL);
		Log.v("GLOBALS", "RMImgLCL: " + prvApp.getRMImgLCL().toString());
		
		prvApp.setRMOrigFilename(prvApp.getProfile(pfl).av_rmOrigFilename);
		Log.v("GLOBALS", "RMOrigFilename: " + prvApp.getRMOrigFilename().toString());
		
		prvApp.setRMDateAdded(prvApp.getProfile(pfl).av_rmDateAdded);
		Log.v("GLOBALS", "RMDateAdded: " + prvApp.getRMDateAdded().toString());
		
		prvApp.setRMUpdated(prvApp.getProfile(pfl).av_rmDateUpdated);
		Log.v("GLOBALS", "RMUpdated: " + prvApp.getRMUpdated().toString());
		
		//Scaled Images 
		prvApp.setHSLSScaledImg(prvApp.getProfile(pfl).hs_scaledls_img);
		Log.v("GLOBALS", "hs_scaledls_img: " + prvApp.getHSLSScaledImg().toString());
		
		prvApp.setHSPTScaledImg(prvApp.getProfile(pfl).hs_scaledPt_img);	
		Log.v("GLOBALS", "hs_scaledPt_img: " + prvApp.getHSPTScaledImg().toString());
		
		
		// Makes pfl the current profile only when shouldAppLoad is set and lastLoad is false;
		// createDesignProfileFromJSON clears lastLoad at its start.
		if ((AppDetails.shouldAppLoad) && (AppDetails.lastLoad == false)){
		prvApp.setCurrentProfile(pfl);
		}
		
		//handle notifications
			if (AppDetails.loadingChildApp && NotificationsController.getAction().contentEquals("openChild")){
			
			// A pending notification action is marked complete only when this load is the kind it
			// asked for: openChild while a child loads, openSection for a non-child or standard
			// load, and openApp for a non-child load. Other actions stay pending.
			NotificationsController.setActionAsComplete();
			
		} else if (((AppDetails.loadingChildApp == false) || (AppDetails.isStandard)) && (NotificationsController.getAction().contentEquals("openSection"))){
			
			NotificationsController.setActionAsComplete();
			
		} else if (AppDetails.loadingChildApp == false && NotificationsController.getAction().contentEquals("openApp")){
			
			NotificationsController.setActionAsComplete();
			
		}
		
		//updateGCMdata
		if (AppDetails.isNetworkAvailable(AppDetails.appContext)){
			// GCM data is refreshed only when a network is available.
			NotificationsController.updateGCMdata();
		}
	}	
	
	/**
	 * Returns true only when endDate, read as epoch milliseconds, is strictly later than now.
	 * Example: with now at 1000, an endDate of "1500" gives true and "1000" gives false. A null or
	 * non-numeric endDate makes parseLong throw, which yields false. The day, hour and minute
	 * counts do not affect the result.
	 */
	public static boolean trialTimeCheck (String endDate, int daysR, int hoursR, int secsR) {
		boolean previewOK = false;		
		
		try {	
			
			long today = System.currentTimeMillis();
			
			long epoc = Long.parseLong(endDate);
			
			Boolean result = (epoc > today);
			Log.i("Time check", (result ? "Item valid" : "Item expired") + ". Today is: " + today + " End date is: " + epoc);
			
			previewOK = result;
			
		} catch (Exception e) { 
			previewOK = false;
		}		
		return previewOK;
	}
	
	// Utility Class for save/load
	private static class MyImage implements Serializable {
	    /**
	     * One saved image. id is the profile ID passed in, localLoc is the path returned by
	     * saveImageForOffline, and the two dates are the design's strings; offlineCheck compares
	     * dateUpdated as a long.
	     */
	    private String id;
	    private String localLoc;
	    private String origUrl;
	    private String dateAdded;
	    private String dateUpdated;
		/**
		 * A fixed serial version keeps saved maps readable by later builds as long as the field
		 * layout stays the same.
		 */
		private static final long serialVersionUID = 1L;
		
	    public MyImage(String id, String localLoc, String origUrl, String dateAdded, String dateUpdated) {
	    	this.id = id;
	    	this.localLoc = localLoc;
	    	this.origUrl = origUrl;
	    	this.dateAdded = dateAdded;
	    	this.dateUpdated = dateUpdated;
	    }
	    
	    public String getId () { return id; }
	    public String getLocalLoc () { return localLoc; }
	    public String getOrigUrl () { return origUrl; }
	    public String getDateAdded () { return dateAdded; }
	    public String getDateUpdated () { return dateUpdated; }
	}
		
	/**
	 * This field is shared between HttpGetter's background thread and the main thread. It holds
	 * the body of a 200 response, and is null after any other response.
	 */
	public static String retreivedData;
	/**
	 * In-memory record of the images saved in this process, keyed by the MD5 of the fetched URL. A
	 * URL saved twice keeps only its latest entry. It starts empty on each process start, and the
	 * shown code only writes it out, through saveImageMapToFile.
	 */
	private static Map<String, MyImage> imgMap = new HashMap<String, MyImage>();
	
	private static class HttpGetter extends AsyncTask<URL, Boolean, Void> {		
		
		// The message for a failed answer, shown on the main thread; 0 for none.
		private int failMessage = 0;
		
		/**
		 * Runs on a worker thread and only fills retreivedData and failMessage; all parsing waits
		 * for onPostExecute on the main thread. Only the first URL passed in is used.
		 */
		protected Void doInBackground(URL... urls) {
			StringBuilder getResponse = new StringBuilder();
			URL theURL = urls[0];
			// Cleared first, so any non-200 answer or error leaves null. onPostExecute passes that
			// null on, it fails the success check, and the user gets the retry dialog.
			retreivedData = null;
					
			HttpURLConnection urlConnection = null;
			try {
				urlConnection = (HttpURLConnection) theURL.openConnection();				 
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			try {
				// empty user agent header
				urlConnection.setRequestProperty("User-Agent", "");
			    urlConnection.setRequestMethod("GET");
			    urlConnection.setDoInput(true);		    
			    
				// connect and download requested data
				urlConnection.connect();
				
				int responseCode=-1;
		        responseCode = urlConnection.getResponseCode();	
		        // Only a 200 answer yields data. Lines are joined without their line breaks, which
		        // does not change valid JSON, since raw breaks can only appear between its tokens.
		        if(responseCode==HttpURLConnection.HTTP_OK){
					InputStream in = urlConnection.getInputStream(); 
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in)); 
					String line = "";
					while ((line = bufferedReader.readLine()) != null) { 
						getResponse.append(line); 
					} 
					retreivedData = getResponse.toString();
					Log.v("Getter", "Your data: " + getResponse.toString()); 
					urlConnection.disconnect();
		        } else if(responseCode== 403) {
		        	// Codes 403, 503 and 504 each choose a message for onPostExecute to show. Any
		        	// other code is only logged, so the user sees just the retry dialog.
		        	failMessage = R.string.invalid_server_response;
		        	Log.e("Server Response", "403");
		        } else if(responseCode== 503) {
		        	failMessage = R.string.server_maintenance;
		        	Log.e("Server Response", "503");
		        	urlConnection.disconnect();
		        } else if(responseCode== 504) {
		        	failMessage = R.string.server_unavailable;
		        	Log.e("Server Response", "504");
		        	urlConnection.disconnect();
		        }else{
					Log.e("Getter", "Failed to download file"); 
				}				
			} catch (IOException e1) {
				urlConnection.disconnect();
				e1.printStackTrace();
			} catch (Exception e) {
				urlConnection.disconnect();
				Log.e("bad url", urls[0].toString());
				e.printStackTrace();
			} 	
			return null;
			
		}
		
		/**
		 * Shows the failure message first, then always parses, even after a failure, so a null
		 * body reaches createDesignProfileFromJSON and ends in the retry dialog. saveAppData runs
		 * after every parse that returns normally. The last catch also absorbs runtime errors,
		 * such as a NumberFormatException from an image date comparison.
		 */
		protected void onPostExecute (Void result){
			super.onPostExecute(result);
			if (failMessage != 0) {
				Toast.makeText(AppDetails.appContext, failMessage, Toast.LENGTH_LONG).show();
			}
			try {
				createDesignProfileFromJSON(retreivedData, loadingProfileURL);				
				
				BaseViewActivity.saveAppData(AppDetails.appContext);				
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
            } catch (Exception e){
				e.printStackTrace();
            }				
		}
	}
	
	public enum AppFailReason {
		DATA_NOT_FOUND,
		NO_INTERNET_CONNECTION,
		PREVIEW_EXPIRED,
		UNKNOWN
	}
	
	/**
	 * Serializes the whole imgMap to entImgMap.3dc in the cache directory, replacing any earlier
	 * file. On any failure, the file is deleted after both streams are closed, so no half-written
	 * file is left. Errors while closing are ignored.
	 */
	private static void saveImageMapToFile(){    	
  		 File cache_dir = AppDetails.appContext.getCacheDir();
  		 File suspend_f = new File(cache_dir.getAbsoluteFile() + File.separator + "entImgMap.3dc");
  		   	   
  		 FileOutputStream fos = null;	        
  		 ObjectOutputStream oos = null;	        
  		
  		 boolean keep = true;
  		 
  		   	   
      	try{	
      		
      		fos = new FileOutputStream(suspend_f);	 	            
   	        oos = new ObjectOutputStream(fos);	            
   	        
   	        oos.writeObject(imgMap);  	       
      		
   	        
      	}catch(Exception e){
      		keep = false;
      		Log.e("imgMap", "failed to save", e);
      	}finally{
      		try{
	      		if(oos != null) oos.close();
	      		if(fos != null) fos.close();
	      		if(keep == false) suspend_f.delete();
      		}catch(Exception e){
      			
      		}
      	}   		
	}
	
	/**
	 * Reads a map from imgMap.3dc in the cache directory and returns null when that file does not
	 * exist. The cast assumes the file holds a HashMap of MyImage. I/O and class errors go to the
	 * caller, and offlineCheck treats them as no map.
	 */
	@SuppressWarnings({ "resource", "unchecked" })
	private static Map<String, MyImage> loadSavedImages () throws ClassNotFoundException, IOException {
		Map<String, MyImage> returnedMap = null;
		
		File cache_dir = AppDetails.appContext.getCacheDir();
		String address = cache_dir.getAbsoluteFile() + File.separator + "imgMap.3dc";
				
		File f = new File(address);

		if (f.exists()) {
			FileInputStream fileInputStream = new FileInputStream(address);

			ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);

			returnedMap = (HashMap<String, MyImage>) objectInputStream.readObject();

			objectInputStream.close();	
		} 				
		return returnedMap;
	}	
	
	/**
	 * Returns the local path for origUrl and records it in imgMap. It returns "" for a null URL or
	 * the text "null", and records nothing in that case. The key is the MD5 of the full URL, so
	 * scaler URLs with different sizes or timestamps get different keys.
	 */
	private static String saveImageForOffline(String id, String origUrl, String dateAdded, String dateUpdated) {
		String mapId = "";
		String localLoc = "";		
		
		if (origUrl != null && !origUrl.contentEquals("null")) {
			mapId = AppDetails.getMd5(origUrl);
		
			if (!origUrl.contentEquals("null") && origUrl != null){						
				ImageDownloader imgDownloader = new ImageDownloader();										
				
				String newImageLoc = AppDetails.localiseAppImage(mapId, mapId, true);
				
				// A location carrying the articleStored: prefix starts no download. The
				// 14-character prefix is cut off and the rest is used as the path. Otherwise a
				// download is started under the same key, and the location from localiseAppImage
				// is returned.
				if (!newImageLoc.contains("articleStored:")){
					imgDownloader.downloadAppImages(origUrl, mapId, AppDetails.appContext,true);
	    			localLoc = newImageLoc;
				} else {
					localLoc = newImageLoc.substring(14); //14 chars in prefix
				}
			}
		}
	
	    // Only non-empty paths are recorded. A second save of the same URL replaces the earlier
	    // entry, including its profile id and dates.
	    if(!localLoc.contentEquals("") && localLoc != null) {
	    	MyImage temp = new MyImage(id, localLoc, origUrl, dateAdded, dateUpdated);
	    	imgMap.put(mapId, temp);
	    }
	    
	    return localLoc;	    
	}	    
		
	/**
	 * Looks up origUrl in the saved map and returns its local path only when the saved dateUpdated
	 * is numerically greater than the given one. Every other case returns "", including a missing
	 * file, a missing entry or a read error. The file is read again on each call. Both dates must
	 * parse as long values, or a NumberFormatException reaches the caller.
	 */
	private static String offlineCheck (String origUrl, String dateUpdated) {
		String offlineFile = "";
		
		Map<String, MyImage>returnedMap = null;
		
		//attempt load
		try {
			returnedMap = loadSavedImages ();
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// The key is built the same way as in saveImageForOffline, so only an exact match on the
		// URL text finds an entry.
		String hashedVal = AppDetails.getMd5(origUrl);
		
		if (returnedMap != null) {
			if(returnedMap.get(hashedVal) != null) {			
				MyImage temp = returnedMap.get(hashedVal);
			
				//compare dates				
				if (Long.parseLong(temp.getDateUpdated()) > Long.parseLong(dateUpdated)) {
					offlineFile = temp.getLocalLoc();
				}
			}
		}
		 
		return offlineFile;		
	}
	
	/**
	 * Returns the location localiseAppImage gives for the URL's MD5 key, the same call
	 * saveImageForOffline makes, but without removing an articleStored: prefix.
	 */
	private static String getLocalPathForUrl(String imgUrl){
		String localImgPath = "";
		String hashedVal = AppDetails.getMd5(imgUrl);
		localImgPath = AppDetails.localiseAppImage(hashedVal, hashedVal, true);			
		
		return localImgPath;
	}
}
