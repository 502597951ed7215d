package com.evrelio.nswcaravan.content;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.evrelio.nswcaravan.R;
import com.evrelio.nswcaravan.activity.BaseViewActivity;
import com.evrelio.nswcaravan.builder.DesignProfile;
import com.evrelio.nswcaravan.enterprise.AppListItem;
import com.evrelio.nswcaravan.enterprise.Child;
import com.evrelio.nswcaravan.enterprise.LoadingController;
import com.evrelio.nswcaravan.enterprise.ParentAppController;
import com.evrelio.nswcaravan.enterprise.ParentAppStyle;
import com.evrelio.nswcaravan.fragments.HomescreenFragment;
import com.evrelio.nswcaravan.fragments.ViewPagerAdapter;
import com.evrelio.nswcaravan.helper.BaseSidePanelAdapter;
import com.evrelio.nswcaravan.hubs.HubsController;
import com.evrelio.nswcaravan.hubs.HubsSection;
import com.evrelio.nswcaravan.hubs.ui.HubsArticleViewFragment;
import com.evrelio.nswcaravan.tdi.TdiController;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

/**
 * Global state shared by every screen: the loaded design profiles and app lists, the load and
 * navigation flags, the hub keys, device facts, tracking settings and a few helpers. Everything is
 * static. The launcher (BaseViewActivity) sets baseViewController, appContext and the device facts
 * (setDeviceFacts) before anything else runs, and saves/restores the app state.
 */
public class AppDetails {

	/** A preview build (users type app codes) turns this on. This production build keeps it off. */
	public static boolean previewBuild = false;

	// Servers
	public static boolean useDevEnv = false;
	// Must stay false: the Volley path never applies a new profile.
	public static boolean useVolley = false;
	public static String appkey = "";
	public static String hubsCode = "";
	// Already holds the "?", callers append "&uuid=...".
	public static String evreLioTrackerURL = "https://api.example/rest/tracker/event?src=android";

	// Core objects
	public static Context appContext;
	public static BaseViewActivity baseViewController;
	public static LoadingController loadingController = new LoadingController();
	public static ParentAppController parentAppController;
	public static HubsController hubsController;
	public static TdiController evrelioController;
	public static HomescreenFragment homeScreenFragment;
	public static HubsArticleViewFragment hubsArticleFragment;
	public static ViewPagerAdapter pagerAdatper;
	public static BaseSidePanelAdapter sidePanelAdapter;
	public static BaseAdapter hubsFragmentAdapter;
	public static BaseAdapter articleGridAdapter;
	public static BaseAdapter evrelioGridAdapter;
	public static HubsSection firstCat;

	// Profiles and loaded apps
	public static ArrayList<DesignProfile> designProfiles = new ArrayList<DesignProfile>();
	public static ArrayList<LoadedApp> allLoadedApps = new ArrayList<LoadedApp>();
	public static ArrayList<String> standardAppList = new ArrayList<String>();
	public static ArrayList<String> standardAppIDList = new ArrayList<String>();
	public static ArrayList<String> parentAppIDList = new ArrayList<String>();
	public static String activeAppId = "";
	public static String pinID = "";
	public static boolean lastLoad = false;
	// Never written elsewhere: profiles only become current while this is true.
	public static boolean shouldAppLoad = true;
	public static String lastLoadData, lastLoadProfileURL, lastLoadChildData, lastLoadChildProfileURL;
	public static boolean loadOfflineApp = false;
	public static int BKGcolor = 0;
	public static String landscapeBKG, portraitBKG, localLandscapeBKG, localPortraitBKG;
	public static boolean firstLSImage, firstPTIMage;

	// Parent and child apps, mode and navigation
	public static boolean isParentApp, isStandard, isMenuEnabled, isAppList, loadingParent, loadingChildApp;
	public static boolean fromParentApp, freshLoadParent, reloadSavedParent, appLoading;
	public static String lastParentPin = "";
	public static String lastChildId = "";
	public static ArrayList<String> loadedChildApps = new ArrayList<String>();
	public static ArrayList<Child> allChildren = new ArrayList<Child>();
	public static ArrayList<AppListItem> allAppListItems = new ArrayList<AppListItem>();
	public static Stack<ParentAppStyle> previousPageStyles = new Stack<ParentAppStyle>();
	public static Stack<String> previousQuestions = new Stack<String>();
	public static ParentAppStyle lastSyle;
	public static int currentListPage = 0;
	public static String savedOrientation;
	public static JSONObject lastLoadParentMenuData;
	public static JSONArray lastLoadParentListData;
	public static String lastTypeOpened = "";
	// "unloaded", "parent", "child" or "standard"; readers call contentEquals on it.
	public static String currentMode = "unloaded";

