/*
 * Turns a menu style JSON object into colour, opacity and image settings, and keeps each image it
 * names on local storage for offline use. Each nested image class does its caching work in its
 * constructor. It first calls offlineCheck, which reads the serialized map in the cache directory.
 * On a miss it calls saveImageForOffline, which downloads through downloadFile and records the
 * result in the static imgMap. saveImageMapToFile then writes imgMap over that cache file, so an
 * entry only persists if it reached imgMap before that write. The finished style adds itself to
 * AppDetails.parentAppController.parentAppStyles.
 */
package com.evrelio.nswcaravan.enterprise;

import android.util.Log;

import com.evrelio.nswcaravan.content.AppDetails;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ParentAppStyle implements Serializable {

	/**
	 * Shared by every nested image constructor: each one overwrites it with its own offlineCheck
	 * result and reads it on the next line.
	 */
	static String checkRet = "";
	
	public String id;
	/**
	 * Transient, so it is not written when the object is serialized; only the JSON constructor
	 * sets it, and a deserialized instance has it null.
	 */
	private transient JSONObject styleJS = null;
	private String logoImage = null;
	private String dateAdded = null;
	private String dateUpdated = null;
	private String styleName = null;
	private String menuTemplate = null;
	private String logoAlignment = null;
	private String backArrowColor = null;
	private String goBackImage = null;
	private String backArrowImage;
	private Boolean backImageVisible = false;
	private String headerColor = null;
	private String headerOpacity = null;
	private String questionTextColor = null;
	private String questionText = null;
	private String mainBackgroundColor = null;
	private String mainBackgroundOpacity = null;
	private String backgroundImage = null;
	private String containerColor = null;
	private String containerOpacity = null;
	private String containerLineDividerColor = null;
	private String containerLineDividerOpacity = null;
	private String optionTaglinePosition = null;
	private String optionTaglineTextColor = null;

	private String gridCellArrowImage = null;
	/**
	 * Written only together with containerOpacity in setCellAlpha, and read by getCellAlpha.
	 */
	private String viewPagerAlpha = null;
	private String optionLabelTextColor = null;
	private String optionSelectionArrowColor = null;
	private String cellImage = null;
	/**
	 * Set only by the JSON constructor from a string value; otherwise it keeps the int default 0.
	 */
	private int optionIconSize;
	private Boolean optionSelectionArrowVisible = true;
	private Boolean optionSelectionVisible = false;
	
	/**
	 * Each of these stays null unless the JSON carries a non-null object under the matching key;
	 * their constructors resolve the image to a local file path.
	 */
	public Logo logo = null;
	public BackArrowIcon backArrowIcon = null;
	public BackgroundImageLandscape backgroundImageLandscape = null;
	public BackgroundImagePortrait backgroundImagePortrait = null;
	public OptionSelectionArrowIcon optionSelectionArrowIcon = null;
	
	public ParentAppStyle ()
	{
		//empty constructor for deserialisation
	}
	
	public ParentAppStyle(String newId) {
		this.id = newId;
	}

	

	/**
	 * Parsing only happens when "dateAdded" is present. In that case every getString key read
	 * below must exist, or JSONException is thrown. The image objects are optional. Whether or not
	 * parsing ran, the trailing steps always sync the opacities, write the image map, set the id
	 * and register the instance.
	 */
	@SuppressWarnings("static-access")
	public ParentAppStyle(JSONObject ParentAppStyleJsonObject, String id) throws JSONException {
		styleJS = ParentAppStyleJsonObject;
		if (styleJS.has("dateAdded")) {
			dateAdded = styleJS.getString("dateAdded");
			dateUpdated = styleJS.getString("dateUpdated");
			styleName = styleJS.getString("menuStyleName");
			menuTemplate = styleJS.getString("menuTemplate");
			logoAlignment = styleJS.getString("logoAlignment");
			backArrowColor = styleJS.getString("backArrowColor");
			questionTextColor = styleJS.getString("questionLabelTextColor");
			headerColor = styleJS.getString("headerBackgroundColor");
			headerOpacity = styleJS.getString("headerBackgroundOpacity");
			mainBackgroundColor = styleJS.getString("mainBackgroundColor");
			mainBackgroundOpacity = styleJS.getString("mainBackgroundOpacity");
			containerColor = styleJS.getString("containerColor");
			containerOpacity = styleJS.getString("containerOpacity");
			containerLineDividerColor = styleJS.getString("containerLineDividerColor");
			containerLineDividerOpacity = styleJS.getString("containerLineDividerOpacity");
			// The value arrives as text and is parsed as a decimal int, e.g. "48" gives 48;
			// non-numeric text throws NumberFormatException, which is unchecked and leaves the
			// constructor.
			optionIconSize = Integer.parseInt(styleJS.getString("optionIconSize"));
			optionLabelTextColor = styleJS.getString("optionLabelTextColor");
			
			optionTaglinePosition = styleJS.getString("optionTaglinePosition");
			optionTaglineTextColor = styleJS.getString("optionTaglineTextColor");
			optionSelectionArrowColor = styleJS.getString("optionSelectionArrowColor");
						
			// has() alone is true for a JSON null, and getJSONObject would throw on it, so both
			// checks are needed. Inside, each sub-key is optional and a missing one stays null.
			if (styleJS.has("backgroundImageLandscape") && styleJS.isNull("backgroundImageLandscape") != true) {

				JSONObject jsbkIL = styleJS.getJSONObject("backgroundImageLandscape");
				String _dateAdded = null;
				String _dateUpdated = null;
				String imgUrl = null;
				String _id = null;
	
				if (jsbkIL.has("dateAdded"))
				{
					_dateAdded = jsbkIL.getString("dateAdded");
				}
				if (jsbkIL.has("dateUpdated"))
				{
					_dateUpdated = jsbkIL.getString("dateUpdated");
				}
				if (jsbkIL.has("id"))
				{
					_id = jsbkIL.getString("id");
				}
				if (jsbkIL.has("imageURL"))
				{
					imgUrl = jsbkIL.getString("imageURL");
				}
	
				// Construction runs the cache lookup and any download on the calling thread before
				// this assignment completes.
				backgroundImageLandscape = new BackgroundImageLandscape(_dateAdded, _dateUpdated, _id, imgUrl);
			}
			if (styleJS.has("backgroundImagePortrait") && styleJS.isNull("backgroundImagePortrait")!=true) {
				JSONObject jsbkIP = styleJS.getJSONObject("backgroundImagePortrait");
				String _dateAdded = null;
				String _dateUpdated = null;
				String imgUrl = null;
				String _id = null;
				if (jsbkIP.has("dateAdded"))
				{
					_dateAdded = jsbkIP.getString("dateAdded");
				}
				if (jsbkIP.has("dateUpdated"))
				{
					_dateUpdated = jsbkIP.getString("dateUpdated");
				}
				if (jsbkIP.has("id"))
				{
					_id = jsbkIP.getString("id");
				}
				if (jsbkIP.has("imageURL"))
				{
					imgUrl = jsbkIP.getString("imageURL");
				}
				
				backgroundImagePortrait = new BackgroundImagePortrait(_dateAdded, _dateUpdated, _id, imgUrl);
			}
			// Unlike the other images, the map is written here whenever the "logo" key exists,
			// even when its value is null.
			if (styleJS.has("logo")) {
				if (styleJS.isNull("logo") != true) {
					JSONObject jslogo = styleJS.getJSONObject("logo");
					
					String _dateAdded = null;
					String _dateUpdated = null;
					String imgUrl = null;
					String _id = null;
					if (jslogo.has("dateAdded"))
					{
						_dateAdded = jslogo.getString("dateAdded");
					}
					if (jslogo.has("dateUpdated"))
					{
						_dateUpdated = jslogo.getString("dateUpdated");
					}
					if (jslogo.has("id"))
					{
						_id = jslogo.getString("id");
					}
					if (jslogo.has("imageURL"))
					{
						imgUrl = jslogo.getString("imageURL");
					}
					
					logo = new Logo(_dateAdded, _dateUpdated, _id, imgUrl);
				}
				
				// Persists imgMap as it stands after the background images and logo; the write at
				// the end repeats it with every image included.
				saveImageMapToFile();
				
			}
			
			if (styleJS.has("backArrowIcon") && styleJS.isNull("backArrowIcon") != true) {
				JSONObject jsbkArw = styleJS.getJSONObject("backArrowIcon");
				String _dateAdded = null;
				String _dateUpdated = null;
				String imgUrl = null;
				String _id = null;
				if (jsbkArw.has("dateAdded"))
				{
					_dateAdded = jsbkArw.getString("dateAdded");
				}
				if (jsbkArw.has("dateUpdated"))
				{
					_dateUpdated = jsbkArw.getString("dateUpdated");
				}
				if (jsbkArw.has("id"))
				{
					_id = jsbkArw.getString("id");
				}
				if (jsbkArw.has("imageURL"))
				{
					imgUrl = jsbkArw.getString("imageURL");
				}
				backArrowIcon = new BackArrowIcon(_dateAdded, _dateUpdated, _id, imgUrl);
			}
			if (styleJS.has("optionSelectionArrowIcon") && styleJS.isNull("optionSelectionArrowIcon")!=true) {
				JSONObject jsOSArrowIcon = styleJS.getJSONObject("optionSelectionArrowIcon");
				String _dateAdded = null;
				String _dateUpdated = null;
				String imgUrl = null;
				String _id = null;
				if (jsOSArrowIcon.has("dateAdded"))
				{
					_dateAdded = jsOSArrowIcon.getString("dateAdded");
				}
				if (jsOSArrowIcon.has("dateUpdated"))
				{
					_dateUpdated = jsOSArrowIcon.getString("dateUpdated");
				}
				if (jsOSArrowIcon.has("id"))
				{
					_id = jsOSArrowIcon.getString("id");
				}
				if (jsOSArrowIcon.has("imageURL"))
				{
					imgUrl = jsOSArrowIcon.getString("imageURL");
				}
				
				optionSelectionArrowIcon = new OptionSelectionArrowIcon(_dateAdded, _dateUpdated, _id, imgUrl);
			}
		}
		// Copies containerOpacity into viewPagerAlpha so getCellAlpha matches it; without
		// dateAdded both are null.
		setCellAlpha(containerOpacity);
		setCellDividerOpacity(containerLineDividerOpacity);
		// Needed because saveImageForOffline and offlineCheck only update imgMap in memory; this
		// write is what lets later runs find the images.
		saveImageMapToFile();
		this.id = id;
		// Each constructed instance is added to this shared collection, so
		// AppDetails.parentAppController must already be set.
		AppDetails.parentAppController.parentAppStyles.add(this);
	}

	public void setLogoImage(String image) {
		this.logoImage = image;
	}

	protected Logo getLogo() {
		return this.logo;
	}

	public void setLogoAlignment(String logoAlignment) {
		this.logoAlignment = logoAlignment;
	}

	public String getLogoAlignment() {
		return this.logoAlignment;
	}

	public void setBackArrowColor(String backArrowColor) {
		this.backArrowColor = backArrowColor;
	}

	public String getBackArrowColor() {
		return this.backArrowColor;
	}

	public void setGoBackImage(String goBackImage) {
		this.goBackImage = goBackImage;
	}

	public String getGoBackImage() {
		return this.goBackImage;
	}

	public void setBackArrowImage(String backArrowImage) {
		this.backArrowImage = backArrowImage;
	}

	public String getBackArrowImage() {
		return this.backArrowImage;
	}
	
	public void setBackImageVisible(Boolean backImageVis) {
		this.backImageVisible = backImageVis;
	}
	
	public Boolean getBackImageVisible(){
		return this.backImageVisible;
	}

	public void setHeaderColor(String headerColor) {
		this.headerColor = headerColor;
	}

	public String getHeaderColor() {
		return this.headerColor;
	}

	public void setHeaderOpacity(String headerOpacity) {
		this.headerOpacity = headerOpacity;
	}

	public String getHeaderOpacity() {
		return this.headerOpacity;
	}

	public void setQuestionTextColor(String questionTextColor) {
		this.questionTextColor = questionTextColor;
	}

	public String getQuestionTextColor() {
		return this.questionTextColor;
	}

	public void setQuestionText(String questionText) {
		this.questionText = questionText;
	}

	public String getQuestionText() {
		return this.questionText;
	}

	public void setMainBackgroundColor(String mainBackgroundColor) {
		this.mainBackgroundColor = mainBackgroundColor;
	}

	public String getMainBackgroundColor() {
		return this.mainBackgroundColor;
	}

	public void setMainBackgroundOpacity(String mainBackgroundOpacity) {
		this.mainBackgroundOpacity = mainBackgroundOpacity;
	}

	public String getMainBackgroundOpacity() {
		return this.mainBackgroundOpacity;
	}

	public void setBackgroundImage(String backgroundImage) {
		this.backgroundImage = backgroundImage;
	}

	public String getBackgroundImage() {
		return this.backgroundImage;
	}

	/**
	 * The "cell" accessors read and write the container fields filled from JSON.
	 */
	public void setCellColor(String cellColor) {
		this.containerColor = cellColor;
	}

	public String getCellColor() {
		return this.containerColor;
	}

	public void setCellAlpha(String cellAlpha) {
		this.viewPagerAlpha = cellAlpha;
		this.containerOpacity = cellAlpha;
	}

	/**
	 * containerOpacity has no getter. This returns viewPagerAlpha, which setCellAlpha and the JSON
	 * constructor keep equal to it.
	 */
	public String getCellAlpha() {
		return this.viewPagerAlpha;
	}
	
	public void setCellDividerColor(String cellDividerColor) {
		this.containerLineDividerColor = cellDividerColor;
	}
	public String getCellDividerOpacity() {
		return this.containerLineDividerOpacity;
	}

	public void setCellDividerOpacity(String cellDividerOpacity) {
		this.containerLineDividerOpacity = cellDividerOpacity;
	}
	
	public String getCellDividerColor() {
		return this.containerLineDividerColor;
	}
	
	public void setOptionLabelTextColor(String optionLabelTextColor) {
		this.optionLabelTextColor = optionLabelTextColor;
	}
	
	public String getOptionLabelTextColor() {
		return this.optionLabelTextColor;
	}
	
	public void setOptionTaglineColor(String optionTaglineTextColor) {
		this.optionTaglineTextColor = optionTaglineTextColor;
	}
	
	public String getOptionTaglineColor(){
		return this.optionTaglineTextColor;
	}
	
	public void setOptionSelectionArrowColor(String optionSelectionArrowColor) {
		this.optionSelectionArrowColor = optionSelectionArrowColor;
	}
	
	public String getOptionSelectionArrowColor(){
		return this.optionSelectionArrowColor;
	}
	
	public void setOptionTaglinePosition(String optionTaglinePosition) {
		this.optionTaglinePosition = optionTaglinePosition;
	}
	
	public String getOptionTaglinePosition(){
		return this.optionTaglinePosition;
	}
	
	
	/**
	 * Stores into gridCellArrowImage, which getGridCellArrowImage returns.
	 */
	public void setCellArrowImage(String cellArrowImage) {
		this.gridCellArrowImage = cellArrowImage;
	}

	public String getGridCellArrowImage() {
		return this.gridCellArrowImage;
	}
	
	public void setOptionSelectionArrowVisible(Boolean optionSelectionArrowVisible) {
		this.optionSelectionArrowVisible = optionSelectionArrowVisible;
	}
	
	public Boolean getOptionSelectionArrowVisible(){
		return optionSelectionArrowVisible;
	}
	
	
	public void setCellImage(String cellImage) {
		this.cellImage = cellImage;
	}

	public String getCellImage() {
		return this.cellImage;
	}
	
	public void setOptionSelectionVisible(Boolean optionSelectionVisible) {
		this.optionSelectionVisible = optionSelectionVisible;
	}
	
	public Boolean getOptionSelectionVisible(){
		return optionSelectionVisible;
	}
	
	
	/**
	 * Hashes the bytes of s in the platform default charset and emits lowercase hex, two
	 * characters per byte, so 32 characters. The result is the key of every imgMap entry. It
	 * returns "" if MD5 is unavailable. s must not be null.
	 */
	protected static final String getMd5(final String s) {
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				// The mask turns the signed byte into 0..255, e.g. byte -1 becomes 255, giving
				// "ff" instead of "ffffffff". The loop pads single digits, e.g. 10 becomes "0a".
				String h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Derives a local path the same way saveImageForOffline does, by passing the URL's MD5 as both
	 * names to localiseAppImage. The background classes use it to find the file for the raw image
	 * URL.
	 */
	private static String getLocalPathForUrl(String imgUrl) {

		String mapId = getMd5(imgUrl);

		String newImageLoc = AppDetails.localiseAppImage(mapId, mapId, true);

		return newImageLoc;
	}

	/**
	 * Returns the local path of the image, or "" when there is no usable URL or the download
	 * fails. On success it records a MyImage under the URL's MD5 in imgMap but does not write the
	 * map file. A later entry for the same URL replaces the earlier one.
	 */
	private static String saveImageForOffline(String id, String origUrl,
			String dateAdded, String dateUpdated) {
		String localLoc = "";
		String mapId = "";

		// check if we should try to download the image
		if (origUrl != null) {
			mapId = getMd5(origUrl);
			// The literal text "null" is treated the same as having no URL.
			if (!origUrl.contentEquals("null") && origUrl != null) {

				// check if we previously downloaded the image and stored
				// references for use here
				String newImageLoc = AppDetails.localiseAppImage(mapId, mapId, true);

				// A result without this prefix is a path to download into. A prefixed result names
				// an image already stored outside, which is reused without downloading.
				if (!newImageLoc.contains("articleStored:")) {

					if (downloadFile(origUrl, newImageLoc)) {
						
						localLoc = newImageLoc;
		
					} else {
						// there was a problem downloading the image
						localLoc = "";
					}
				} else {
					// we have the image external. get its location
					localLoc = newImageLoc.substring(14);
				}
			}
		}

		// Only successful results are recorded. A failure leaves imgMap unchanged, and the caller
		// stores "" as its image path.
		if (localLoc != null && !localLoc.contentEquals("")) {
			MyImage temp = new MyImage(id, localLoc, origUrl, dateAdded,
					dateUpdated);

			imgMap.put(mapId, temp);
		}
		return localLoc;
	}
	
	/**
	 * Replaces the whole cache file with the in-memory imgMap: what this process stored and the
	 * entries offlineCheck took from the file.
	 */
	private static void saveImageMapToFile (){
		// save the updated hashmap to file
		File cache_dir =AppDetails.appContext.getCacheDir();
	
				// Same file name that loadSavedImages reads. Because it lives in the cache
				// directory, the system may remove it, and offlineCheck then reports no map.
				File suspend_f = new File(cache_dir.getAbsoluteFile()
						+ File.separator + "entImgMap.3dc");
	
				FileOutputStream fos = null;
				ObjectOutputStream oos = null;
				// Cleared on any write failure so that a partly written file is deleted instead of
				// being left for loadSavedImages to read.
				boolean keepFile = true;
				try {
					fos = new FileOutputStream(suspend_f);
					oos = new ObjectOutputStream(fos);
	
					oos.writeObject(imgMap);
	
				} catch (Exception e) {
					keepFile = false;
					Log.e("entImgMap", "failed to save", e);
				} finally {
					try {
						if (oos != null) {
							// The object stream is closed before the file stream so its buffered
							// bytes are flushed into the file first.
							oos.close();
						}
						if (fos != null) {
							fos.close();
						}
						if (!keepFile) {
							suspend_f.delete();
						}
					} catch (Exception e) { /*
											 * do nothing
											 */
					}
				}
	
			} 
	
	
	/**
	 * Process-wide map keyed by the MD5 of the image URL. It starts empty in each process and is
	 * filled only by saveImageForOffline and by offlineCheck hits, so only these entries survive
	 * the next saveImageMapToFile.
	 */
	private static Map<String, MyImage> imgMap = new HashMap<String, MyImage>();
	

	/**
	 * Reads the whole map written by saveImageMapToFile. If no file exists yet, the
	 * FileInputStream constructor throws FileNotFoundException, an IOException that offlineCheck
	 * catches.
	 */
	private static Map<String, MyImage> loadSavedImages()throws ClassNotFoundException, IOException{
		Map<String, MyImage> returnedMap = null;
		
		File cache_dir = AppDetails.appContext.getCacheDir();

		final String suspend_f = cache_dir.getAbsoluteFile() + File.separator
				+ "entImgMap.3dc";

		FileInputStream fis = null;
		ObjectInputStream ois = null;

		fis = new FileInputStream(suspend_f);
		if (fis != null) {
			ois = new ObjectInputStream(fis);

			@SuppressWarnings("unchecked")
			HashMap<String, MyImage> returnedHash = (HashMap<String, MyImage>) ois
					.readObject();
			ois.close();

			returnedMap = returnedHash;

		}
		return returnedMap;

	}

	/**
	 * Returns the cached local path when the map holds the URL and that file was modified after
	 * dateUpdated; otherwise it returns "". A hit is also copied into imgMap so the next map write
	 * keeps it.
	 */
	private static String offlineCheck(String origUrl, String dateUpdated) {
		
		String offlineFile = "";
		Map<String, MyImage> returnedMap = null;
		
		try {
			returnedMap = loadSavedImages();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// check if we have a copy of the image in our map; an image without a URL has none
		String hashedVal = (origUrl != null) ? getMd5(origUrl) : "";
		Log.i("offlinecheck", "Orig Url: "+ origUrl);
		Log.i("offlinecheck", "MD5: "+ hashedVal);
		Log.i("offlinecheck", "Date Updated: "+ dateUpdated);
		
		if(returnedMap != null && returnedMap.get(hashedVal) != null)
		{
			Log.i("offlinecheck", "found image in map");
			MyImage temp = returnedMap.get(hashedVal);
		
			// Stays 0 when the file is gone, so any non-negative dateUpdated counts as too old and
			// the caller downloads again.
			long lastMod = 0;
			File localImage = new File(temp.localLoc);
			if(localImage.exists())
			{
				lastMod = localImage.lastModified();
			}
			
			Log.i("offlinecheck", "Last modified: "+ lastMod);
			
			// dateUpdated must be decimal text in the same unit as File.lastModified, milliseconds
			// since the epoch. For example, "1000" against a file modified at 2000 gives 1000 <
			// 2000, so the local copy is used. A null or non-numeric value throws
			// NumberFormatException here, but only when an entry is found.
			long lastUpdate = Long.parseLong(dateUpdated);
			if(lastUpdate < lastMod)
			{
				offlineFile = temp.localLoc;
				// Kept in imgMap too, as saveImageMapToFile replaces the file with imgMap.
				imgMap.put(hashedVal, temp);
				Log.i("offlinecheck", "IMAGE OK");
				
			} else
			{
				Log.i("offlinecheck", "IMAGE TOO OLD");
			}

		} else
		{
			Log.i("offlinecheck", "NO MAP AVAIALBLE");
		}
		
		return offlineFile ;
	}
	
	/**
	 * Resolves the logo URL to a local file. After construction imgUrl holds either the cached or
	 * downloaded path, or "" when neither worked.
	 */
	public static class Logo implements Serializable
	{
		String dateAdded;
		String dateUpdated;
		String id;
		String imgUrl;

		public Logo(String _dateAdded, String _dateUpdated, String _id,
				String _imgUrl)
		{
			dateAdded = _dateAdded;
			dateUpdated = _dateUpdated;
			id = _id;
			imgUrl = _imgUrl;

			String ts = "&" + AppDetails.getTimeStamp();

			String logoImgUrl = "http://image-scaler.example/imagescaler.php?src="
					+ imgUrl + "&w=200" + ts + "";

			// The logo is stored under its raw URL (saveImageForOffline below), so it is looked up
			// under that URL too.
			checkRet = offlineCheck(imgUrl, dateUpdated);
			if(!checkRet.contentEquals(""))
			{
				imgUrl = checkRet;
			} else 
			{
				// not a local image that exists so try to download it
				imgUrl = saveImageForOffline(id, imgUrl, dateAdded,	dateUpdated);
			}
			
			Log.d("logo", imgUrl);
		}

		/**
		 * Returns the resolved local path, not the remote URL.
		 */
		public String getImg()
		{
			return imgUrl;
		}
	}
	
	/**
	 * Same resolution as the logo: the raw URL is both the lookup key and the download source, and
	 * imgUrl ends up as a local path or "".
	 */
	public static class BackArrowIcon implements Serializable
	{
		String dateAdded;
		String dateUpdated;
		String id;
		String imgUrl;

		public BackArrowIcon(String _dateAdded, String _dateUpdated,
				String _id, String _imgUrl)
		{
			dateAdded = _dateAdded;
			dateUpdated = _dateUpdated;
			id = _id;
			imgUrl = _imgUrl;

			checkRet = offlineCheck(imgUrl, dateUpdated);
			if(!checkRet.contentEquals(""))
			{
				imgUrl = checkRet;
			} else 
			{
				// not a local image that exists so try to download it
				imgUrl = saveImageForOffline(id, imgUrl, dateAdded,	dateUpdated);
			}
			
			Log.d("backArrowIcon", imgUrl);
		}

		public String getImg()
		{
			return imgUrl;
		}

	}

	/**
	 * Resolves its raw URL like the logo; getImgUrl returns the resulting local path or "".
	 */
	public static class OptionSelectionArrowIcon implements Serializable
	{
		String dateAdded;
		String dateUpdated;
		String id;
		String imgUrl;

		public OptionSelectionArrowIcon(String _dateAdded, String _dateUpdated,
				String _id, String _imgUrl)
		{
			dateAdded = _dateAdded;
			dateUpdated = _dateUpdated;
			id = _id;
			imgUrl = _imgUrl;

			checkRet = offlineCheck(imgUrl, dateUpdated);
			if(!checkRet.contentEquals(""))
			{
				imgUrl = checkRet;
			} else 
			{
				// not a local image that exists so try to download it
				imgUrl = saveImageForOffline(id, imgUrl, dateAdded,	dateUpdated);
			}
			
			Log.d("OptionArrow", imgUrl);
		}

		public String getImgUrl()
		{
			return imgUrl;
		}
	}

	/**
	 * Builds two scaler URLs from the URL-encoded source: width 1024 for the large image and width
	 * 50 for the scaled one. Only the scaled one is cached. Its cache key is the MD5 of the whole
	 * scaled URL, timestamp included, so a hit needs the same AppDetails.getTimeStamp value as
	 * when it was stored.
	 */
	public static class BackgroundImageLandscape implements Serializable
	{
		String dateAdded;
		String dateUpdated;
		String id;
		String imgUrl;
		String largeImgUrl;
		String scaledImgUrl;
		String localLargImagePath;

		public BackgroundImageLandscape(String _dateAdded, String _dateUpdated,
				String _id, String _imgUrl)
		{
			dateAdded = _dateAdded;
			dateUpdated = _dateUpdated;
			id = _id;

			try
			{
				// Form-encodes the source so it fits in the src query parameter, e.g. "a b/c"
				// becomes "a+b%2Fc".
				imgUrl = URLEncoder.encode(_imgUrl, "utf-8");
			}
			catch (UnsupportedEncodingException e)
			{

				e.printStackTrace();
			}

			String ts = "&" + AppDetails.getTimeStamp();

			largeImgUrl = "http://image-scaler.example/imagescaler.php?src="
					+ imgUrl + "&w=1024" + ts + "";

			scaledImgUrl = "http://image-scaler.example/imagescaler.php?src="
					+ imgUrl + "&w=50" + ts + "";

			// Path that getLocalPathForUrl derives from the raw, unencoded URL; it is used only
			// for the deletion below.
			localLargImagePath = getLocalPathForUrl(_imgUrl);

			checkRet = offlineCheck(scaledImgUrl, dateUpdated);
			if(!checkRet.contentEquals(""))
			{
				imgUrl = checkRet;
			} else 
			{
				// not a local image that exists so try to download it
				imgUrl = saveImageForOffline(id, scaledImgUrl, dateAdded,
						dateUpdated);
				// On a miss, the file at the raw-URL path is removed after the new scaled
				// download.
				File localLarge = new File(localLargImagePath);
				if(localLarge.exists())
				{
					//delete this image
					localLarge.delete();
				}
			}
			
			Log.d("BackgroundIL", imgUrl);
		}

		/**
		 * Returns imgUrl, which by now holds the local scaled path or "", not the encoded URL.
		 */
		public String getScaledImgUrl()
		{
			return imgUrl;
		}

		/**
		 * Always the remote scaler URL; it is never downloaded here.
		 */
		public String getLargeImgUrl()
		{
			return largeImgUrl;
		}
	}

	/**
	 * Like the landscape class, but the large URL limits height to 1024 and the scaled URL uses
	 * width 500. Here imgUrl keeps the encoded source while scaledImgUrl is replaced by the local
	 * path or "".
	 */
	public static class BackgroundImagePortrait implements Serializable
	{
		String dateAdded;
		String dateUpdated;
		String id;
		String imgUrl = "";
		String largeImgUrl;
		String scaledImgUrl;
		String localLargImagePath;

		public BackgroundImagePortrait(String _dateAdded, String _dateUpdated,
				String _id, String _imgUrl)
		{
			dateAdded = _dateAdded;
			dateUpdated = _dateUpdated;
			id = _id;

			String ts = "&" + AppDetails.getTimeStamp();

			try
			{
				imgUrl = URLEncoder.encode(_imgUrl, "utf-8");
			}
			catch (UnsupportedEncodingException e)
			{

				// Falls back to the unencoded source so the URLs below are still built.
				imgUrl = _imgUrl;

				e.printStackTrace();
			}

			largeImgUrl = "http://image-scaler.example/imagescaler.php?src="
					+ imgUrl + "&h=1024" + ts + "";

			scaledImgUrl = "http://image-scaler.example/imagescaler.php?src="
					+ imgUrl + "&w=500" + ts + "";

			localLargImagePath = getLocalPathForUrl(_imgUrl);

			checkRet = offlineCheck(scaledImgUrl, dateUpdated);
			if(!checkRet.contentEquals(""))
			{
				scaledImgUrl = checkRet;
			} else 
			{
				// not a local image that exists so try to download it
		
				scaledImgUrl = saveImageForOffline(id, scaledImgUrl, dateAdded,
						dateUpdated);
				File localLarge = new File(localLargImagePath);
				if(localLarge.exists())
				{
					//delete this image
					localLarge.delete();
				}
			}
			
			Log.d("BackgroundIP", scaledImgUrl);
		}

		public String getScaledImgUrl()
		{
			return scaledImgUrl;
		}

		public String getLargeImgUrl()
		{
			return largeImgUrl;
		}
	}

	public enum AppFailReason {
		DATA_NOT_FOUND, NO_INTERNET_CONNECTION, PREVIEW_EXPIRED, UNKNOWN
	}
	/**
	 * Copies the response body of urlIn into the file at savePathIn. It returns true only when the
	 * copy finishes; a status outside 200..399 or any exception returns false. Streams are closed
	 * and the connection released in every case.
	 */
	public static Boolean downloadFile(String urlIn, String savePathIn){

		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;
		
		try {
            
			String origUrl = "";
			
			Log.d("DownloadFile", "Downloading file at: " + urlIn);
			
			origUrl = urlIn;
			
			// In app preview, a scaler URL without "t=" gets the current time in milliseconds
			// appended, so each request URL differs.
			if((origUrl.contains("image-scaler.example") && !origUrl.contains("t=")) && AppDetails.isAppPreview()){
				String timeStamp = "&t=" + System.currentTimeMillis();
				origUrl = origUrl + timeStamp;
			}
			
            URL url = new URL(origUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            int serverResponseCode = connection.getResponseCode();
            // Codes 200 through 399 are accepted, e.g. 304 passes and whatever body arrives is
            // written.
            if (serverResponseCode < 200 || serverResponseCode >= 400) {
            
                return false;
            }
     
            input = connection.getInputStream();
            output = new FileOutputStream(savePathIn);

            // Reads in 4096-byte chunks and writes only bytesRead bytes, since the last read is
            // usually short.
            byte data[] = new byte[4096];
            int bytesRead;

            while ((bytesRead = input.read(data)) != -1) {
                output.write(data, 0, bytesRead);
            }
			
        } catch(Exception e) {          
			
           
            return false;
                   
        } finally {
               
           try {
                if (output != null) { output.close(); }
                if (input != null) { input.close(); }
            } catch (IOException ignored) { }
            if (connection != null) { connection.disconnect(); }
        }
		
		return true;
    } 
	/**
	 * One entry of the persisted image map. Of its fields, offlineCheck reads only localLoc.
	 */
	private static class MyImage implements Serializable {
		/**
		 * Fixed so that a map written by saveImageMapToFile still deserializes in loadSavedImages
		 * while the class fields stay compatible.
		 */
		private static final long serialVersionUID = 1L;
		private String id;
		private String localLoc;
		private String origUrl;
		private String dateUpdated;
		private String dateAdded;

		public MyImage(String _id, String _localLoc, String _origUrl,
				String _dateAdded, String _dateUpdated) {
			id = _id;
			localLoc = _localLoc;
			origUrl = _origUrl;
			dateAdded = _dateAdded;
			dateUpdated = _dateUpdated;
		}

		public String getId() {
			return id;
		}

		public String getLocalLoc() {
			return localLoc;
		}

		public String getOrigUrl() {
			return origUrl;
		}

		public String getDateAdded() {
			return dateAdded;
		}

		public String getDateUpdated() {
			return dateUpdated;
		}
	}



}
