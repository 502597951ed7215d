/*
 * Hosts the whole app in one activity. onCreate writes the activity and application context into
 * the static AppDetails state, opens the image disk cache and restores saved app data from a
 * private file. It then builds the layout, adds the home screen fragment and lays the splash over
 * everything. A tapped push arrives through onCreate or onNewIntent, goes through
 * NotificationsController and opens from the first home page once that page is attached. Profile
 * loads and retries go to PreviewManager, and the splash delegate callbacks end the loading phase.
 * saveAppData and loadAppData share one file, and each object must be read in the position it was
 * written.
 */
package com.evrelio.nswcaravan.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.evrelio.nswcaravan.R;
import com.evrelio.nswcaravan.builder.PreviewApp;
import com.evrelio.nswcaravan.builder.PreviewManager;
import com.evrelio.nswcaravan.content.AdQueue;
import com.evrelio.nswcaravan.content.AppDetails;
import com.evrelio.nswcaravan.content.DownloadService;
import com.evrelio.nswcaravan.content.NotificationsController;
import com.evrelio.nswcaravan.content.RegistrationIntentService;
import com.evrelio.nswcaravan.content.SimpleDiskCache;
import com.evrelio.nswcaravan.enterprise.ParentAppView;
import com.evrelio.nswcaravan.enterprise.SplashScreenView;
import com.evrelio.nswcaravan.enterprise.SplashScreenViewDelegate;
import com.evrelio.nswcaravan.fragments.HomescreenFragment;
import com.evrelio.nswcaravan.helper.BaseSidePanelAdapter;
import com.evrelio.nswcaravan.hubs.HubsController;
import com.evrelio.nswcaravan.hubs.ui.HubsExternalLinkWebView;
import com.evrelio.nswcaravan.hubs.ui.HubsWebViewArticleReader;
import com.evrelio.nswcaravan.tdi.TdiController;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The launcher. It sets up the shared AppDetails state, restores the saved app data, hosts the
 * home screen, the side panel, the hubs fragments and the splash, and receives tapped pushes.
 */
public class BaseViewActivity extends FragmentActivity implements SplashScreenViewDelegate {

    /**
     * Created again on every onCreate; handlePushIntent uses it to turn a tapped push's extras
     * into an action.
     */
    public static NotificationsController notificationsController;
    /**
     * One Volley queue per process: the static field is null only on the first onCreate, so
     * recreating the activity reuses the queue.
     */
    private static RequestQueue imgRequestQueue;
    /**
     * Private file name shared by saveAppData and loadAppData.
     */
    private static final String APP_DATA_FILE = "app_data";

    /**
     * The side panel list; setPanelTextColor recolours its background and its visible rows.
     */
    public ListView listView;
    /**
     * onBackPressed closes this pane before anything else when it is open.
     */
    public SlidingPaneLayout sliding_pane_layout;
    public ParentAppView parentAppView;