	// Notifications
	public static ArrayList<LoadedApp> appsReadyForNotifications = new ArrayList<LoadedApp>();
	public static ArrayList<LoadedApp> appsAllowingNotifications = new ArrayList<LoadedApp>();
	public static boolean enableAllNotifications = true;
	public static boolean storeNotificationLists = false;
	public static String currentNotificationID = "";
	public static String currentGCMToken = "";
	public static boolean loadChildFromNotification = false;
	public static boolean loadFromNotify = false;
	// Compared by reference with "" in ParentAppView and PreviewManager: keep the literal.
	public static String openWebViewTarget = "";

	// Hubs content and colours
	public static String featuredIcon = "";
	public static String featuredIconType = "";
	public static boolean articlePrefetch = true;
	public static boolean articleCacheEnabled = true;
	public static boolean imageCacheEnabled = true;
	public static String homeBackgroundColor;
	public static int sidepanelTextColor = Color.WHITE;
	public static String hsTitleColor;
	public static boolean reloadFromWeb = false;
	public static int numberOfColumsinArticleFragment = 1;
	// Needs an AdQueue: whoever builds one turns this on.
	public static boolean isAdEnabled = false;
	public static boolean showPager = true;
	public static boolean firstLoad = false;
	public static boolean externalStorageWriteable = false;

	// Tracking
	public static boolean trackingOn = true;
	// The events the code sends are the Google Analytics set, so they go to GA.
	public static boolean evrelioTracking = false;
	public static ArrayList<CustomEventTracker.TrackedEvent> trackedEventsList = new ArrayList<CustomEventTracker.TrackedEvent>();
	public static int noTrackedEvents = 0;
	public static int maxStatsToSend = 10;
	public static String uuid = UUID.randomUUID().toString();
	public static String googleTrackingID = "";
	public static String masterTrackingID = "";
	public static String googleScreen = "";

