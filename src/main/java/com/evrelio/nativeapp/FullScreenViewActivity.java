/*
 * Runs a full-screen flipbook reader. It gets its BookInfo from the saved instance or builds one
 * from the "flipbook" intent extra, and shows a preloader until pages are ready. It then acts as
 * delegate for a main page pager and a thumbnail pager, supplying page views, cached bitmaps, zoom
 * limits and page counts. Around the pages it slides a feature panel and a thumbnail panel, and
 * opens pop-up fragments, audio and advert panels, plus a login lock that checks credentials
 * against a server on a background task. Issue records and login flags go to a private
 * "issue_info" file on pause and stop, and come back in onResume in the same object order.
 */
package com.evrelio.nativeapp;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelio.nativeapp.tdiflipbook.FlipbookPager;
import com.evrelio.nativeapp.tdiflipbook.FlipbookPagerDelegate;
import com.evrelio.nativeapp.tdiflipbook.FlipbookPagerImageView;
import com.evrelio.nativeapp.tdiflipbook.InteractivePopUpFragment;
import com.evrelio.nativeapp.tdiflipbook.Page;
import com.evrelio.nativeapp.tdiflipbook.PageInteractiveGrid;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.AutoStartPageItem;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfoDelegate;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.ContentsMenu;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.FlipbookUtils;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.SearchProvider;
import com.evrelio.nativeapp.tdiflipbook.featurepanel.FeaturePanel;
import com.evrelio.nativeapp.tdiflipbook.featurepanel.FeaturePanelDelegate;
import com.evrelio.nativeapp.tdiflipbook.featurepanel.featurepanels.BookmarkPanelDelegate;
import com.evrelio.nativeapp.tdiflipbook.featurepanel.featurepanels.BookmarksPanelFragment;
import com.evrelio.nativeapp.tdiflipbook.featurepanel.featurepanels.FeaturePopUpPanel;
import com.evrelio.nativeapp.tdiflipbook.featurepanel.featurepanels.ThumbnailPanelDelegate;
import com.evrelio.nativeapp.tdiflipbook.featurepanel.featurepanels.ThumbnailPanelFragment;
import com.evrelio.nativeapp.tdiflipbook.fragments.AniFrag;
import com.evrelio.nativeapp.tdiflipbook.fragments.AudioPlayerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FullScreenViewActivity extends FragmentActivity implements FlipbookPagerDelegate, BookInfoDelegate, FeaturePanelDelegate, ThumbnailPanelDelegate, BookmarkPanelDelegate {

    /**
     * The name and password typed into the login panel are copied here just before verification.
     * Being public static, they outlive this activity instance.
     */
    public static String tempUserName = "";
    public static String tempUserPass = "";
    private final String TAG = "FullscreenViewActivity";

    /**
     * Feature panel colour read from BookInfo after preloading. It also colours the thumbnail
     * pager and thumbnails button, and 0 skips only the feature panel's recolouring.
     */
    public int ftCol;
    /**
     * Icon colour for the panel arrow buttons. Each open or close method turns it into the offsets
     * of a colour matrix.
     */
    public
    int arrowColor;
    private BookInfo bookInfo;
    private FlipbookPager viewPager;
    private FlipbookPager thumbnailsPager;
    private RelativeLayout thumbnailsHolder;
    private FrameLayout thumbnailsButton;
    /**
     * Player added by openAudioPanel. closeAudioPanel stops it and removes it from audioPanel, so
     * a panel must have been opened first.
     */
    private AudioPlayerView currentAudio;
    /**
     * Read by checkAutoStart so a second auto-start audio panel is not opened, and by
     * closeOpenPanels.
     */
    public
    boolean audioPopUpOpen;
    /**
     * Set when a pop-up fragment is added and cleared by closePopUpPanel or closePopUpByTag.
     * closePopUpPanel does nothing while it is false.
     */
    public
    boolean popUpPanelOpen;
    /**
     * Set by lockForLogin when it shows the login panel and cleared by closeLogin.
     * unlockPublication hides the panel and marks the user authenticated only while it is true.
     */
    public
    boolean loginPanelOpen;
    private FrameLayout loginPanel;
    private TextView loginTitle;
    private Button btnSubmitLogin;
    private Button forgotPassword;
    private ImageView exitLoginPanel;
    private FrameLayout popupBlocker;
    private ImageView adImg;
    private RelativeLayout popupContainer;
    private EditText nameEntry;
    private EditText passEntry;
    private ProgressBar loginSpinner;
    private RelativeLayout audioPanel;
    private RelativeLayout adPanel;
    private RelativeLayout popUpPanel;
    private Button exitAudioPanel;
    private Button exitAdPanel;
    /**
     * Name sent by the latest verifyLogin call. HttpGetter builds the expected success reply from
     * it, so a reply matches only for that same name.
     */
    public
    String currentUser;
    private boolean isFeaturePanelOpen;
    private FrameLayout featurePanelButton;
    private FeaturePanel featurePanel;
    private RelativeLayout featurePanelHolder;
    private RelativeLayout preloaderContainer;
    private ProgressBar preloaderSpinner;
    private TextView preloaderText;
    private RelativeLayout fullScreenContainer;
    private ImageView preloaderImage;
    private boolean isThumbnailsPanelOpen;
    public
    InteractivePopUpFragment fragment;
    /**
     * Page and thumbnail bitmaps keyed by their file path. The cache is sized in kilobytes to an
     * eighth of the heap, emptied on low-memory trims, and an entry is removed when its page view
     * is discarded.
     */
    private LruCache<String, Bitmap> imageCache;
    /**
     * Pop-up panel size in pixels, set once in onCreate from the display. Both stay 0 until then.
     */
    private int panelWidth = 0;
    private int panelHeight = 0;
    /**
     * Both stay -1 until numberOfPagesToDisplay measures the thumbnail pager. Before that,
     * heightForThumbnails hands -1 to the thumbnail and bookmark panels.
     */
    private float thumbWidth = -1;
    private float thumbHeight = -1;
    private Button resetZoom;
    /**
     * One-based page number restored from "lastpage" in onCreate. -1 means no saved page, so the
     * book opens at its default page.
     */
    private int resumetoPage = -1;

    /**
     * A single shared listener, so each openAudioPanel call attaches the same close handler
     * instead of making a new one.
     */
    private View.OnClickListener closeAudioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeAudioPanel();
        }
    };

    /**
     * On the first resume with no BookInfo, builds one from the intent's "flipbook" URL, registers
     * an issue entry if the book is new, and starts loading with this activity as delegate. On a
     * later resume with a ready book, it replays the preload-finished setup. restoreIssueData runs
     * after either branch.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (bookInfo == null) {

            Intent i = getIntent();
            String url = i.getStringExtra("flipbook");


            // The extra may name the book folder or bookinfo.xml itself. A folder URL ending in
            // "/book/" gets "files/data/bookinfo.xml" appended as is, so a folder URL needs its
            // trailing slash.
            if (!url.contains("bookinfo.xml")) {
                url = url + "files/data/bookinfo.xml";
            }


            // The local files folder comes from an MD5 of this final URL, so the same URL maps to
            // the same folder on every run.
            bookInfo = new BookInfo(url, getFilesDirectoryForFlipbook(url), true);

            if (bookInfo != null) {
                // The static context is set before the issue lookup. onPause and onStop also save
                // through BookInfo.context, so they rely on this having run.
                BookInfo.setContext(getApplicationContext());
                // A book seen for the first time gets an IssueInfo keyed by its bookinfo URL.
                // restoreIssueData keeps that entry if the saved file lacks it.
                if (!bookInfo.isIssueSaved(bookInfo.getBookinfoUrl())) {
                    BookInfo.IssueInfo bkInfo = new BookInfo.IssueInfo();

                    String fbkUrl = bookInfo.getBookinfoUrl();

                    bkInfo.setId(fbkUrl);
                    bkInfo.setIssueName(bookInfo.getPublicationName());

                    BookInfo.issues.add(bkInfo);
                }
            }

            bookInfo.startLoadingWithDelegate(this);
        } else {
            // For a book that is already loaded, the preload-finished callback is replayed. This
            // reapplies panel colours, the login timer and the preloader slide.
            if (bookInfo.readyToView()) {
                BookinfoFinishedPreloadingPages(bookInfo.getPreCacheAmount(), bookInfo);
            }
        }

        // Runs on every resume. It puts the saved login and lock flags onto the current bookInfo,
        // which is non-null on both branches above.
        restoreIssueData();
    }

    /**
     * Only the running-low and running-critical levels clear the whole bitmap cache. Pages are
     * decoded from disk again through singlePage when they are next shown.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level == android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW || level == android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            if (imageCache != null) {
                imageCache.evictAll();
            }
        }
    }


    /**
     * Restores the saved page, inflates the layout and takes any BookInfo kept in the static saved
     * instance. It then builds the bitmap cache, binds views and wires buttons. A saved book that
     * is ready hides the preloader at once; one still loading only styles the preloader. With no
     * saved book, onResume creates one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // getInt returns 0 when "lastpage" is missing, so such a bundle yields 0 rather than
            // -1.
            resumetoPage = savedInstanceState.getInt("lastpage");
        }
        setContentView(R.layout.activity_fullscreen_view);
        // Enable hardware acceleration
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Non-null when the BookInfo survived a configuration change. onDestroy clears the saved
        // instance only when the activity is not being recreated.
        bookInfo = BookInfo.getSavedInstance();

        closePopUpPanel();

        // Heap limit in kilobytes. A 256 MB limit gives 262144 KB, so the cache holds 32768 KB of
        // bitmaps.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;

        imageCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }

            // Left empty, so a removed entry only loses its cache reference. Bitmaps are recycled
            // in flipbookPagerWillFinishDisplayingPageWithIndex.
            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {

            }
        };

        viewPager = (FlipbookPager) findViewById(R.id.pager);
        // Both panels start marked open. The preloader's onAnimationEnd closes them, which leaves
        // both flags false once reading begins.
        isFeaturePanelOpen = true;
        isThumbnailsPanelOpen = true;
        featurePanel = (FeaturePanel) findViewById(R.id.featureHolder);
        featurePanelButton = (FrameLayout) findViewById(R.id.featureButton);
        featurePanelHolder = (RelativeLayout) findViewById(R.id.featurePanel);
        featurePanel.setDelegate(this);
        //Thumbnails
        thumbnailsPager = (FlipbookPager) findViewById(R.id.thumbnailsPager);
        thumbnailsHolder = (RelativeLayout) findViewById(R.id.thumbnailsHolder);
        thumbnailsButton = (FrameLayout) findViewById(R.id.thumbnailsButton);

        popUpPanel = (RelativeLayout) findViewById(R.id.popup_panel);
        popupContainer = (RelativeLayout) findViewById(R.id.popup_container);
        popupBlocker = (FrameLayout) findViewById(R.id.popup_blocker);
        audioPanel = (RelativeLayout) findViewById(R.id.audio_panel);
        adPanel = (RelativeLayout) findViewById(R.id.ad_panel);
        adImg = (ImageView) adPanel.findViewById(R.id.advert_image);

        loginPanel = (FrameLayout) findViewById(R.id.login_panel);
        loginTitle = (TextView) findViewById(R.id.login_title);

        nameEntry = (EditText) findViewById(R.id.login_name_entry);
        passEntry = (EditText) findViewById(R.id.login_password_entry);

        loginSpinner = (ProgressBar) findViewById(R.id.login_spinner);

        btnSubmitLogin = (Button) findViewById(R.id.login_submit);
        forgotPassword = (Button) findViewById(R.id.forgot_button);
        exitLoginPanel = (ImageView) findViewById(R.id.exit_login_panel);
        exitAudioPanel = (Button) findViewById(R.id.audio_close);
        exitAdPanel = (Button) findViewById(R.id.exit_ad_panel);

        featurePanelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle follows the flag, not the panel's real position, so every slide of
                // the panel must also update isFeaturePanelOpen.
                if (isFeaturePanelOpen == true) {
                    closeFeaturePanel();
                } else {
                    openFeaturePanel();
                }
            }
        });

        thumbnailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isThumbnailsPanelOpen == true) {
                    closeThumbnailsPanel();
                } else {
                    openThumbnailsPanel();
                }
            }
        });

        resetZoom = (Button) findViewById(R.id.zoomResetButton);
        resetZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets only the main pager's scale. pagerDidZoomToLevelWithView shows the button
                // again once zoom goes above 1.
                viewPager.animateScale(1.0f);
                v.setVisibility(View.INVISIBLE);
            }
        });

        fullScreenContainer = (RelativeLayout) findViewById(R.id.FullScreenContainer);

        // Selected image id
        getIntent().getIntExtra("position", 0);

        // Measured once from the display at creation and reused by every pop-up and by
        // openAdPanel's layout.
        this.panelWidth = panelWidthForDevice();
        this.panelHeight = panelHeightForDevice();

        preloaderContainer = (RelativeLayout) findViewById(R.id.splashContainer);
        preloaderSpinner = (ProgressBar) findViewById(R.id.preloaderSpinner);
        preloaderText = (TextView) findViewById(R.id.loadingText);
        preloaderImage = (ImageView) findViewById(R.id.preloaderImage);

// If bookinfo has been preloaded - i.e. page changes - set up properties and kick off

        if (bookInfo != null && bookInfo.readyToView()) {

            // The saved BookInfo takes this new activity as its delegate, so later loading
            // callbacks reach the live views.
            bookInfo.setDelegate(this);
            fullScreenContainer.setBackgroundColor(bookInfo.getBackgroundColor());

            preloaderContainer.setVisibility(View.GONE);

            if (bookInfo.isFeaturesEnabled()) {
                featurePanel.setEnabledFeatures(bookInfo.getEnabledFeatures());
            } else {
                featurePanelHolder.setVisibility(View.GONE);
            }


        } else if (bookInfo != null) {
            bookInfo.setDelegate(this);
            preloaderContainer.setBackgroundColor(bookInfo.getBackgroundColor());
            fullScreenContainer.setBackgroundColor(bookInfo.getBackgroundColor());

            // The preloader image is a local file, so the stored path is prefixed with the file
            // scheme before parsing.
            this.preloaderImage.setImageURI(Uri.parse("file://" + bookInfo.getPreloaderImagePath()));

            this.preloaderText.setText("Loading ...");

            preloaderText.setTextColor(bookInfo.getPreLoaderColor());
            preloaderSpinner.getIndeterminateDrawable().setColorFilter(bookInfo.getPreLoaderColor(), PorterDuff.Mode.MULTIPLY);
        }


    }

    /**
     * Writes five objects in a fixed order: the issues list, verifyingSavedLogin, the
     * authenticated flag, timerLocked and publicationLocked. restoreIssueData reads them back in
     * the same order with casts, so adding or reordering an entry must change both methods.
     * MODE_PRIVATE replaces the file on each save. The "Save successful" log is written even after
     * a caught exception.
     */
    public void saveIssueData(Context ctx) {
        OutputStream outputStream = null;
        ObjectOutput output = null;
        Boolean tempUserAuthOut = false;
        Boolean tempPubLockedOut = false;
        try {

            outputStream = ctx.openFileOutput("issue_info", Context.MODE_PRIVATE);

            output = new ObjectOutputStream(outputStream);

            // ObjectOutputStream needs the list and every IssueInfo in it to be Serializable, or
            // writeObject throws and the later flags are not written.
            output.writeObject(BookInfo.issues);
            output.writeObject(bookInfo.verifyingSavedLogin);

            tempUserAuthOut = bookInfo.isUserAuthenticated();

            output.writeObject(tempUserAuthOut);

            output.writeObject(bookInfo.timerLocked);

            tempPubLockedOut = bookInfo.publicationLocked();

            output.writeObject(tempPubLockedOut);

        } catch (FileNotFoundException e) {
            Log.e("Issue Data Save", "Error writing issue data to file. FileNotFound error." + e.getMessage());
            e.printStackTrace();

        } catch (IOException e) {
            Log.e("Issue Data Save", "Error writing issue data to file. IO error." + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                outputStream.close();
                output.close();
            } catch (IOException ex) {
                Log.e("Issue Data Save", "Error closing application file after saving data. IO error." + ex.getMessage());
                Log.i("Data Storage", "Save unsuccessful");
            }

        }
        Log.i("Data Storage", "Save successful");
    }

    /**
     * Does nothing when no "issue_info" file exists yet. Otherwise it replaces BookInfo.issues
     * with the stored list while keeping entries that exist only in memory. It then restores the
     * four flags onto the current bookInfo and reapplies the login lock if either lock flag is
     * set. Any failure is printed and stops further reads, so flags after the failing object keep
     * their current values.
     */
    private void restoreIssueData() {

        Context ctx = getApplicationContext();
        File file = ctx.getFileStreamPath("issue_info");

        if (file.exists()) {
            InputStream in = null;
            ObjectInput input = null;

            Log.d("Restoring: ", "Issue Data");

            try {

                in = getApplicationContext().openFileInput("issue_info");

                input = new ObjectInputStream(in);

                // Entries added in memory since the last save, such as the one onResume registers,
                // are held aside before the list is replaced.
                ArrayList<BookInfo.IssueInfo> unsaved = BookInfo.issues;
                BookInfo.issues = (ArrayList<BookInfo.IssueInfo>) input.readObject();
                // An entry not in the file yet (onResume adds one for a book opened for the first
                // time) stays in the list
                for (BookInfo.IssueInfo issue : unsaved) {
                    boolean stored = false;
                    for (BookInfo.IssueInfo storedIssue : BookInfo.issues) {
                        // IDs are bookinfo URLs compared as exact text. A stored list [A, B]
                        // merged with an in-memory [B, C] gives [A, B, C].
                        stored = stored || storedIssue.getId().contentEquals(issue.getId());
                    }
                    if (!stored) {
                        BookInfo.issues.add(issue);
                    }
                }
                bookInfo.verifyingSavedLogin = (Boolean) input.readObject();
                Boolean tempUserAuthIn = (Boolean) input.readObject();
                bookInfo.setUserAuthenticated(tempUserAuthIn);
                bookInfo.timerLocked = (Boolean) input.readObject();
                Boolean pubLockedIn = (Boolean) input.readObject();
                bookInfo.setPublicationLock(pubLockedIn);
                // A timer lock or publication lock left from the last session puts the login lock
                // back at once.
                if (bookInfo.timerLocked || bookInfo.publicationLocked()) {
                    lockForLogin();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {

                try {
                    if (in != null) {
                        in.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ex) {
                    Log.e("Data Reload", "Error closing application file  after loading data. IO error.");
                }
            }

        }
    }

    /**
     * Pop-ups are closed before state is saved. The one-based current page is stored under
     * "lastpage" for onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        this.closeOpenPanels();
        super.onSaveInstanceState(outState);
        outState.putInt("lastpage", this.getCurrentPage());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean isFinishing() {
        return super.isFinishing();
    }

    @Override
    public void onDestroy() {
        // When the activity is destroyed only for recreation, BookInfo and its tasks stay alive
        // for the next instance through the saved instance. Otherwise the tasks stop and the saved
        // instance is cleared, so a later launch loads the book again.
        if (!isChangingConfigurations()) {
            bookInfo.stopTasks();
            bookInfo.killSavedInstance();
        }
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();
        //Save issue info data
        saveIssueData(BookInfo.context);
        closeFeaturePanel();

    }

    @Override
    protected void onStop() {
        saveIssueData(BookInfo.context);
        super.onStop();
    }

    @Override
    protected void onStart() {

        super.onStart();
    }


    public void setPage(int page) {

        if (viewPager != null) {
            viewPager.setPage(page);
        }

    }


    @Override
    public boolean isDeviceSmartphone() {

        // Read from a boolean resource, so the answer follows the resource qualifiers of the
        // current configuration.
        return !getResources().getBoolean(R.bool.tablet);
    }

    @Override
    public boolean networkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        // A network that is still connecting counts as available. No active network gives false.
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }

    @Override
    public String getFilesDirectoryForFlipbook(String flipbookUrl) {

        String path = getApplicationContext().getFilesDir().getAbsolutePath();

        String flipbookDir = FlipbookUtils.md5(flipbookUrl);

        String finalpath = path + "/" + flipbookDir + "/";


        File f = new File(finalpath);
        if (!f.exists()) {
            f.mkdirs();
        }
        return finalpath;
    }

    @Override
    public void BookinfoDidStartReadingXml(BookInfo bookInfo) {
        // The preloader text then steps through "Reading data...", "Reading content..." and
        // "Downloading Assets..." as BookInfo reports progress.
        preloaderSpinner = (ProgressBar) findViewById(R.id.preloaderSpinner);
        preloaderText = (TextView) findViewById(R.id.loadingText);
        preloaderContainer = (RelativeLayout) findViewById(R.id.splashContainer);
        preloaderImage = (ImageView) findViewById(R.id.preloaderImage);
        preloaderText.setText("Reading data...");
    }

    @Override
    public void bookinfoRetrievedBackgroundImageWithLocalPath(String path,
                                                              BookInfo bk) {

    }

    @Override
    public void BookinfoRetrievedBackgroundColor(int color, BookInfo bk) {
        // The same colour goes on the preloader and the reader container, so the container matches
        // the preloader when it slides away.
        preloaderContainer.setBackgroundColor(color);
        fullScreenContainer.setBackgroundColor(color);
    }

    @Override
    public void BookinfoRetrievedPreloaderImageWithLocalPath(final String path,
                                                             BookInfo bk) {
        preloaderImage.setImageURI(Uri.parse("file://" + path));
        preloaderText.setText("Reading content...");
    }

    @Override
    public void BookinfoRetrievedPreloaderTextColor(int color, BookInfo bk) {
        preloaderText.setTextColor(color);
        preloaderSpinner.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);

    }

    /**
     * Runs once BookInfo has preloaded pages. It applies feature colours, starts a one-shot login
     * timer for LOGIN_TIME books, and slides the preloader up out of view. When the slide starts,
     * both pagers get this delegate and their start page. When it ends, the panels close and
     * auto-start items run for the visible pages.
     */
    @Override
    public void BookinfoFinishedPreloadingPages(int count, final BookInfo bookInfo) {

        // Created on the UI thread, so the Timer's own thread can post lockForLogin back onto the
        // UI thread.
        final Handler handler = new Handler();

        ftCol = bookInfo.getFeaturePanelBackgroundColor();
        arrowColor = bookInfo.getFeaturePanelIconColor();

        if (bookInfo.isFeaturesEnabled()) {
            featurePanel.setEnabledFeatures(bookInfo.getEnabledFeatures());
            if (ftCol != 0) {
                featurePanel.setBackgroundColor(ftCol);
                featurePanelButton.setBackgroundColor(ftCol);
            }
        } else {
            featurePanelHolder.setVisibility(View.GONE);
        }

        thumbnailsPager.setBackgroundColor(ftCol);

        if (!bookInfo.isUserAuthenticated() && bookInfo.isUserLoginEnabled() && bookInfo.getUserLoginType() == BookInfo.UserLoginType.LOGIN_TIME) {
            // Seconds to milliseconds for the one-shot timer: a 90 second timeout locks the book
            // 90000 ms after preloading ends.
            long loginTime = bookInfo.getUserLoginTimeoutSeconds() * 1000;
            Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            lockForLogin();
                            bookInfo.timerLocked = true;

                        }
                    });
                }
            };
            timer.schedule(timerTask, loginTime);
        }

        // Moving up by the pager's height takes the preloader out of view above the pages.
        ObjectAnimator mover = ObjectAnimator.ofFloat(preloaderContainer, "translationY", new float[]{-viewPager.getAccurateHeight()});


        mover.setDuration(300);

        mover.setStartDelay(100);
        mover.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {

                // Delegates are set only now, so the pagers start asking for page views once
                // preloading is done.
                viewPager.setDelegate(FullScreenViewActivity.this);
                thumbnailsPager.setDelegate(FullScreenViewActivity.this);

                if (resumetoPage != -1) {
                    // resumetoPage is a page number from 1, and setPage takes its index in
                    // either direction
                    if (bookInfo.isRightToLeft()) {
                        viewPager.setPage(resumetoPage - 1);
                    } else {
                        viewPager.setPage(resumetoPage - 1);
                    }

                } else {
                    // With no saved page, right-to-left books are set to index 0 explicitly;
                    // left-to-right books keep the pager's own starting page.
                    if (bookInfo.isRightToLeft()) {
                        viewPager.setPage(0);
                    }
                }

                thumbnailsPager.setPage(0);

            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                preloaderContainer.setVisibility(View.GONE);
                closeFeaturePanel();
                closeThumbnailsPanel();
                // resumetoPage 5 in landscape left to right gives indexes [4, 5]; in portrait or
                // right to left it gives [4].
                if (resumetoPage > -1) {
                    ArrayList<Integer> pageList = new ArrayList<Integer>();
                    // resumetoPage is a page number: its index, and in a spread the page beside it
                    pageList.add(resumetoPage - 1);
                    if (!bookInfo.isRightToLeft() && numberOfPagesToDisplay(viewPager) == 2) {
                        pageList.add(resumetoPage);
                    }
                    startAutoRuns(pageList);
                } else {
                    ArrayList<Integer> pageList = new ArrayList<Integer>();
                    pageList.add(0);
                    startAutoRuns(pageList);
                }
            }

            @Override
            public void onAnimationCancel(Animator arg0) {

            }
        });
        mover.start();
    }

    @Override
    public void BookinfoDidFinishReadingXml(BookInfo bookInfo) {
        preloaderText.setText("Downloading Assets...");
    }

    @Override
    public void BookinfoFailedToReadXml(BookInfo bookInfo) {
        // A book whose XML cannot be read cannot be shown, so the dialog's only button finishes
        // the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Apologies, the flipbook could not be opened due to an error reading the Bookinfo file").setTitle("Ooops");
        builder.setPositiveButton("Go Back", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void magazineIsNotValidForBookinfo(BookInfo bookInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Apologies, the flipbook is not associated with a valid template").setTitle("Ooops");
        builder.setPositiveButton("Go Back", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void BookinfoFinishedDownloadingPage(int pageNumber, BookInfo bookinfo) {
        // Redraws only when the pager holds a view for that page. A page downloaded while off
        // screen gets its image when viewForPageAtIndex next builds it.
        View v = viewPager.getPage(pageNumber);
        if (v != null) {

            viewPager.redrawPageAtNumber(pageNumber);
        }
        return;

    }

    public void promptLogin() {

        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Get the layout inflater
        LayoutInflater inflater = this.getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(inflater.inflate(R.layout.login_dialog, null))
                // Add action buttons
                .setPositiveButton("Login", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setNegativeButton("Forgot Password", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
    }


    // Implementation of FlipbookPagerDelegate

    @Override
    public float maxZoomLevelForPagerView(FlipbookPager pager) {

        // Thumbnails cannot zoom; the main pager allows up to 3x.
        return pager == thumbnailsPager ? 1.0f : 3.0f;
    }

    public void reloadData() {
        viewPager.reloadData();
        thumbnailsPager.reloadData();
    }

    @Override
    public void pagerDidZoomToLevelWithView(float zoomLevel, View pageView,
                                            int pageNumber, FlipbookPager pager) {
        // Only the main pager reacts. On a LOGIN_ZOOM book, any zoom report for an unauthenticated
        // user triggers the login lock before the image swap below.
        if (pager == viewPager) {


            if (!bookInfo.isUserAuthenticated() && bookInfo.isUserLoginEnabled() && bookInfo.getUserLoginType() == BookInfo.UserLoginType.LOGIN_ZOOM) {
                lockForLogin();
            }

            if (zoomLevel <= 1f) {

                resetZoom.setVisibility(View.INVISIBLE);
            } else {
                resetZoom.setVisibility(View.VISIBLE);
            }

            // Above 1.3 the large image loads and below 1.3 the small one. At exactly 1.3 neither
            // branch runs, so 2.0 loads large, 1.0 loads small and 1.3 keeps the current image.
            if (zoomLevel > 1.3) {
                FlipbookPagerImageView imageView = (FlipbookPagerImageView) pageView.findViewById(R.id.pageImageView);
                String largeImagepath = bookInfo.getPage(pageNumber).getLargeImagePath();
                imageView.setLargeImageAsyncWithPath(largeImagepath);
            } else if (zoomLevel < 1.3) {
                FlipbookPagerImageView imageView = (FlipbookPagerImageView) pageView.findViewById(R.id.pageImageView);
                String smallImagepath = bookInfo.getPage(pageNumber).getSmallImagePath();
                if (smallImagepath != null) {
                    singlePage(smallImagepath, imageView, null);
                }

            }
        }


    }

    public BookInfo getBookInfo() {
        return bookInfo;
    }

    @Override
    public FlipbookReadDirection readDirectionForFlipbookPager(FlipbookPager pager) {
        FlipbookReadDirection returnVal;
        // Before the book is loaded the pagers read left to right.
        if (bookInfo != null) {
            if (bookInfo.isRightToLeft()) {
                returnVal = FlipbookReadDirection.READ_RIGHT_LEFT;
            } else {
                returnVal = FlipbookReadDirection.READ_LEFT_RIGHT;
            }
        } else {
            returnVal = FlipbookReadDirection.READ_LEFT_RIGHT;
        }
        return returnVal;
    }


    @Override
    public View viewForPageAtIndex(final int pageIndex, Object viewHolder, final FlipbookPager pager, boolean pageOnRight) {
        // For the main pager this fills a reused page cell: it places the image and interactive
        // grid by rectForImage, loads the small image through the cache and lays out the
        // interactive items. A cell without a pageSpinner comes back unchanged. For the thumbnail
        // pager it loads the thumb and sets a tap handler that moves the main pager.
        View v = (View) viewHolder;

        if (pager == viewPager) {

            String path = bookInfo.getPage(pageIndex).getSmallImagePath();

            ProgressBar spinner = (ProgressBar) v.findViewById(R.id.pageSpinner);

            if (spinner != null) {

                spinner.setVisibility(View.VISIBLE);

                FlipbookPagerImageView imgDisplay = (FlipbookPagerImageView) v.findViewById(R.id.pageImageView);
                PageInteractiveGrid interGrid = (PageInteractiveGrid) v.findViewById(R.id.interactive_grid);


                PageFrame frame = rectForImage(pageOnRight);

                // In a left-to-right two-page spread, index 0 moves one page width right so it
                // sits alone on the right half; a frame at x 0 with width 600 moves to x 600.
                if (pageIndex == 0 && readDirectionForFlipbookPager(viewPager) == FlipbookReadDirection.READ_LEFT_RIGHT && numberOfPagesToDisplay(viewPager) == 2) {
                    frame.x += frame.width;
                }

                imgDisplay.setTag("pageImage");

                // A right-hand page is placed at x 0 against the spine. A left page takes the
                // frame offset, which, without centering, pushes it to the right edge of its half.
                imgDisplay.setX(pageOnRight ? 0f : frame.x);

                imgDisplay.setY(frame.y);
                imgDisplay.getLayoutParams().height = (int) (frame.height);
                imgDisplay.getLayoutParams().width = (int) (frame.width);
                singlePage(path, imgDisplay, spinner);
                Log.e("PATH", path);
                interGrid.setX(pageOnRight ? 0f : frame.x);
                interGrid.setY(frame.y);
                interGrid.getLayoutParams().height = (int) (frame.height);
                interGrid.getLayoutParams().width = (int) (frame.width);
                interGrid.setActivity(this);
                setGrid(interGrid, pageIndex, frame);


            }


        } else {
            String path = bookInfo.getPage(pageIndex).getThumbImagePath();
            ImageView imgDisplay = (ImageView) v.findViewById(R.id.thumbnailImageView);


            singleThumb(path, imgDisplay);

            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // In landscape an even, non-zero index opens the index before it: index 4
                    // opens 3, while 3 and 0 open as is. In portrait every index opens as is.
                    if (pageIndex % 2 == 0
                            && pageIndex != 0
                            && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        viewPager.setPage(pageIndex - 1);
                    } else {
                        viewPager.setPage(pageIndex);
                    }
                    closeThumbnailsPanel();
                }
            });
        }
        return v;
    }


    /**
     * Called after a successful server reply. It hides the keyboard and panel and marks the user
     * authenticated only if the panel was open. It then marks the login unlocked for this bookinfo
     * URL and clears the timer lock and the saved-login check flag. A silent check of a saved
     * login leaves the authenticated flag as it was.
     */
    public void unlockPublication() {

        if (loginPanel != null && loginPanelOpen == true) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(loginPanel.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            loginPanel.setVisibility(View.GONE);

            bookInfo.setUserAuthenticated(true);
        }

        bookInfo.setLoginUnlocked(bookInfo.getBookinfoUrl());
        if (bookInfo.timerLocked) {
            bookInfo.timerLocked = false;
        }
        bookInfo.verifyingSavedLogin = false;
    }

    /**
     * With a login saved for this book and no check under way, it resends the saved name and
     * password silently and marks a check as running. With no saved login and the panel closed, it
     * shows the panel, locks the publication and wires the panel's buttons. While a saved login is
     * being checked, it does nothing.
     */
    public void lockForLogin() {

        if (bookInfo.isLoginSaved(bookInfo.getBookinfoUrl()) && bookInfo.verifyingSavedLogin == false) {

            verifyLogin(bookInfo.currentLoginName, bookInfo.currentLoginPass);
            bookInfo.verifyingSavedLogin = true;

        } else if (loginPanel != null && loginPanelOpen == false && !bookInfo.isLoginSaved(bookInfo.getBookinfoUrl())) {
            loginPanel.setVisibility(View.VISIBLE);
            loginTitle.setText("LOGIN");
            forgotPassword.setVisibility(View.GONE);
            bookInfo.setPublicationLock(true);
            loginPanelOpen = true;
            // Network state is read once when the panel opens. Both button handlers test this
            // value rather than the live state.
            final Boolean network = networkAvailable();
            exitLoginPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The exit button finishes the activity, since the publication stays locked.
                    FullScreenViewActivity.this.finish();
                }
            });


            btnSubmitLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (network == false) {
                        Toast.makeText(getBaseContext(), R.string.no_internet_for_app, Toast.LENGTH_LONG).show();
                        return;
                    }
                    String name = nameEntry.getText().toString();
                    String pass = passEntry.getText().toString();
                    loginSpinner.setVisibility(View.VISIBLE);

                    // Copied to the static fields before the request, so they hold the last
                    // attempt whatever the reply.
                    tempUserName = name;
                    tempUserPass = pass;
                    verifyLogin(name, pass);
                }
            });

            if (bookInfo.isUseLoginForgotEnabled() == true) {
                forgotPassword.setVisibility(View.VISIBLE);
                forgotPassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (network == false) {
                            Toast.makeText(getBaseContext(), R.string.no_internet_for_app, Toast.LENGTH_LONG).show();
                            return;
                        }

                        String clickLink = null;

                        if (bookInfo.getUserLoginForgotLink() != null) {
                            clickLink = bookInfo.getUserLoginForgotLink();
                        }

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickLink));
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(browserIntent);
                    }
                });
            }

        }
    }

    // Response for show false login.

    public void showInvalidLogin(String type) {
        // Hides the keyboard, then shows a toast for "ic", "ad" or "se"; any other code shows
        // none. If the failure came from silently checking a saved login on a locked book, that
        // login is removed and lockForLogin runs again, now showing the panel because nothing is
        // saved. Otherwise the spinner stops and both fields are cleared for another try.
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(loginPanel.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        if (type.contentEquals("ic")) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    "Invalid Login Details", Toast.LENGTH_LONG);
            toast.show();
        } else if (type.contentEquals("ad")) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    "Account diasbled for this user", Toast.LENGTH_LONG);
            toast.show();
        } else if (type.contentEquals("se")) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    "Server error - please try again later", Toast.LENGTH_LONG);
            toast.show();
        }


        Boolean pubLocked = bookInfo.publicationLocked();

        if (pubLocked && bookInfo.verifyingSavedLogin) {
            bookInfo.removeSavedLogin(bookInfo.getBookinfoUrl());
            lockForLogin();

            bookInfo.verifyingSavedLogin = false;
        } else {
            loginSpinner.setVisibility(View.GONE);
            nameEntry.setText("");
            passEntry.setText("");
        }
    }

    /**
     * Records the name, AES-encrypts the password with a key from the MD5 of the company ID, and
     * builds a GET URL. The URL carries the book's files URL and an "encrypted password:encoded
     * name" parameter. HttpGetter then sends it, and its onPostExecute handles the result on the
     * UI thread. If encryption throws, cryptoPass stays empty and the request is still sent.
     */
    public void verifyLogin(String nameIn, String passIn) {

        currentUser = nameIn;
        String cryptoPass = "";


        String companyId = bookInfo.getCompanyId();

        String cyptoCompId = FlipbookUtils.md5(companyId);

        try {
            cryptoPass = FlipbookUtils.encryptAES(cyptoCompId, passIn);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String endPoint = "https://login.example/rest/userLogin/login?url=";


        String bkURL = bookInfo.getFlipbookFilesUrl();

        FlipbookUtils.ordinalIndexOf(bkURL, "/", 6);
        String flipURL = bkURL;

        // The user name is encoded, so any character it holds keeps the URI valid
        String params = "&" + "publicationId=" + cryptoPass + ":" + Uri.encode(nameIn);
        String combinedRq = endPoint + flipURL + params;

        URI url = null;

        try {
            // Spaces become %20. Any other character the URI parser rejects is printed as a
            // URISyntaxException, and url stays null.
            url = new URI(combinedRq.replace(" ", "%20"));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        HttpGetter get = new HttpGetter();
        get.execute(url);
    }

    //HttpAsync task to connect to login server and authenticate
    private class HttpGetter extends AsyncTask<URI, Boolean, Void> {
        /**
         * Result code set by doInBackground and read by onPostExecute: "success", "ic", "ad" or
         * "se". It stays empty when a non-200 status other than 403 or 504 arrives, or when an IO
         * or protocol exception occurs.
         */
        String srvMsg = "";

        @Override
        protected Void doInBackground(URI... params) {
            StringBuilder builder = new StringBuilder();
            HttpClient client = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(params[0]);

            try {
                httpGet.setHeader("Accept", "application/json");
                HttpResponse response = client.execute(httpGet);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();

                if (statusCode == 200) {

                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    // The body is joined line by line with no separators and compared as exact
                    // text. Any difference in field order, spacing or wording falls through to
                    // "se". The success text embeds currentUser, so it matches only for the name
                    // just sent.
                    String success = "{" +
                            "\"userLoginDTO\":" +
                            "{" +
                            "\"statusMessage\":" + "\"User Successfully Logged In\"," +
                            "\"userName\":" + "\"" + currentUser + "" + "\"," +
                            "\"status\":\"success\"" +
                            "}" +
                            "}";

                    String invalidCredentials =
                            "{" +
                                    "\"userLoginDTO\":" +
                                    "{" +
                                    "\"errorMessage\":" + "\"Invalid Credentials Supplied\"," +
                                    "\"errorCode\":" + "\"3\"," +
                                    "\"status\":\"failure\"" +
                                    "}" +
                                    "}";

                    String accountDisabled =
                            "{" +
                                    "\"userLoginDTO\":" +
                                    "{" +
                                    "\"errorMessage\":" + "\"Account Has Been Disabled For This User\"," +
                                    "\"errorCode\":" + "\"4\"," +
                                    "\"status\":\"failure\"" +
                                    "}" +
                                    "}";


                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    String ret = builder.toString();

                    if (ret.contentEquals(success)) {
                        srvMsg = "success";
                    } else if (ret.contentEquals(invalidCredentials)) {
                        srvMsg = "ic";
                    } else if (ret.contentEquals(accountDisabled)) {
                        srvMsg = "ad";
                    } else {
                        srvMsg = "se";
                    }

                    Log.v("Getter", "Your data: " + builder.toString());

                } else if (statusCode == 403) {
                    // 403 and 504 count as server errors.
                    srvMsg = "se";
                    Log.e("Server Response", "403");
                } else if (statusCode == 504) {
                    srvMsg = "se";
                    Log.e("Server Response", "504");
                } else {
                    // Other statuses leave srvMsg empty; onPostExecute's last branch decides what
                    // that means.
                    Log.e("Getter", "Failed to download file");

                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {

                // Only the host is logged; the query carries the login credentials
                Log.e("bad url", String.valueOf(params[0].getHost()));
                srvMsg = "se";
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // Runs on the UI thread, so the login views can be changed directly from here.
                if (srvMsg.contentEquals("success")) {
                    unlockPublication();
                } else if (srvMsg.contentEquals("ic")) {
                    showInvalidLogin("ic");
                } else if (srvMsg.contentEquals("ad")) {
                    showInvalidLogin("ad");
                } else if (srvMsg.contentEquals("se") || !bookInfo.verifyingSavedLogin) {
                    // No answer (a network error or another status) is a server error for the
                    // reader waiting on the spinner; a saved login checked silently is left as it is
                    showInvalidLogin("se");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void flipbookPagerDidDisplayPageWithIndex(int pageIndex, FlipbookPager pager) {

    }

    public void closeLogin() {
        // Clearing the flag lets lockForLogin show the panel again later.
        loginPanel.setVisibility(View.GONE);
        loginPanelOpen = false;
    }

    public interface IntentConstants {
        /**
         * Bundle keys that showPopUpPanel uses for the arguments of the "Interactive" pop-up
         * fragment.
         */
        String KEY_TITLE = "Title";
        String KEY_TARGET = "Target";
        String KEY_IMAGE_PATHS = "ImagePaths";
        String KEY_LOCAL_PATHS = "LocalPaths";
        String KEY_IMAGE_TITLES = "ImageTitles";
        String KEY_IMAGE_DESCRIPTIONS = "ImageDescriptions";
        String KEY_IMAGE_THUMBS = "ImageThumbs";
        String KEY_LOCAL_THUMBS = "LocalThumbs";
        String KEY_IMAGE_LINKS = "ImageLinks";
        String KEY_TEXT_CONTENT = "TextContent";
        String KEY_AUTO_START = "AutoStart";
        String KEY_LOCAL_TARGET = "LocalTarget";
    }

    public void checkAutoStart(int page) {
        // Looks up the auto-start item for a page index. "aos" opens the audio panel, "vos" a
        // video pop-up and "adv" the advert panel. Each runs only when the publication is not
        // locked and its open flag is false; "adv" checks popUpPanelOpen, not the advert panel.
        if (bookInfo.getAutoForPage(page) != null) {
            AutoStartPageItem asm = bookInfo.getAutoForPage(page);
            String indx = String.valueOf(page);
            Log.d("INDX", indx);

            String type = asm.getAutoType();
            String target = asm.getAutoTarget();
            String txt = asm.getAutoTextContent();
            String tgLink = asm.getAutoTgLink();


            if (type.contentEquals("aos") && audioPopUpOpen == false && this.getBookInfo().publicationLocked() != true) {

                openAudioPanel(target, txt, true);
            }

            if (type.contentEquals("vos") && popUpPanelOpen == false && this.getBookInfo().publicationLocked() != true) {

                showPopUpPanel("pvl", target, txt, true, null);

            }

            if (type.contentEquals("adv") && popUpPanelOpen == false && this.getBookInfo().publicationLocked() != true) {
                openAdPanel(target, txt, tgLink);

            }
        }

    }

    @Override
    public int numberOfPagesForFlipbookPager(FlipbookPager pager) {
        // A book not yet loaded gives 0 pages, so the pagers show nothing.
        return bookInfo != null ? bookInfo.getNumPages() : 0;

    }


    @Override
    public void startAutoRuns(ArrayList<Integer> indexes) {
        for (int index : indexes) {
            checkAutoStart(index);
            View v = viewPager.getPage(index);
            if (v == null) {
                continue;
            }

            PageInteractiveGrid g = (PageInteractiveGrid) v.findViewById(R.id.interactive_grid);
            if (g == null) {
                continue;
            }

            g.runAutoRuns();
        }
    }

    @Override
    public void stopPlayingVids(ArrayList<Integer> indexes) {
        // PageInteractiveGrid.stopPlayingVids is static and takes no index. Each index whose view
        // has a grid just repeats the same call.
        for (int index : indexes) {
            View v = viewPager.getPage(index);
            if (v != null) {
                PageInteractiveGrid g = (PageInteractiveGrid) v.findViewById(R.id.interactive_grid);
                if (g != null) {
                    PageInteractiveGrid.stopPlayingVids();
                }
            }
        }
    }

    @Override
    public void closeOpenPanels() {

        Log.e(TAG, "Panel is open: " + audioPopUpOpen + ". background audio not playing: " + !this.getBookInfo().isBackgroundAudioPlaying());
        if (audioPopUpOpen && !this.getBookInfo().isBackgroundAudioPlaying()) {
            closeAudioPanel();
        }
        if (popUpPanelOpen) {
            closePopUpPanel();
        }
    }

    @Override
    public void flipbookPagerWillFinishDisplayingPageWithIndex(int pageIndex, View view, FlipbookPager pager) {

        if (pager == viewPager && view.getParent() == null) {

            FlipbookPagerImageView imgDisplay = (FlipbookPagerImageView) view.findViewById(R.id.pageImageView);
            imgDisplay.setImageDrawable(null);
            Bitmap b = imgDisplay.getBitmap();
            imgDisplay.clearImage();

            // Removes the "Embedded" fragment whichever page it belongs to.
            clearEmbedded();
            if (b != null) {
                try {
                    String path = bookInfo.getPage(pageIndex).getSmallImagePath();

                    imageCache.remove(path);

                    b.recycle();
                    b = null;
                } catch (Exception e) {
                    Log.e(TAG, "Failed to recycle bitmap; " + e.getMessage());
                }
            }
            System.gc();
        } else {
            System.gc();
        }
    }

    @Override
    public int resourceIdForPagesInFlipbookPager(FlipbookPager pager) {
        return pager == viewPager ? R.layout.page_cell : R.layout.thumbnailpager_cell;
    }

    @Override
    public int numberOfPagesToDisplay(FlipbookPager pager) {
        int amount = 2;

        if (pager == viewPager) {
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                amount = 1;
            }
        } else {
            float height = pager.getAccurateHeight();
            float width = pager.getAccurateWidth();


            float ratio = height / bookInfo.getOrgPageHeight();

            float newWidth = bookInfo.getOrgPageWidth() * ratio; // Maintain aspect ratio


            // Stored for heightForThumbnails. These are set only when this method is called for
            // the thumbnail pager.
            thumbHeight = height;
            thumbWidth = newWidth;
            Log.i(TAG, "Pager Cell % width calc: " + width + "/" + newWidth);
            amount = Math.round(width / newWidth);
            Log.i(TAG, "Pager Cell % width result: " + amount);
        }
        return amount;
    }


    @Override
    public void pagerDetectedVerticalUpSwipe(FlipbookPager pager) {

        if (!isThumbnailsPanelOpen) {
            openThumbnailsPanel();
        } else {
            if (isFeaturePanelOpen) {
                closeFeaturePanel();
            }
        }
    }

    @Override
    public void pagerDetectedVerticalDownSwipe(FlipbookPager pager) {

        if (isThumbnailsPanelOpen) {
            closeThumbnailsPanel();
        } else {
            if (!isFeaturePanelOpen) {
                openFeaturePanel();
            }
        }
    }

    @Override
    public boolean flipbookPagerSupportsGestures(FlipbookPager pager) {
        // Only the main pager takes gestures; thumbnails do not.
        return pager == viewPager && pager != thumbnailsPager;
    }

    @Override
    public void featureButtonPressedWithIntType(BookInfo.Feature type) {
        // The feature panel closes first. Every feature except sharing opens a pop-up chosen by a
        // type string.
        closeFeaturePanel();
        switch (type) {
            case BOOKMARKS:
                showFeaturePopUpPanel("bookmarks");
                break;
            case CONTENTS:
                showFeaturePopUpPanel("contents");

                break;
            case THUMBNAILS:
                showFeaturePopUpPanel("thumbs");

                break;
            case SHARING:

                sharingIsCaring();
                break;
            case SEARCH:
                showFeaturePopUpPanel("search");

                break;
        }
    }

    private void sharingIsCaring() {

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(android.content.Intent.EXTRA_SUBJECT, bookInfo.getPublicationName());

        String pageNo = String.valueOf(getCurrentPage());

        share.putExtra(Intent.EXTRA_TEXT, bookInfo.getFlipbookFilesUrl() + pageNo + ".html");

        startActivity(Intent.createChooser(share, "Share this Publication"));
    }

    private void openFeaturePanel() {
        // Slides the holder back to translationY 0, swaps the button image and tints it with
        // arrowColor.
        ObjectAnimator mover = ObjectAnimator.ofFloat(featurePanelHolder, "translationY", new float[]{0});


        mover.setDuration(300);
        mover.start();

        ImageView image = (ImageView) featurePanelHolder.findViewById(R.id.featureButtonImage);
        image.setImageResource(R.drawable.au_light);
        int iColor = arrowColor;
        // Channels become offsets of a matrix whose colour multipliers are all zero. Every pixel
        // turns into one solid colour, while the fourth row keeps the source alpha. For 0x808080,
        // red is 0x800000/0xFFFF = 128, green 0x8000/0xFF = 128, and blue 128.
        int red = (iColor & 0xFF0000) / 0xFFFF;
        int green = (iColor & 0xFF00) / 0xFF;
        int blue = iColor & 0xFF;


        float[] matrix = {
                0, 0, 0, 0, red
                , 0, 0, 0, 0, green
                , 0, 0, 0, 0, blue
                , 0, 0, 0, 1, 0};

        ColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
        image.setColorFilter(colorFilter);

        isFeaturePanelOpen = true;
    }


    private void closeFeaturePanel() {
        // Moves the holder up by the feature panel's height, so it sits above its rest position.
        // The same arrowColor matrix tints the other button image.
        ObjectAnimator mover = ObjectAnimator.ofFloat(featurePanelHolder, "translationY", new float[]{-featurePanel.getAccurateHeight()});


        mover.setDuration(300);
        mover.start();
        ImageView image = (ImageView) featurePanelHolder.findViewById(R.id.featureButtonImage);
        image.setImageResource(R.drawable.ad_light);
        int iColor = arrowColor;
        int red = (iColor & 0xFF0000) / 0xFFFF;
        int green = (iColor & 0xFF00) / 0xFF;
        int blue = iColor & 0xFF;


        float[] matrix = {
                0, 0, 0, 0, red
                , 0, 0, 0, 0, green
                , 0, 0, 0, 0, blue
                , 0, 0, 0, 1, 0};

        ColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
        image.setColorFilter(colorFilter);
        isFeaturePanelOpen = false;
    }

    private void openThumbnailsPanel() {
        // Reloads thumbnails before sliding in so they reflect the current book. The button's
        // background is set to ftCol on every open and close.
        thumbnailsPager.reloadData();

        ObjectAnimator mover = ObjectAnimator.ofFloat(thumbnailsHolder, "translationY", new float[]{0});

        mover.setDuration(300);
        mover.start();


        ImageView image = (ImageView) thumbnailsButton.findViewById(R.id.thumbnailsButtonImage);
        image.setImageResource(R.drawable.ad_light);
        thumbnailsButton.setBackgroundColor(ftCol);

        int iColor = arrowColor;
        int red = (iColor & 0xFF0000) / 0xFFFF;
        int green = (iColor & 0xFF00) / 0xFF;
        int blue = iColor & 0xFF;


        float[] matrix = {
                0, 0, 0, 0, red
                , 0, 0, 0, 0, green
                , 0, 0, 0, 0, blue
                , 0, 0, 0, 1, 0};

        ColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
        image.setColorFilter(colorFilter);

        isThumbnailsPanelOpen = true;
    }

    private void closeThumbnailsPanel() {
        // Moves down by the thumbnail pager's height, so the panel leaves view below its rest
        // position.
        ObjectAnimator mover = ObjectAnimator.ofFloat(thumbnailsHolder, "translationY", new float[]{thumbnailsPager.getAccurateHeight()});

        mover.setDuration(300);
        mover.start();


        ImageView image = (ImageView) thumbnailsButton.findViewById(R.id.thumbnailsButtonImage);
        image.setImageResource(R.drawable.au_light);
        thumbnailsButton.setBackgroundColor(ftCol);

        int iColor = arrowColor;
        int red = (iColor & 0xFF0000) / 0xFFFF;
        int green = (iColor & 0xFF00) / 0xFF;
        int blue = iColor & 0xFF;


        float[] matrix = {
                0, 0, 0, 0, red
                , 0, 0, 0, 0, green
                , 0, 0, 0, 0, blue
                , 0, 0, 0, 1, 0};

        ColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
        image.setColorFilter(colorFilter);

        isThumbnailsPanelOpen = false;
    }


    /**
     * ThumbnailPanelDelegate methods
     */

    @Override
    public String imagePathForPageThumbnailAtIndex(int index, ThumbnailPanelFragment thumbnailPanel) {
        // The thumbnail and bookmark panels both read the same thumb image path for an index.
        Page page = this.bookInfo.getPage(index);
        return page.getThumbImagePath();
    }

    @Override
    public void thumbnailPanelSelectedPageAtIndex(int index, ThumbnailPanelFragment thumbnailPanel) {
        this.viewPager.setPage(index);
    }

    @Override
    public int numberOfPagesInPublication(ThumbnailPanelFragment thumbnailPanel) {
        return this.bookInfo.getNumPages();
    }

    /**
     * Returns -1 until numberOfPagesToDisplay has measured the thumbnail pager.
     */
    @Override
    public float heightForThumbnails(ThumbnailPanelFragment thumnailPanel) {
        return thumbHeight;
    }

    public ContentsMenu getContentsMenu() {
        return this.bookInfo.getContentsMenu();
    }

    public SearchProvider getSearchProvider() {
        return this.bookInfo.getSearchProvider();
    }

    /**
     * BookmarkPanelDelegate methods
     */

    @Override
    public String imagePathForPageThumbnailAtIndex(int index, BookmarksPanelFragment thumbnailPanel) {
        Page page = this.bookInfo.getPage(index);
        return page.getThumbImagePath();
    }

    @Override
    public void bookmarkPanelSelectedPageAtIndex(int index, BookmarksPanelFragment thumbnailPanel) {
        this.viewPager.setPage(index);
    }

    @Override
    public float heightForThumbnails(BookmarksPanelFragment thumnailPanel) {
        return this.thumbHeight;
    }

    @Override
    public int indexOfCurrentPage(BookmarksPanelFragment bookmarkPanel) {
        // numberOfCurrentPage is one-based, so 1 is taken off to give an index.
        return this.viewPager.numberOfCurrentPage() - 1;
    }

    @Override
    public String filesUrlOfCurrentFlipbook(BookmarksPanelFragment bookmarkPanel) {
        return this.bookInfo.getFlipbookFilesUrl();
    }

    /**
     * Fits the original page size into one slot of the main pager, keeping its proportions. Tall
     * pages scale by height, with width clamped to the slot and height recomputed. Wide pages
     * scale by width, with height clamped. Spare height is split evenly above and below. Spare
     * width goes left of the page unless shouldCenterPages halves it. ratio stays 0 unless a clamp
     * happened.
     */
    private PageFrame rectForImage(boolean pageOnRight) {
        float pageWidth = viewPager.pixelWidthOfPage();
        float pageHeight = (float) viewPager.getAccurateHeight();
        float orgPageWidth = bookInfo.getOrgPageWidth();
        float orgPageHeight = bookInfo.getOrgPageHeight();

        float ratio = 0;
        float newX = 0;
        float newY = 0;
        float newPageWidth;
        float newPageHeight;

        float pageScale;

        newPageWidth = pageWidth;
        newPageHeight = pageHeight;

        PageFrame frame;
        boolean shouldCenter = viewPager.shouldCenterPages();

        if (orgPageHeight > orgPageWidth) {

            // For a 500x800 slot and a 600x900 page, scale 0.889 gives width 533 > 500. Width
            // becomes 500, ratio 1.5, height 750 + 1 = 751, then x 0 and y 24.5.
            pageScale = pageHeight / orgPageHeight;

            newPageWidth = orgPageWidth * pageScale;

            if (newPageWidth > pageWidth) {
                newPageWidth = pageWidth;
                ratio = orgPageHeight / orgPageWidth;
                newPageHeight = newPageWidth * ratio;
            }
            newPageHeight = newPageHeight + 1f;

            newX = (pageWidth - newPageWidth);
            newY = ((pageHeight - newPageHeight) / 2);

            newX = shouldCenter ? newX / 2 : newX;

            if (newX < 0)
                newX = 0;
            if (newY < 0)
                newY = 0;

            Log.e("PAGE FRAME P: ", "HEIGHT: " + newPageHeight + " WIDTH: " + newPageWidth + " SCALE: " + pageScale);
            frame = new PageFrame(pageOnRight ? 0f : newX, newY, newPageWidth, newPageHeight, pageScale, ratio);

        } else {

            // For a 500x400 slot and a 1000x600 page, scale 0.5 gives height 300, which fits. x is
            // 0, y is 50, and the frame width is the full 500.
            pageScale = pageWidth / orgPageWidth;

            newPageHeight = orgPageHeight * pageScale;

            if (newPageHeight > pageHeight) {
                newPageHeight = pageHeight;
                ratio = orgPageWidth / orgPageHeight;
                newPageWidth = newPageHeight * ratio;
            }

            newX = (pageWidth - newPageWidth);
            newY = ((pageHeight - newPageHeight) / 2);

            newX = shouldCenter ? newX / 2 : newX;

            if (newX < 0)
                newX = 0;
            if (newY < 0)
                newY = 0;

            Log.e("PAGE FRAME L: ", "HEIGHT: " + newPageHeight + " WIDTH: " + newPageWidth + " SCALE: " + pageScale);
            // This branch stores the slot width as the frame width, while x still comes from
            // newPageWidth.
            frame = new PageFrame(pageOnRight ? 0f : newX, newY, pageWidth, newPageHeight, pageScale, ratio);
        }


        return frame;
    }


    private void setGrid(PageInteractiveGrid interGrid, int page, PageFrame frame) {
        // Lays out items only for a ready book and an index inside the page list. Any exception
        // from the layout is swallowed, leaving the grid as it was.
        if (bookInfo != null && bookInfo.readyToView() && page < bookInfo.getPages().size() && page > -1) {

            try {
                interGrid.layoutInteractiveItems(bookInfo.getPages().get(page).getInteractiveItems(), this.bookInfo.getOrgPageWidth(), this.bookInfo.getOrgPageHeight(), page);
            } catch (Exception e) {

            }
        }
        return;
    }

    /**
     * Shows the container and blocker, sizes the panel, and adds a FeaturePopUpPanel tagged
     * "feature" with the "type" argument. closePopUpPanel removes it by that tag.
     */
    public void showFeaturePopUpPanel(String type) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);

        if (popupContainer != null) {
            popupContainer.setVisibility(View.VISIBLE);

            if (popupBlocker != null) {
                popupBlocker.setVisibility(View.VISIBLE);
            }
        }

        if (popUpPanel != null) {


            popUpPanel.getLayoutParams().width = panelWidth;
            popUpPanel.getLayoutParams().height = panelHeight;
            popUpPanel.setVisibility(View.VISIBLE);
            addPopUpPanelWithFeatureBundle(bundle);
            popUpPanelOpen = true;
        }


    }

    public void
    showPopUpPanel(String type, String target, String textContentIn, Boolean auto, ArrayList<ArrayList> galleryContentIn) {

        Bundle bundle = new Bundle();
        Boolean in;
        String trg;
        String textContent;
        String tt;
        in = auto;
        trg = target;
        textContent = textContentIn;


        if (type.contentEquals("info")) {
            tt = "Info";
            bundle.putString(IntentConstants.KEY_TITLE, tt);
            bundle.putString(IntentConstants.KEY_TARGET, trg);
            bundle.putString(IntentConstants.KEY_TEXT_CONTENT, textContent);
        } else if (type.contentEquals("ani")) {
            tt = "Animation";
            bundle.putString(IntentConstants.KEY_TITLE, tt);
            bundle.putString(IntentConstants.KEY_TARGET, trg);

        } else if (type.contentEquals("pvl")) {
            tt = "Video";

            bundle.putString(IntentConstants.KEY_TITLE, tt);
            bundle.putString(IntentConstants.KEY_TARGET, trg);
            bundle.putString(IntentConstants.KEY_TEXT_CONTENT, textContent);
            // auto is unboxed for this comparison, so it must not be null for "pvl".
            if (auto == true) {
                bundle.putBoolean(IntentConstants.KEY_AUTO_START, in);
            }
        } else if (type.contentEquals("img")) {
            tt = "Image Gallery";
            bundle.putString(IntentConstants.KEY_TITLE, tt);
            bundle.putString(IntentConstants.KEY_TARGET, tt);
            if (galleryContentIn != null) {
                // Expects at least seven lists in this order: image paths, local paths, titles,
                // descriptions, thumbs, local thumbs and links.
                ArrayList<String> imgPaths = galleryContentIn.get(0);
                ArrayList<String> localPaths = galleryContentIn.get(1);
                ArrayList<String> imgTitles = galleryContentIn.get(2);
                ArrayList<String> imgDescs = galleryContentIn.get(3);
                ArrayList<String> imgThumbs = galleryContentIn.get(4);
                ArrayList<String> localThumbs = galleryContentIn.get(5);
                ArrayList<String> imgLinks = galleryContentIn.get(6);

                bundle.putStringArrayList(IntentConstants.KEY_IMAGE_PATHS, imgPaths);
                bundle.putStringArrayList(IntentConstants.KEY_LOCAL_PATHS, localPaths);
                bundle.putStringArrayList(IntentConstants.KEY_IMAGE_TITLES, imgTitles);
                bundle.putStringArrayList(IntentConstants.KEY_IMAGE_DESCRIPTIONS, imgDescs);
                bundle.putStringArrayList(IntentConstants.KEY_IMAGE_THUMBS, imgThumbs);
                bundle.putStringArrayList(IntentConstants.KEY_LOCAL_THUMBS, localThumbs);
                bundle.putStringArrayList(IntentConstants.KEY_IMAGE_LINKS, imgLinks);
            }
        } else if (type.contentEquals("login")) {
            tt = "Login";
            String tl = "LOGIN";
            bundle.putString(IntentConstants.KEY_TITLE, tt);
            bundle.putString(IntentConstants.KEY_TARGET, tl);
        }

        if (popupContainer != null) {
            popupContainer.setVisibility(View.VISIBLE);
            if (this.bookInfo != null && !bookInfo.isDeviceSmartphone()) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                this.popupContainer.setLayoutParams(params);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) popupContainer.getLayoutParams();
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                popupContainer.setLayoutParams(layoutParams);
            }
            // The theme is read from the static saved instance, so that instance must be set when
            // a pop-up opens.
            if (BookInfo.getSavedInstance().getSkinTheme().equals(BookInfo.SkinTheme.DARK_THEME)) {
                popupContainer.setBackgroundColor(Color.parseColor("#000000"));
            } else {
                popupContainer.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
        }

        if (popUpPanel != null) {


            popUpPanel.getLayoutParams().width = panelWidth;
            popUpPanel.getLayoutParams().height = panelHeight;
            popUpPanel.setVisibility(View.VISIBLE);
            addPopUpPanel(bundle);
            popUpPanelOpen = true;
        }


    }

    private int panelWidthForDevice() {

        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        int retVal;
        display.getSize(size);
        int pWidth = size.x;
        boolean isTablet = this.getResources().getBoolean(R.bool.tablet);

        if (isTablet) {
            retVal = FlipbookUtils.dpToPx(this, 480);
        } else {
            retVal = pWidth;
        }

        return retVal;

    }

    private int panelHeightForDevice() {

        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        int retVal;
        display.getSize(size);
        int pHeight = size.y;
        boolean isTablet = this.getResources().getBoolean(R.bool.tablet);

        if (isTablet) {
            retVal = FlipbookUtils.dpToPx(this, 640);


        } else {
            retVal = pHeight;
        }

        return retVal;

    }

    public void closePopUpPanel() {
        // Does nothing unless a pop-up is marked open. An "Interactive" fragment is removed if
        // present; otherwise the "feature" fragment goes, with "featureInner" when present. The
        // flag is cleared and the blocker hidden either way.
        if (popUpPanelOpen == true) {
            popupContainer.setVisibility(View.GONE);

            if (getSupportFragmentManager().findFragmentByTag("Interactive") != null) {
                FragmentTransaction fragmentTransactionRm = getSupportFragmentManager().beginTransaction();
                fragmentTransactionRm.remove(getSupportFragmentManager().findFragmentByTag("Interactive"));
                fragmentTransactionRm.commit();
            } else if (getSupportFragmentManager().findFragmentByTag("feature") != null) {
                FragmentTransaction fragmentTransactionRm = getSupportFragmentManager().beginTransaction();
                fragmentTransactionRm.remove(getSupportFragmentManager().findFragmentByTag("feature"));
                // The feature inside the pop-up was added to this manager too: it goes with it
                if (getSupportFragmentManager().findFragmentByTag("featureInner") != null) {
                    fragmentTransactionRm.remove(getSupportFragmentManager().findFragmentByTag("featureInner"));
                }
                fragmentTransactionRm.commit();
            }


            popUpPanelOpen = false;

            if (popupBlocker != null) {
                popupBlocker.setVisibility(View.GONE);
            }


        }
    }

    public void closePopUpByTag(String tagIn) {
        // Runs whatever the open flag says. The tag must name an added fragment, because the
        // lookup result goes straight to remove.
        String tag = tagIn;
        popupContainer.setVisibility(View.GONE);


        FragmentTransaction fragmentTransactionRm = getSupportFragmentManager().beginTransaction();
        fragmentTransactionRm.remove(getSupportFragmentManager().findFragmentByTag(tag));
        fragmentTransactionRm.commit();

        popUpPanelOpen = false;

        if (popupBlocker != null) {
            popupBlocker.setVisibility(View.GONE);
        }

    }

    public void clearEmbedded() {
        // Only an "Embedded" fragment that is an AniFrag is removed; another fragment with that
        // tag stays.
        Fragment f = getSupportFragmentManager().findFragmentByTag("Embedded");
        if (f != null) {
            if (f instanceof AniFrag) {
                FragmentTransaction fragmentTransactionRmE = getSupportFragmentManager().beginTransaction();
                fragmentTransactionRmE.remove(f);
                fragmentTransactionRmE.commit();
            }
        }

    }

    /**
     * On tablets the panel is 80% of panelHeightForDevice high and 90% of it wide, centred; 1280
     * px gives 1024 high and 1152 wide. It shows the local image if the file exists, else
     * downloads the target. A tap on the image opens the link in a browser.
     */
    public void openAdPanel(String localTarget, String target, final String link) {
        String lTrg = localTarget;
        String trg = target;
        final String hLink = link;

        if (adPanel != null) {
            if (!bookInfo.isDeviceSmartphone()) {

                int dHeight = panelHeightForDevice();

                adPanel.getLayoutParams().height = (dHeight - (dHeight / 5));
                adPanel.getLayoutParams().width = (dHeight - (dHeight / 10));

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) adPanel.getLayoutParams();
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                adPanel.setLayoutParams(lp);
            }
            adPanel.setVisibility(View.VISIBLE);
            File i = new File(lTrg);


            if (i.exists() == true) {
                Bitmap myBitmap = BitmapFactory.decodeFile(lTrg);


                adImg.setImageBitmap(myBitmap);
                adImg.setScaleType(ImageView.ScaleType.FIT_XY);
            } else {
                String url = trg;

                // A target with "http" anywhere in it counts as absolute. Anything else is
                // resolved against the book's files URL.
                if (!url.contains("http")) {

                    BookInfo bk = BookInfo.getSavedInstance();


                    String fbp = bk.getFlipbookFilesUrl();
                    url = fbp + url;
                }

                new LazyLoadAdImage(url).execute();
            }
            exitAdPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeAdPanel();
                }
            });

            adImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(hLink));
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(browserIntent);
                }
            });

        }
    }

    public void closeAdPanel() {

        // Clearing the image means the next advert starts blank until its own bitmap arrives.
        adImg.setImageBitmap(null);
        adPanel.setVisibility(View.GONE);
    }

    public void openAudioPanel(String target, String localTarget, Boolean auto) {

        String trg;
        String lTarget;
        AudioPlayerView audioPlayer = new AudioPlayerView(this);
        trg = target;
        lTarget = localTarget;


        audioPlayer.configure(lTarget, trg, bookInfo.getSkinTheme() == BookInfo.SkinTheme.DARK_THEME);

        if (popUpPanel != null) {


            audioPanel.setVisibility(View.VISIBLE);

            audioPopUpOpen = true;

            audioPanel.addView(audioPlayer);
            currentAudio = audioPlayer;

            exitAudioPanel.setOnClickListener(closeAudioClickListener);

            audioPlayer.play();


        }


    }

    public void closeAudioPanel() {


        audioPanel.setVisibility(View.GONE);
        // Needs currentAudio from an earlier openAudioPanel. Removing the view lets the next open
        // add a fresh player.
        currentAudio.stop();
        audioPanel.removeView(currentAudio);
        audioPopUpOpen = false;

    }

    public void goToPage(String pageI) {
        // Takes a one-based page string: "5" opens index 4 and "0" is ignored. A non-numeric
        // string makes parseInt throw NumberFormatException.
        int pg = Integer.parseInt(pageI);
        if (pg != 0) {

            viewPager.setPage(pg - 1);
        }
    }

    public void goToPage(int pageI) {

        // Takes an index, not a page number.
        viewPager.setPage(pageI);
    }

    public int getCurrentPage() {
        // One-based, as stored under "lastpage" and shared by sharingIsCaring.
        return viewPager.numberOfCurrentPage();
    }

    public void addPopUpPanel(Bundle bundle) {
        InteractivePopUpFragment ip = new InteractivePopUpFragment();
        // Pop up activity to fragment

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        ip.setArguments(bundle);
        // Tagged "Interactive" so closePopUpPanel finds it first.
        fragmentTransaction.add(R.id.popup_panel, ip, "Interactive");
        fragmentTransaction.commit();


        if (popupBlocker != null) {
            popupBlocker.setVisibility(View.VISIBLE);
        }
    }

    public void addPopUpPanelWithFeatureBundle(Bundle bundle) {
        FeaturePopUpPanel ip = new FeaturePopUpPanel();
        // Pop up activity to fragment

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        ip.setArguments(bundle);
        fragmentTransaction.add(R.id.popup_panel, ip, "feature");
        fragmentTransaction.commit();
    }

    /**
     * Checks the cache, then decodes synchronously on the calling thread and caches the result. A
     * missing file or failed decode leaves the view unchanged.
     */
    public void singleThumb(String path, ImageView imgDisplay) {
        Log.i(TAG, "Single thumb called: " + path);
        if (path != null) {
            File fileIn = new File(path);
            Bitmap pageBitmap = imageCache.get(path);

            if (pageBitmap != null) {

                imgDisplay.setImageBitmap(pageBitmap);
            } else {
                if (fileIn.exists()) {

                    System.gc();
                    BitmapFactory.Options options = new BitmapFactory.Options();

                    pageBitmap = BitmapFactory.decodeFile(path, options);
                    if (pageBitmap != null) {
                        imageCache.put(path, pageBitmap);
                        imgDisplay.setImageBitmap(pageBitmap);

                    }
                }

            }
        }

    }

    public void singlePage(String path, FlipbookPagerImageView imgDisplay, ProgressBar spinner) {
        // When the view's imagePath already equals path, ignoring case, only the spinner is
        // hidden. A cache hit sets the bitmap at once. A miss with an existing file decodes in the
        // background, and a missing file leaves the spinner showing.
        if (imgDisplay != null && imgDisplay.imagePath == null || !imgDisplay.imagePath.equalsIgnoreCase(path)) {

            if (path != null) {
                File fileIn = new File(path);
                Log.d("PATH", "" + path);

                Bitmap pageBitmap = imageCache.get(path);

                if (pageBitmap != null) {

                    imgDisplay.setSmallImageBitmap(pageBitmap, path);
                    if (spinner != null) {
                        spinner.setVisibility(View.GONE);
                    }

                } else {
                    if (fileIn.exists()) {

                        Log.d("FILE IN:", "EXISTS");

                        PageSetterTask pstB = new PageSetterTask(imgDisplay, spinner);
                        // THREAD_POOL_EXECUTOR lets several pages decode at the same time instead
                        // of queuing on AsyncTask's serial default executor.
                        pstB.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
                    }
                }

            }
        } else if (spinner != null) {
            spinner.setVisibility(View.GONE);
        }
    }

    public class PageSetterTask extends AsyncTask<String, String, Bitmap> {
        /**
         * Weak, so a pending decode does not keep a discarded page view in memory.
         */
        private WeakReference<FlipbookPagerImageView> imageView;
        private ProgressBar spinnerIn;
        private String path;

        public PageSetterTask(FlipbookPagerImageView imageView, ProgressBar spinner) {
            this.imageView = new WeakReference<FlipbookPagerImageView>(imageView);
            spinnerIn = spinner;
        }

        // Before decoding, give the page a white background

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the calling thread straight after execution starts, while singlePage still
            // holds the view.
            imageView.get().setBackgroundColor(Color.WHITE);

        }

        // Decoding image in background

        @Override
        protected Bitmap doInBackground(String... params) {

            path = params[0];
            Bitmap pageBitmap = null;


            File fileIn = new File(path);

            if (fileIn.exists()) {

                Log.e("file exists ", "in background ");
            } else {
                Log.e("file no longer exists ", "in background ");
            }

            // Decodes at full size with no sampling, giving null for a missing or undecodable
            // file.
            pageBitmap = BitmapFactory.decodeFile(fileIn.getAbsolutePath());


            if (pageBitmap != null) {
                // LruCache synchronizes its methods, so this put from the worker thread needs no
                // extra locking.
                imageCache.put(path, pageBitmap);
            } else {
                Log.e("BITMAP IS NULL", path);
                pageBitmap = null;
            }
            return pageBitmap;

        }

        // After complete execution setting image in UI thread

        @Override
        protected void onPostExecute(Bitmap pageBitmap) {

            // If the view has been collected, the bitmap stays only in the cache for the next
            // singlePage call.
            if (pageBitmap != null && imageView != null && imageView.get() != null) {
                imageView.get().setSmallImageBitmap(pageBitmap, path);
                if (spinnerIn != null) {
                    spinnerIn.setVisibility(View.GONE);
                }

            } else {
                Log.e("NULL before setting ", path);
                FlipbookPagerImageView view = imageView != null ? imageView.get() : null;
                if (view != null) {
                    view.setBackgroundColor(Color.WHITE);
                }
            }


        }
    }

    /**
     * Downloads the advert image from the URL given to the constructor and sets it on adImg on the
     * UI thread. A null result leaves adImg as it was.
     */
    public class LazyLoadAdImage extends AsyncTask<String, Void, Bitmap> {

        int intValue;
        String strValue;

        @Override
        protected Bitmap doInBackground(String... params) {
            return downloadImage(strValue);
        }

        public LazyLoadAdImage(String strValue) {
            this.strValue = strValue;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                adImg.setImageBitmap(result);
            }

        }

        private Bitmap downloadImage(String url) {
            Bitmap bitmap = null;
            InputStream iStream = null;
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // A sample size of 1 decodes at full resolution.
            bmOptions.inSampleSize = 1;
            try {
                iStream = getHttpConnection(url);
                if (iStream != null) {
                    bitmap = BitmapFactory.decodeStream(iStream, null, bmOptions);
                    iStream.close();
                }

            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return bitmap;
        }

        /**
         * Returns a stream only for HTTP 200. Any other status, or any exception after the
         * connection is opened, gives null, which downloadImage treats as no image. A malformed
         * URL throws before that and is caught by downloadImage.
         */
        private InputStream getHttpConnection(String urlString) throws IOException {
            InputStream stream = null;
            URL url = new URL(urlString);
            URLConnection connection = url.openConnection();

            try {
                HttpURLConnection httpConnection = (HttpURLConnection) connection;
                httpConnection.setRequestMethod("GET");
                httpConnection.connect();

                if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    stream = httpConnection.getInputStream();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return stream;
        }

    }

    /**
     * Pixel placement of a page image inside its pager slot. pageScale maps original page units to
     * pixels, and ratio is set only when rectForImage had to clamp.
     */
    private class PageFrame {
        public float x;
        public float y;
        public float width;
        public float height;
        public float pageScale;
        public float ratio;

        public PageFrame(float x, float y, float width, float height, float pageScale, float ratio) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.pageScale = pageScale;
            this.ratio = ratio;
        }

        @Override
        public String toString() {
            return "PageFrame:(" + this.x + ", " + this.y + ", " + this.width + ", " + this.height + ")";
        }
    }


}