    /**
     * Added to the base FrameLayout after the layout is inflated, so it sits above the home screen
     * until splashScreenProgressEnded sets it to GONE.
     */
    private SplashScreenView splash;
    /**
     * Hidden by hideHomeScreen and made visible again only by the back stack listener once no
     * fragment tagged "hubs" remains.
     */
    private View homeContainer;
    private View webPanel;
    /**
     * Set by setShouldShowSplashScreenOnResume; onResume clears it and shows the splash once.
     */
    private boolean shouldShowSplashScreenOnResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the platform throws when
        // content is already present.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // These statics are set first because the calls below and the fragments read the activity
        // and the context from AppDetails.
        AppDetails.baseViewController = this;
        AppDetails.appContext = getApplicationContext();
        AppDetails.currentMode = "unloaded";
        if (imgRequestQueue == null) {
            imgRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        // setDefaultOrientation, called next, reads AppDetails.isTablet, is7inchTablet and
        // isKindle.
        AppDetails.setDeviceFacts(this);
        try {
            // Cache of up to 10 * 1024 * 1024 = 10,485,760 bytes in the "images" folder under the
            // cache dir; if open throws, the static field keeps whatever it held and only a log
            // line is written.
            AppDetails.diskCache = SimpleDiskCache.open(new File(getCacheDir(), "images"), 1, 10 * 1024 * 1024);
        } catch (IOException e) {
            Log.e("BaseViewActivity", "Image disk cache unavailable: " + e.getMessage());
        }
        setDefaultOrientation();

        // The saved profiles must be back before the home screen is created. The hub keys are
        // not restored: with them the home screen would load the hub before its view exists;
        // updateToProfile sets them and loads the hub.
        loadAppData(this);
        // Runs after loadAppData, so it works on the restored state rather than on empty defaults.
        AppDetails.loadingController.removeExpiredTrials();
        // A start in a process that already loaded the app resumes it: the home screen reloads its hub.
        AppDetails.resumingApp = AppDetails.loadedProdApp;

        // A new controller is made on each onCreate, and the TdiController is marked for refresh
        // right away.
        notificationsController = new NotificationsController();
        AppDetails.evrelioController = new TdiController();
        AppDetails.evrelioController.setNeedsRefresh();

        // Inflated after the window flags; the fields below must be found before the splash and
        // fragments are added.
        setContentView(R.layout.base_view);
        sliding_pane_layout = (SlidingPaneLayout) findViewById(R.id.sliding_pane_layout);
        listView = (ListView) findViewById(R.id.left_drawer);
        AppDetails.sidePanelAdapter = new BaseSidePanelAdapter(this);
        listView.setAdapter(AppDetails.sidePanelAdapter);
        homeContainer = findViewById(R.id.home_container);
        webPanel = findViewById(R.id.web_panel);

        // Added last, so it draws above every other child of the base view.
        splash = new SplashScreenView(this);
        ((FrameLayout) findViewById(R.id.baseView)).addView(splash, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Popping the "hubs" entry brings the home screen back.
                if (getSupportFragmentManager().findFragmentByTag("hubs") == null) {
                    // Fires for every back stack change; the home container is shown whenever no
                    // "hubs" fragment is found, even if it was already visible.
                    homeContainer.setVisibility(View.VISIBLE);
                }
            }
        });
        // Kept in AppDetails so onResume and PreviewApp.setCurrentProfile can reach the home
        // screen.
        AppDetails.homeScreenFragment = new HomescreenFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.home_container, AppDetails.homeScreenFragment, "home").commit();

        // The splash goes up before any load starts, so the loading below runs behind it.
        showSplashScreen(false);

        // In a preview build with no restored profiles the entry form opens. Otherwise a restored
        // lastTypeOpened of "parent" or "child" reloads the parent app, and any other value loads
        // nothing here.
        if (AppDetails.isAppPreview() && AppDetails.designProfiles.size() == 0) {
            showAppForm();
        } else if ("parent".equals(AppDetails.lastTypeOpened) || "child".equals(AppDetails.lastTypeOpened)) {
            try {
                PreviewManager.loadParentApp(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A launch from a tapped push carries its extras in the start intent.
        handlePushIntent(getIntent());

        // Registration starts when the token is null or empty, and on every onCreate until a token
        // is stored.
        if (AppDetails.currentGCMToken == null || AppDetails.currentGCMToken.length() == 0) {
            startService(new Intent(this, RegistrationIntentService.class));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent, not the one that first started the
        // activity.
        setIntent(intent);
        handlePushIntent(intent);
    }

    /**
     * Hands a tapped push's action type, app, child app, section, article and URL to the
     * notifications controller, then tries to open the target now.
     */
    private void handlePushIntent(Intent intent) {
        // Only tapped pushes carry "pushIntent"; a reorder from the parent view carries nothing.
        if (intent == null || !intent.hasExtra("pushIntent")) {
            return;
        }
        notificationsController.loadAction(intent.getStringExtra("actionType"),
                intent.getStringExtra("appId"), intent.getStringExtra("childApp"),
                intent.getStringExtra("section"), intent.getStringExtra("article"),
                intent.getStringExtra("url"));
        // With the marker removed, a later call with the same Intent object returns early instead
        // of handling the push again.
        intent.removeExtra("pushIntent");
        // If the pages aren't ready, this does nothing, and splashScreenProgressEnded calls
        // openPushTarget again.
        openPushTarget();
    }

    /**
     * A pushed section (and article) opens from the home pages once they hold the hub's sections:
     * now when the app is running, else when the splash has gone from the loaded hub. The first page
     * handles it, as for a section push when the pages are built.
     */
    private void openPushTarget() {
        // The adapter may be null, may hold no pages, or its first page may not be attached yet;
        // in any of those cases nothing happens here.
        if (AppDetails.pagerAdatper != null && AppDetails.pagerAdatper.pages.size() > 0
                && AppDetails.pagerAdatper.pages.get(0).isAdded()) {
            AppDetails.pagerAdatper.pages.get(0).handleNotificationLoad();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before showing, so the splash appears on one resume only.
        if (shouldShowSplashScreenOnResume) {
            shouldShowSplashScreenOnResume = false;
            showSplashScreen(false);
        }
        // The return-to-parent button follows the app now shown: a child app, or a standard app.
        if (AppDetails.homeScreenFragment != null) {
            AppDetails.homeScreenFragment.parentReturnCheck();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only while it still points here, so a newer instance created before this one is
        // destroyed keeps its registration.
        if (AppDetails.baseViewController == this) {
            AppDetails.baseViewController = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Updated on every configuration change, since orientation can change without the activity
        // being recreated.
        AppDetails.landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order: an open pane closes, then an article reader in the web panel
        // closes unless the external link view is visible, and only then does the default handling
        // pop the back stack or finish.
        if (sliding_pane_layout.isOpen()) {
            sliding_pane_layout.closePane();
            return;
        }
        Fragment ext = getSupportFragmentManager().findFragmentByTag("ext_article_view");
        if (ext == null || !ext.isVisible()) {
            Fragment reader = getSupportFragmentManager().findFragmentById(R.id.web_panel);
            if (reader instanceof HubsWebViewArticleReader) {
                ((HubsWebViewArticleReader) reader).close();
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Phones get NOSENSOR; tablets, 7-inch tablets and Kindle devices get UNSPECIFIED. It is
     * called again when the splash ends, which undoes the lock from pauseRotate.
     */
    private void setDefaultOrientation() {
        if (!AppDetails.isTablet && !AppDetails.is7inchTablet && !AppDetails.isKindle) {
            //Ignore the orientation sensor on phones
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /*#################### Splash ####################*/

    public void showSplashScreen(boolean parentMode) {
        // PreviewApp setters store "" for null, so this check mostly catches an empty name and
        // falls back to the app_name string.
        String title = PreviewApp.getInstance().getAppName();
        if (title == null || title.length() == 0) {
            title = getString(R.string.app_name);
        }
        // Visibility, full alpha and bringToFront undo the state splashScreenProgressEnded left
        // behind, and reset clears the view before a new load starts with this activity as
        // delegate.
        splash.setVisibility(View.VISIBLE);
        splash.setAlpha(1f);
        splash.bringToFront();
        splash.setParentMode(parentMode);
        splash.reset();
        splash.startLoadingWithDelegate(this, title);
    }

    public void hideSplashScreen(boolean force) {
        splash.endLoading(force);
        // Ads load on every hide, from whatever hubsCode is current at that moment.
        loadAds();
    }

    /** The loaded hub's interstitial ads (ads.xml beside its sections), shown between articles. */
    private void loadAds() {
        // For example, with hubsCode "abc" the URL is hubsEndpoint() followed by "abc/ads.xml".
        new AdQueue(AppDetails.hubsEndpoint() + AppDetails.hubsCode + "/ads.xml").loadAdsFromSource();
        AppDetails.isAdEnabled = true;
    }

    public void setShouldShowSplashScreenOnResume() {
        shouldShowSplashScreenOnResume = true;
    }

    /**
     * Left empty: a long load needs no action here.
     */
    @Override
    public void splashScreenProgressLongLoadStarted(SplashScreenView splashScreenView) {
    }

    @Override
    public void splashScreenProgressEnded(SplashScreenView splashScreenView, Boolean successful) {
        // The order matters: appLoading is cleared and the splash hidden first, then the
        // orientation lock is released, and only then is a pending push opened.
        AppDetails.appLoading = false;
        splashScreenView.endAnimationBeingPerformed = true;
        splashScreenView.setVisibility(View.GONE);
        setDefaultOrientation();
        openPushTarget();
    }

    public void pauseRotate() {
        // The orientation stays as it is while the hub loads; hiding the splash frees it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    /*#################### Loading ####################*/

    public void loadProdProfile() {
        // All three flags are cleared so the load is treated as a plain standalone profile, not a
        // child or parent one.
        AppDetails.loadingChildApp = false;
        AppDetails.fromParentApp = false;
        AppDetails.loadingParent = false;
        String url = AppDetails.requestProfile("2380");
        // A result of "void" in any letter case stops here, before appLoading or pinID change.
        if (url.equalsIgnoreCase("void")) {
            return;
        }
        AppDetails.appLoading = true;
        // The splash the launcher showed at start stays up until the hub has loaded.
        AppDetails.pinID = "2380";
        try {
            // If addProfile throws, the exception is only printed, and appLoading stays true.
            PreviewManager.addProfile(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showRetryDialog(String json, final String origURL) {
        // The placeholder profile appended for this response is dropped before a retry.
        for (int i = AppDetails.designProfiles.size() - 1; i >= 0; i--) {
            if (AppDetails.designProfiles.get(i).uniqueID == null) {
                AppDetails.designProfiles.remove(i);
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.sorry)
                // A reply without success means the server has no app for that code.
                .setMessage(json != null && json.contains("\"success\":false")
                        ? R.string.could_not_find_app : R.string.invalid_server_response)
                .setCancelable(false)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // Retry sends the same profile URL again.
                            PreviewManager.addProfile(origURL);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel returns to the entry form in a preview build and finishes this
                        // activity otherwise.
                        if (AppDetails.isAppPreview()) {
                            showAppForm();
                        } else {
                            closeApp();
                        }
                    }
                })
                .show();
    }

    public void closeApp() {
        finish();
    }

    public void showAppForm() {
        startActivity(new Intent(this, AppForm.class));
    }

    public void showParentAppView() {
        // currentMode changes from the "unloaded" set in onCreate before ParentAppView is started.
        AppDetails.currentMode = "parent";
        // A parent reloaded while one is shown replaces it (ParentAppView sets parentAppView).
        startActivity(new Intent(this, ParentAppView.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * Back to the parent menu where it was left (ParentAppView restores it from its saved file),
     * fetching the parent's data again only when its controller is gone.
     */
    public void resumeParentAppView() {
        // Cleared before loadParentApp runs, so that call sees it false.
        AppDetails.freshLoadParent = false;
        try {
            PreviewManager.loadParentApp(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void restoreParent() {
        // Both restoreParent overloads end in resumeParentAppView.
        resumeParentAppView();
    }

    /** The home screen's return-to-parent button (activity_baseview.xml). */
    public void restoreParent(View view) {
        restoreParent();
    }

    public void updateChooser() {
        // Skipped while AppForm.activity is null.
        if (AppForm.activity != null) {
            ((AppForm) AppForm.activity).updateChooser();
        }
    }

    /*#################### Panels ####################*/

    public void hideHomeScreen() {
        homeContainer.setVisibility(View.GONE);
    }

    public void showWebPanel() {
        webPanel.setVisibility(View.VISIBLE);
        // bringToFront draws the panel above siblings added to its parent earlier.
        webPanel.bringToFront();
    }

    public void hideWebPanel() {
        webPanel.setVisibility(View.GONE);
    }

    public void showStandaloneWebView(String url) {
        // The viewer covers the whole base view and is tagged "ext_article_view", the tag
        // onBackPressed checks. commitAllowingStateLoss lets it commit even after state is saved,
        // but then the entry can be lost if the activity is restored.
        HubsExternalLinkWebView viewer = new HubsExternalLinkWebView();
        viewer.stringToLoad = url;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.baseView, viewer, "ext_article_view");
        ft.addToBackStack("ext_article_view");
        ft.commitAllowingStateLoss();
    }

    public void setPanelTextColor() {
        // Only rows that exist as child views now are recoloured; rows created later are not
        // changed by this call.
        if (listView == null) {
            return;
        }
        try {
            // Color.parseColor rejects the "" default, and any other unreadable colour, so both
            // fall back to dark grey.
            listView.setBackgroundColor(Color.parseColor(PreviewApp.getInstance().getSPBkgdColor()));
        } catch (Exception e) {
            listView.setBackgroundColor(Color.DKGRAY);
        }
        for (int i = 0; i < listView.getChildCount(); i++) {
            TextView letter = (TextView) listView.getChildAt(i).findViewById(R.id.textIcon);
            if (letter != null) {
                letter.setTextColor(AppDetails.sidepanelTextColor);
            }
        }
    }

    /*#################### Offline articles ####################*/

    public void stopPrefetch() {
        // Static flag checked by DownloadService; startArticlePrefetch sets it true again.
        DownloadService.shouldContinue = false;
    }

    public void startArticlePrefetch() {
        // Set true even when there is no hubs controller to prefetch from.
        DownloadService.shouldContinue = true;
        HubsController hc = AppDetails.hubsController;
        if (hc == null) {
            return;
        }
        // Loops over a copy so changes to offlineArts during the loop don't throw
        // ConcurrentModificationException. Each article starts one service with its request URL
        // and file name.
        for (HubsController.OfflineArticle art : new ArrayList<HubsController.OfflineArticle>(hc.offlineArts)) {
            Intent intent = new Intent(this, DownloadService.class);
            intent.putExtra(DownloadService.URL, art.getReq());
            intent.putExtra(DownloadService.FILENAME, art.getName());
            startService(intent);
        }
    }

    /*#################### Statics ####################*/

    public static void addToImgRequestQueue(Request req) {
        // Needs onCreate to have created the queue first; before that the field is null.
        imgRequestQueue.add(req);
    }

    public static void setUpAnalytics() {
        // The Evrelio tracker (AppDetails.evrelioTracking) needs no id; Google Analytics tracks
        // once the profile names an analytics id.
        AppDetails.trackingOn = AppDetails.evrelioTracking || (AppDetails.googleTrackingID != null
                && AppDetails.googleTrackingID.length() > 0);
    }

    /**
     * Saves the loaded apps, their lists and the last responses, so that the next start (also
     * offline) can restore them. loadAppData reads the same objects in the same order.
     */
    public static void saveAppData(Context ctx) {
        ObjectOutputStream output = null;
        try {
            // MODE_PRIVATE replaces any earlier file, so each save keeps only the current state.
            output = new ObjectOutputStream(ctx.openFileOutput(APP_DATA_FILE, Context.MODE_PRIVATE));
            output.writeObject(AppDetails.designProfiles);
            output.writeObject(AppDetails.allLoadedApps);
            output.writeObject(AppDetails.standardAppList);
            output.writeObject(AppDetails.standardAppIDList);
            output.writeObject(AppDetails.parentAppIDList);
            output.writeObject(AppDetails.appsReadyForNotifications);
            output.writeObject(AppDetails.appsAllowingNotifications);
            // Ten strings in a fixed order that loadAppData reads by index 0 to 9. String.valueOf
            // turns a null JSON value into "null", which loadAppData maps back to null.
            output.writeObject(new String[]{AppDetails.activeAppId, AppDetails.lastTypeOpened,
                    AppDetails.lastLoadData, AppDetails.lastLoadProfileURL,
                    AppDetails.lastLoadChildData, AppDetails.lastLoadChildProfileURL,
                    String.valueOf(AppDetails.lastLoadParentMenuData),
                    String.valueOf(AppDetails.lastLoadParentListData),
                    AppDetails.uuid, AppDetails.pinID});
            // Four flags, read back by index 0 to 3.
            output.writeObject(new boolean[]{AppDetails.enableAllNotifications,
                    AppDetails.articleCacheEnabled, AppDetails.imageCacheEnabled, AppDetails.isMenuEnabled});
            output.flush();
        } catch (IOException e) {
            // Any IOException is only logged, including one from a list element that cannot be
            // serialized.
            Log.e("AppDetails.save", "Error saving the app data. IO error." + e.getMessage());
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                Log.e("AppDetails.save", "Error closing the app data file. IO error.");
            }
        }
    }

    private static void loadAppData(Context ctx) {
        File file = ctx.getFileStreamPath(APP_DATA_FILE);
        // With no file, as on a first start, every field keeps its default.
        if (!file.exists()) {
            return;
        }
        ObjectInputStream input = null;
        try {
            input = new ObjectInputStream(ctx.openFileInput(APP_DATA_FILE));
            // Each cast must match the type written at the same position in saveAppData, or a
            // ClassCastException ends the load.
            AppDetails.designProfiles = (ArrayList) input.readObject();
            AppDetails.allLoadedApps = (ArrayList) input.readObject();
            AppDetails.standardAppList = (ArrayList) input.readObject();
            AppDetails.standardAppIDList = (ArrayList) input.readObject();
            AppDetails.parentAppIDList = (ArrayList) input.readObject();
            AppDetails.appsReadyForNotifications = (ArrayList) input.readObject();
            AppDetails.appsAllowingNotifications = (ArrayList) input.readObject();
            String[] savedStrings = (String[]) input.readObject();
            AppDetails.activeAppId = savedStrings[0];
            AppDetails.lastTypeOpened = savedStrings[1];
            AppDetails.lastLoadData = savedStrings[2];
            AppDetails.lastLoadProfileURL = savedStrings[3];
            AppDetails.lastLoadChildData = savedStrings[4];
            AppDetails.lastLoadChildProfileURL = savedStrings[5];
            // "null" maps back to null; any other text is parsed, and a parse error ends the load
            // with only the earlier fields restored.
            AppDetails.lastLoadParentMenuData = "null".equals(savedStrings[6]) ? null : new JSONObject(savedStrings[6]);
            AppDetails.lastLoadParentListData = "null".equals(savedStrings[7]) ? null : new JSONArray(savedStrings[7]);
            AppDetails.uuid = savedStrings[8];
            AppDetails.pinID = savedStrings[9];
            boolean[] savedFlags = (boolean[]) input.readObject();
            AppDetails.enableAllNotifications = savedFlags[0];
            AppDetails.articleCacheEnabled = savedFlags[1];
            AppDetails.imageCacheEnabled = savedFlags[2];
            AppDetails.isMenuEnabled = savedFlags[3];
        } catch (Exception e) {
            // Any failure leaves the fields assigned before it in place and the rest at their
            // previous values; nothing is rolled back.
            Log.e("AppDetails.load", "Error loading the app data." + e.getMessage());
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                Log.e("AppDetails.load", "Error closing the app data file. IO error.");
            }
        }
    }
}