	// Caches
	public static LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);
	public static SimpleDiskCache diskCache;
	public static LruCache<String, Bitmap> hubExtraImages;

	// Device facts and UI state
	public static boolean isTablet, is7inchTablet, is10inch, isKindle, landscape;
	public static int screenWidth;
	public static int ITEMS_PER_PAGE = 9;
	public static int ITEMS_PER_ROW = 3;
	public static int NUM_COLUMNS, NUM_ROWS, gridColumnCount;
	public static boolean childBlurLoaded, startupSplash, resumingApp, loadedProdApp, saveEnabled, formChooserOpen, loadFromClosed;

	private static Map<String, String> volleyDesigns = new HashMap<String, String>();

	/** An entry of allLoadedApps (name, profile uniqueID, server app id) or of the notification lists. */
	public static class LoadedApp implements Serializable {
		private static final long serialVersionUID = 1L;
		private String name, id, appId;
		private boolean notificationEnabled;

		public LoadedApp(String name, String id, String appId, boolean notificationEnabled) {
			this.name = name;
			this.id = id;
			this.appId = appId;
			this.notificationEnabled = notificationEnabled;
		}

		public String getName() { return name; }
		public String getId() { return id; }
		public String getAppId() { return appId; }
		public boolean isNotifcationEnabled() { return notificationEnabled; }
	}

	public static boolean isAppPreview() {
		return previewBuild;
	}

	/** Reads the device facts; the launcher calls this in onCreate and on configuration changes. */
	public static void setDeviceFacts(Context c) {
		Resources res = c.getResources();
		Configuration conf = res.getConfiguration();
		DisplayMetrics dm = res.getDisplayMetrics();
		isTablet = res.getBoolean(R.bool.tablet);
		is7inchTablet = isTablet && conf.smallestScreenWidthDp < 720;
		is10inch = isTablet && conf.smallestScreenWidthDp >= 720;
		isKindle = "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
		landscape = conf.orientation == Configuration.ORIENTATION_LANDSCAPE;
		screenWidth = dm.widthPixels;
		externalStorageWriteable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/*------------------------------------------------------
	 * Network
	 ------------------------------------------------------*/

	public static boolean isNetworkAvailable(Context c) {
		if (c == null) return false;
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	public static String appsEndpoint() {
		return useDevEnv ? "https://preview-api.example/" : "https://api.example/";
	}

	public static String hubsEndpoint() {
		return "http://content.example/";
	}

	public static String apiKey() {
		return "5f1c9a2e7b3d4c60";
	}

	/**
	 * URL of the design profile for an 8-character preview code or a numeric app id, or "void"
	 * when there is no pin. No timestamp: the URL identifies the profile (PreviewManager.addProfile).
	 */
	public static String requestProfile(String pin) {
		if (pin == null || pin.trim().length() == 0) return "void";
		pin = pin.trim();
		return appsEndpoint() + "rest/app/profile/" + (pin.length() == 8 ? "previewCode/" : "id/") + pin
				+ "?apiKey=" + apiKey();
	}

	/** Raw profile JSON fetched by Volley for that URL (only used when useVolley is on). */
	public static String loadDesignFromVol(String url) {
		return volleyDesigns.get(url);
	}

	/** Cache buster, used as "&" + getTimeStamp(). */
	public static String getTimeStamp() {
		return "t=" + System.currentTimeMillis();
	}

	/*------------------------------------------------------
	 * Loaded-app and notification lists
	 ------------------------------------------------------*/

	/** Adds the app, or renames it when it is already listed (a refresh loads it again). */
	public static void addToLoadedAppList(String name, String id, String appId) {
		for (int i = 0; i < allLoadedApps.size(); i++) {
			if (allLoadedApps.get(i).getId().contentEquals(id)) {
				allLoadedApps.set(i, new LoadedApp(name, id, appId, true));
				return;
			}
		}
		allLoadedApps.add(new LoadedApp(name, id, appId, true));
	}

	public static void addtoStandardAppList(String uniqueId) {
		if (!standardAppList.contains(uniqueId)) standardAppList.add(uniqueId);
	}

	public static void addToStandardIDList(String appId) {
		if (!standardAppIDList.contains(appId)) standardAppIDList.add(appId);
	}

	public static void addToParentAppIDList(String id) {
		if (!parentAppIDList.contains(id)) parentAppIDList.add(id);
	}

	public static void addToPNReadyList(String name, String appId, boolean enabled) {
		addToList(appsReadyForNotifications, name, appId, enabled);
	}

	public static void addToPNEnabledList(String name, String appId, boolean enabled) {
		addToList(appsAllowingNotifications, name, appId, enabled);
	}

	private static void addToList(ArrayList<LoadedApp> list, String name, String appId, boolean enabled) {
		for (LoadedApp a : list) {
			if (a.getId().contentEquals(appId)) return;
		}
		list.add(new LoadedApp(name, appId, appId, enabled));
	}

	public static void removeFromPNEnabledList(String appId) {
		for (int i = appsAllowingNotifications.size() - 1; i >= 0; i--) {
			if (appsAllowingNotifications.get(i).getId().contentEquals(appId)) appsAllowingNotifications.remove(i);
		}
	}

	public static boolean isAllowingNotifications(String appId) {
		for (LoadedApp a : appsAllowingNotifications) {
			if (a.getId().contentEquals(appId)) return true;
		}
		return false;
	}

	public static void setLoadFromNotify(boolean b) {
		loadFromNotify = b;
	}

	/** The child-open flag that ParentAppView clears once the child is open. */
	public static boolean loadingChildFromNotification() {
		return loadChildFromNotification;
	}

	/*------------------------------------------------------
	 * Files, images and bytes
	 ------------------------------------------------------*/

	/** Lower-case hex MD5, the same as ParentAppStyle.getMd5 (both name files in the cache dir). */
	public static String getMd5(final String s) {
		if (s == null) return "";
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			StringBuilder hexString = new StringBuilder();
			for (byte b : digest.digest()) {
				String h = Integer.toHexString(0xFF & b);
				while (h.length() < 2) h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Local path of an app image in the cache dir: name + ".png" when png (as
	 * ImageDownloader.downloadAppImages writes it), else ".jpg". An image already on disk comes back
	 * prefixed with "articleStored:" (14 characters) so callers skip the download.
	 */
	public static String localiseAppImage(String name, String fileName, boolean png) {
		File f = new File(appContext.getCacheDir(), fileName + (png ? ".png" : ".jpg"));
		if (f.exists() && f.length() > 0) return "articleStored:" + f.getAbsolutePath();
		return f.getAbsolutePath();
	}

	public static byte[] serialize(Object o) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(o);
		oos.close();
		return bos.toByteArray();
	}

	public static Object deserialize(byte[] b) throws IOException, ClassNotFoundException {
		if (b == null) return null;
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(b));
		try {
			return ois.readObject();
		} finally {
			ois.close();
		}
	}

	public static String encodeTobase64PNG(Bitmap image) {
		return encodeTobase64(image, Bitmap.CompressFormat.PNG);
	}

	public static String encodeTobase64JPEG(Bitmap image) {
		return encodeTobase64(image, Bitmap.CompressFormat.JPEG);
	}

	private static String encodeTobase64(Bitmap image, Bitmap.CompressFormat format) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		image.compress(format, 100, bos);
		return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
	}

	/** A new, blurred, down-scaled copy (box blur, two passes); src is left as it is. */
	public static Bitmap blur(Bitmap src) {
		if (src == null) return null;
		int w = Math.max(1, src.getWidth() / 8), h = Math.max(1, src.getHeight() / 8);
		Bitmap out = Bitmap.createScaledBitmap(src, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
		int[] px = new int[w * h];
		out.getPixels(px, 0, w, 0, 0, w, h);
		for (int pass = 0; pass < 2; pass++) {
			px = boxBlur(px, w, h, 1, w);
			px = boxBlur(px, w, h, w, 1);
		}
		out.setPixels(px, 0, w, 0, 0, w, h);
		return out;
	}

	/** Averages each pixel with its neighbours 3 steps either way along one axis (step 1: rows, w: columns). */
	private static int[] boxBlur(int[] in, int w, int h, int step, int lineStep) {
		int[] out = new int[in.length];
		int lines = step == 1 ? h : w, len = step == 1 ? w : h, r = 3;
		for (int l = 0; l < lines; l++) {
			int base = l * lineStep;
			for (int i = 0; i < len; i++) {
				int a = 0, red = 0, g = 0, b = 0, n = 0;
				for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++, n++) {
					int c = in[base + k * step];
					a += c >>> 24; red += (c >> 16) & 0xFF; g += (c >> 8) & 0xFF; b += c & 0xFF;
				}
				out[base + i * step] = Color.argb(a / n, red / n, g / n, b / n);
			}
		}
		return out;
	}

	/*------------------------------------------------------
	 * UI helpers
	 ------------------------------------------------------*/

	public static int quickDpToPx(int dp) {
		return Math.round(dp * appContext.getResources().getDisplayMetrics().density);
	}

	public static int adjustAlpha(int color, float factor) {
		return Color.argb(Math.round(Color.alpha(color) * factor), Color.red(color), Color.green(color), Color.blue(color));
	}

	/** The hub layout's background colour, on the home background, when it has no image. */
	public static void setBackgroundColor(String hex) {
		if (homeScreenFragment == null || homeScreenFragment.backgroundImageView == null) return;
		try {
			homeScreenFragment.backgroundImageView.setBackgroundColor(Color.parseColor(hex));
		} catch (Exception e) {
			Log.e("AppDetails", "Bad background colour " + hex);
		}
	}

	public static void clearBackgroundToColor(int color) {
		if (homeScreenFragment == null || homeScreenFragment.backgroundImageView == null) return;
		homeScreenFragment.backgroundImageView.setImageDrawable(null);
		homeScreenFragment.backgroundImageView.setBackgroundColor(color);
	}

	/** The hub's menu text colour; BaseViewActivity.setPanelTextColor applies it. */
	public static void updateTextColors(int color) {
		sidepanelTextColor = color;
	}

	/** The splash screen keeps its own black background, so a parent leaves nothing to clear. */
	public static void clearSplashscreenBackground() {
	}

	public static void writeToast(final String msg) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show();
			}
		});
	}
}
