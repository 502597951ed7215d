/*
 * Holds a flipbook's settings and page list and relays loading and parsing events to host
 * delegates on the main thread. A constructor takes the bookinfo.xml URL and a local content
 * directory, derives the base files URL and creates a FlipbookDownloadTask.
 * startLoadingWithDelegate or startLoadingWithDownloadDelegate then runs that task from the main
 * looper. Each notification method posts a Runnable that looks up its delegate only when it runs,
 * so callers on any thread reach delegates on the main thread. A static issues list, shared by all
 * instances, keeps per-book login records keyed by an id built from md5 of the bookinfo URL passed
 * through encryptAES, and every lookup method rebuilds that id the same way.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evrelio.nativeapp.FullScreenViewActivity;
import com.evrelio.nativeapp.tdiflipbook.Page;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
 BookInfo holds the properties the Flipbook app UI needs to render the content,
 such as number of pages, page dimensions, colours and enabled features.
 */
public class BookInfo {

    /**
     * Shared by every BookInfo instance; entries are matched only by the id that IssueInfo.setId
     * derives from a bookinfo URL, never by issue name.
     */
    public static ArrayList<IssueInfo> issues = new ArrayList<>();
    public enum Feature { SHARING, THUMBNAILS, CONTENTS, PRINT, SEARCH, BOOKMARKS, NOTES }
    public enum SkinTheme { LIGHT_THEME, DARK_THEME}
    public enum UserLoginType { LOGIN_PAGE, LOGIN_ZOOM, LOGIN_TIME, LOGIN_START}
    public enum LoginResult { INVALID_ACCOUNT,ACCOUNT_LOCKED, LOGIN_SUCCESS, NETWORK_FAIL }
    private final String TAG = "Bookinfo";
    /**
     * Filled by isLoginSaved from the matching unlocked entry; stays unchanged when no entry
     * matches.
     */
    public static String currentLoginName = "";
    public static String currentLoginPass = "";
    private String bookinfoUrl, flipbookFilesUrl, localFilePath, publicationName, companyId, backgroundAudioLocal;
    private boolean backgroundAudioOn;
    private String backgroundAudioTarget, userLoginForgotLink;
    private boolean isHttps, isLiveView, cancelTasks, rightToLeft,
            featuresEnabled, isBackgroundAudioPlaying, spineShadingEnabled, contentsMenuEnabled, bannersEnabled, userLoginEnabled,useLoginForgotEnabled, publicationLocked, userAuthenticated, searchEnabled;
    private int preCacheAmount, featurePanelBackgroundColor, featurePanelIconColor, preLoaderColor, backgroundColor,
            numPages, orgPageWidth, orgPageHeight, spineShading, gutterHeight, bannerInterval, bannerHeight, userLoginPageNumber, userLoginTimeoutSeconds, zoomOnPage, timeDelay;
    private ArrayList<Feature> enabledFeatures;
    private ArrayList<String> banners;
    private ContentsMenu contentsMenu;
    private ArrayList<Page> pages;
    private FlipbookDownloadTask downloadTask;
    /**
     * Delegates are held weakly so this object does not keep the host alive; once collected, the
     * getters return null and every posted notification skips the call.
     */
    private WeakReference<BookInfoDelegate> delegate;
    private WeakReference<BookInfoDownloadDelegate> downloadDelegate;
    /**
     * Points at the most recently constructed instance, because initialiseCommon replaces it on
     * each construction; killSavedInstance drops it.
     */
    private static WeakReference<BookInfo> savedInstance;
    private boolean pageShadowsEnabled, readytoview;
    private String preloaderImagePath;
    private SkinTheme skinTheme;
    private UserLoginType userLoginType;
    private SearchProvider searchProvider;
    /**
     * Keyed by the page number as a string, for example page 3 becomes "3"; addAutoItem keeps only
     * the first item for each page.
     */
    private Map<String, AutoStartPageItem> autoItems = new HashMap<>();
    /**
     * Holds the result of the last getAutoForPage call.
     */
    public AutoStartPageItem rtm = null;
    /**
     * Set statically by getFilesDirectoryForFlipbook or setContext, so the last caller's Context
     * wins for all instances.
     */
    public static Context context;
    public boolean verifyingSavedLogin = false;
    public boolean timerLocked = false;

    // live view is enabled by default
    public BookInfo(String bookinfoUrlFromProvider, String localContentDir) {
        // Rejects null or unparsable URLs with a NullPointerException before any field is set.
        if (!urlValid(bookinfoUrlFromProvider))
            throw new NullPointerException("A valid url must be provided");

        bookinfoUrl = bookinfoUrlFromProvider;
        flipbookFilesUrl = bookinfoUrlFromProvider.replace("data/bookinfo.xml", "");
        localFilePath = localContentDir;
        isLiveView = true;

        // Must run after flipbookFilesUrl is assigned, because initialiseCommon reads it to set
        // isHttps.
        initialiseCommon();
    }

    // live view is chosen by the caller
    public BookInfo(String bookinfoUrlFromProvider, String localContentDir, boolean enableLiveView) {
        if (!urlValid(bookinfoUrlFromProvider))
            throw new NullPointerException("A valid url must be provided");

        bookinfoUrl = bookinfoUrlFromProvider;
        // Same derivation of the base URL as the other constructor, so both produce identical
        // paths for the same input.
        flipbookFilesUrl = bookinfoUrlFromProvider.replace("data/bookinfo.xml", "");
        localFilePath = localContentDir;
        isLiveView = enableLiveView;

        initialiseCommon();
    }

    private void initialiseCommon()
    {
        pages = new ArrayList<>();
        downloadTask = new FlipbookDownloadTask(this);
        isHttps = flipbookFilesUrl.contains("https://");
        enabledFeatures = new ArrayList<>();
        // Replaces any previously saved instance, so getSavedInstance returns this object until
        // another BookInfo is built or killSavedInstance runs.
        savedInstance = new WeakReference<>(this);
        readytoview = false;
    }

    public static BookInfo getSavedInstance()
    {
        // Returns null both when nothing was saved and when the saved instance has been garbage
        // collected.
        return savedInstance != null ? savedInstance.get() : null;
    }

    /**
     * After this runs downloadTask is null, so the start methods are meant to be called only
     * before stopTasks.
     */
    public void stopTasks()
    {
        if(downloadTask != null)
        {
            downloadTask.cancel(true);
            downloadTask = null;
        }
        // Clearing the reference makes already-posted notifications find no delegate; the download
        // delegate is left as it is.
        if (delegate != null)
            delegate.clear();
    }

    public void killSavedInstance()
    {
        savedInstance = null;
    }

    public Page getPage(int index)
    {
        // Valid indexes run from 0 to size minus 1; with 10 pages, index 10 or -1 throws.
        if (index > -1 && index < pages.size())
            return pages.get(index);

        throw new NullPointerException("A page does not exist for this index");
    }

    /**
     * A URL counts as valid when it is non-null and URI.create parses it without throwing, so
     * relative references such as "bookinfo.xml" also pass.
     */
    public boolean urlValid(String url)
    {
        if (url != null && url.getClass() == String.class) {

            try {
                URI uri = URI.create(url);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
            Log.e(TAG, "Bookinfo must be a bookinfo object");

        // Reached for null input or when URI.create throws, in which case the stack trace is
        // printed first.
        return false;
    }

    public boolean isLiveView()
    {
        return isLiveView;
    }

    public void updateDownloadProgress(final float prog)
    {
        // Posted to the main looper so the download delegate receives progress on the UI thread
        // whatever thread reports it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (getDownloadDelegate() != null)
                    getDownloadDelegate().bookInfoUpdatingProgress(prog, BookInfo.this);
            }
        });
    }

    public void downloadCompleted()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (getDownloadDelegate() != null)
                    getDownloadDelegate().bookInfoDownloadCompleted(BookInfo.this);
            }
        });
    }

    public void setDelegate(BookInfoDelegate event)
    {
        if (event != null)
            delegate = new WeakReference<>(event);
        else
            throw new NullPointerException("Delegate cannot be null");
    }

    /**
     * setDelegate throws on null before anything is posted, so a null delegate never starts the
     * task.
     */
    public void startLoadingWithDelegate(BookInfoDelegate event)
    {
        setDelegate(event);

        // Execution is deferred to the main looper rather than run inline, so the task starts only
        // after the caller's current main-thread work returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                downloadTask.execute();
            }
        });
    }

    public void startLoadingWithDownloadDelegate(BookInfoDownloadDelegate event)
    {
        // Unlike setDelegate there is no null check; a null event leaves getDownloadDelegate
        // returning null and progress posts skipped.
        downloadDelegate = new WeakReference<>(event);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                downloadTask.execute();
            }
        });
    }

    public BookInfoDownloadDelegate getDownloadDelegate()
    {
        return downloadDelegate != null ? downloadDelegate.get() : null;
    }

    public void addPage(Page page)
    {
        if (page != null && page.getClass() == Page.class)
            pages.add(page);
        else
            throw new NullPointerException("Page cannot be null");
    }

    public BookInfoDelegate getDelegate()
    {
        return delegate != null ? delegate.get() : null;
    }

    public void initSearchProvider()
    {
        searchProvider = new SearchProvider(getLocalFilesDirectory() + "/files/data/search.xml");
        searchProvider.parse();
    }

    public void initContentsMenu()
    {
        contentsMenu = new ContentsMenu(getLocalFilesDirectory() + "/files/data/menuinfo.xml");
        contentsMenu.parse();
    }

    public void magazineIsNotValidForBookinfo()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // In live view the main delegate is told the magazine is invalid; otherwise the
                // download delegate is sent the same completion callback as downloadCompleted.
                if (isLiveView)
                {
                    if (getDelegate() != null)
                        getDelegate().magazineIsNotValidForBookinfo(BookInfo.this);
                }
                else
                {
                    if (getDownloadDelegate() != null)
                        getDownloadDelegate().bookInfoDownloadCompleted(BookInfo.this);
                }
            }
        });
    }

    public boolean isNetworkAvailable()
    {
        // by default, assume the network is available, unless host app says otherwise
        return getDelegate() != null ? getDelegate().networkAvailable() : true;
    }

    public boolean isDeviceSmartphone()
    {
        // by default, assume not a smartphone, unless host app says otherwise
        return getDelegate() != null ? getDelegate().isDeviceSmartphone() : false;
    }

    public void bookinfoParsingBegan()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (getDelegate() != null)
                    getDelegate().BookinfoDidStartReadingXml(BookInfo.this);
            }
        });
    }

    public void bookinfoParsingEnded()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (getDelegate() != null)
                    getDelegate().BookinfoDidFinishReadingXml(BookInfo.this);
            }
        });
    }

    public void bookinfoFailedToReadXml()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (getDelegate() != null)
                    getDelegate().BookinfoFailedToReadXml(BookInfo.this);
            }
        });
    }

    public void preloaderIconDownloadedWithLocalPath(final String localPath)
    {
        // Stored before posting, so getPreloaderImagePath already returns the new path while the
        // delegate call is still queued.
        this.preloaderImagePath = localPath;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (getDelegate() != null)
                    getDelegate().BookinfoRetrievedPreloaderImageWithLocalPath(localPath, BookInfo.this);
            }
        });
    }

    public String getPreloaderImagePath()
    {
        return preloaderImagePath;
    }

    public void backgroundImageDownloadedWithLocalPath(final String localPath)
    {
        // Unlike the preloader image, this path is not stored; it reaches only the delegate.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (getDelegate() != null)
                    getDelegate().bookinfoRetrievedBackgroundImageWithLocalPath(localPath, BookInfo.this);
            }
        });
    }

    public void flipbookHasBecomeReadyForShow()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (getDelegate() != null)
                    getDelegate().BookinfoFinishedPreloadingPages(preCacheAmount, BookInfo.this);
                // Set inside the posted Runnable after the delegate call, so readyToView stays
                // false until the main thread has run it, even without a delegate.
                readytoview=true;
            }
        });
    }
    public boolean readyToView(){
        return readytoview;
    }
    public void pageWasDownloaded(final int position)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (getDelegate() != null)
                    getDelegate().BookinfoFinishedDownloadingPage(position, BookInfo.this);
            }
        });
    }

    /**
     * Builds "<app files dir>/<md5 of bookinfoUrl>/" with a trailing slash, e.g. files dir
     * "/data/app/files" gives "/data/app/files/<hash>/", and creates the folder if missing; it
     * also sets the static context as a side effect.
     */
    public static String getFilesDirectoryForFlipbook(String bookinfoUrl, Context bkContext)
    {
        String programBase = bkContext.getFilesDir().getAbsolutePath();
        BookInfo.setContext(bkContext);
        // Hashing the URL gives each flipbook its own folder, and the same URL always maps to the
        // same folder.
        String userdir = FlipbookUtils.md5(bookinfoUrl);
        String finalpath = programBase+"/"+userdir+"/";
        File f = new File(finalpath);
        if(!f.exists())
            f.mkdirs();

        return finalpath;
    }
    /**
     * Serializable login record for one book; loginLocked starts as true, so a new record counts
     * as locked until setLoginLocked(false).
     */
    public static class IssueInfo implements Serializable {
        private String id;
        private String issueName;
        private String userName;
        private String pass;
        private Boolean loginLocked = true;
        public String getIssueName() { return issueName; }
        public void setIssueName(String textIn) { this.issueName = textIn; }
        public String getUserName() { return userName; }
        public void setUserName(String textIn) { this.userName = textIn; }
        public String getPass() { return pass; }
        public void setPass(String textIn) { this.pass = textIn; }
        /**
         * Derives the id from the bookinfo URL by md5 and then encryptAES with the key "101", the
         * same steps every lookup method repeats, so ids compare equal only for the same URL.
         */
        public void setId(String bkinfoUrl){
            String cyptoLoc = FlipbookUtils.md5(bkinfoUrl);
            String uniqueId = "101";
            String cryptoId = "";
            try{
                cryptoId = FlipbookUtils.encryptAES(cyptoLoc,uniqueId);
            }catch(Exception e){
                e.printStackTrace();
            }
            this.id = cryptoId;
        }
        public String getId() {
            return id;
        }
        public Boolean isLoginLocked() {
            return loginLocked;
        }
        public void setLoginLocked(Boolean lockIn) {
            this.loginLocked = lockIn;
        }
    }
    /**
     * Rebuilds the id for the given URL and scans every entry without stopping early, returning
     * true if any id matches, locked or not.
     */
    public boolean isIssueSaved(String bkinfoLoc) {
        Boolean bkInfoSaved = false;
        String cyptoLoc = FlipbookUtils.md5(bkinfoLoc);
        String uniqueId = "101";
        String cryptoId = "";
        try{
            cryptoId = FlipbookUtils.encryptAES(cyptoLoc,uniqueId);
        }catch(Exception e){
            e.printStackTrace();
        }
        String idToFind = cryptoId;
        // The scan calls getId on each entry, so every stored IssueInfo needs setId called before
        // it is added.
        for(int i=0;i<BookInfo.issues.size();i++)
        {
            if(BookInfo.issues.get(i).getId().contentEquals(idToFind))
                bkInfoSaved = true;
        }
        return bkInfoSaved;
    }
    /**
     * For each saved entry matching this URL, marks it unlocked and copies the temporary
     * credentials from FullScreenViewActivity; isIssueSaved repeats the same id derivation first.
     */
    public void setLoginUnlocked(String bkinfoLoc) {
        String cyptoLoc = FlipbookUtils.md5(bkinfoLoc);
        String uniqueId = "101";
        String cryptoId = "";
        try{
            cryptoId = FlipbookUtils.encryptAES(cyptoLoc,uniqueId);
        }catch(Exception e){
            e.printStackTrace();
        }
        String idToFind = cryptoId;
        if(isIssueSaved(bkinfoLoc)) {
            for (int i = 0; i < BookInfo.issues.size(); i++) {
                if (BookInfo.issues.get(i).getId().contentEquals(idToFind)) {
                    BookInfo.issues.get(i).setLoginLocked(false);
                    BookInfo.issues.get(i).setUserName(FullScreenViewActivity.tempUserName);
                    BookInfo.issues.get(i).setPass(FullScreenViewActivity.tempUserPass);
                }
            }
        }else{
            // With no saved entry for this book, one is created, already unlocked and carrying
            // the same temporary credentials.
            BookInfo.IssueInfo bkInfo = new BookInfo.IssueInfo();
            // The new record's id comes from this instance's own bookinfo URL, not from bkinfoLoc,
            // so both need to be the same URL for later lookups to find it.
            String fbkUrl = this.getBookinfoUrl();
            bkInfo.setId(fbkUrl);
            bkInfo.setIssueName(this.getPublicationName());
            bkInfo.setLoginLocked(false);
            bkInfo.setUserName(FullScreenViewActivity.tempUserName);
            bkInfo.setPass(FullScreenViewActivity.tempUserPass);
            BookInfo.issues.add(bkInfo);
        }
    }
    /**
     * Rebuilds the id for the URL and removes entries whose id matches.
     */
    public void removeSavedLogin(String bkinfoLoc) {
        String cyptoLoc = FlipbookUtils.md5(bkinfoLoc);
        String uniqueId = "101";
        String cryptoId = "";
        try{
            cryptoId = FlipbookUtils.encryptAES(cyptoLoc,uniqueId);
        }catch(Exception e){
            e.printStackTrace();
        }
        String idToFind = cryptoId;
        for(int i=0;i<BookInfo.issues.size();i++)
        {
            if(BookInfo.issues.get(i).getId().contentEquals(idToFind))
                BookInfo.issues.remove(i);
        }
    }
    /**
     * Counts only unlocked entries; when several match, the credentials of the last one in the
     * list end up in currentLoginName and currentLoginPass.
     */
    public boolean isLoginSaved(String bkinfoLoc) {
        Boolean loginSaved = false;
        String cyptoLoc = FlipbookUtils.md5(bkinfoLoc);
        String uniqueId = "101";
        String cryptoId = "";
        try{
            cryptoId = FlipbookUtils.encryptAES(cyptoLoc,uniqueId);
        }catch(Exception e){
            e.printStackTrace();
        }
        String idToFind = cryptoId;
        for(int i=0;i<BookInfo.issues.size();i++)
        {
            if(BookInfo.issues.get(i).getId().contentEquals(idToFind) && !BookInfo.issues.get(i).isLoginLocked()) {
                loginSaved = true;
                BookInfo.currentLoginName = BookInfo.issues.get(i).getUserName();
                BookInfo.currentLoginPass = BookInfo.issues.get(i).getPass();
            }
        }
        return loginSaved;
    }
    /**
     * Static, so the Context is shared by all instances and read back through getBKContext.
     */
    public static void setContext(Context ctx)
    {
        context = ctx;
    }

    public static Context getBKContext()
    {
        return context;
    }

    public void setPublicationName(String name) {
        publicationName = name;
    }
    public void setCompanyId(String id) {
        companyId = id;
    }
    public void setRightToLeft(boolean rtol) { this.rightToLeft = rtol; }
    public void setPreCacheAmount(int preCacheAmount) { this.preCacheAmount = preCacheAmount; }
    public void setNumPages(int numPages) { this.numPages = numPages; }
    public void setOrgPageWidth(int orgPageWidth) { this.orgPageWidth = orgPageWidth; }
    public void setOrgPageHeight(int orgPageHeight) { this.orgPageHeight = orgPageHeight; }
    public void setFeaturesEnabled(boolean status) { this.featuresEnabled = status; }
    public void setEnabledFeatures(ArrayList<Feature> list) { this.enabledFeatures = list; }
    public void setFeaturePanelBackgroundColor(int color) { this.featurePanelBackgroundColor = color; }
    public void setFeaturePanelIconColor(int color) { this.featurePanelIconColor = color; }
    /**
     * The posted Runnable reads the field when it runs, so if the color is set again before then,
     * the delegate receives the newer value.
     */
    public void setPreLoaderColor(int color) { this.preLoaderColor = color;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (getDelegate() != null)
                    getDelegate().BookinfoRetrievedPreloaderTextColor(preLoaderColor, BookInfo.this);
            }
        }); }
    /**
     * Like setPreLoaderColor, updates the field and then notifies the delegate on the main thread
     * with the value current at run time.
     */
    public void setBackgroundColor(int color) { this.backgroundColor = color;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (getDelegate() != null)
                    getDelegate().BookinfoRetrievedBackgroundColor(backgroundColor, BookInfo.this);
            }
        });
    }
    public void setSkinTheme(SkinTheme skin) { this.skinTheme = skin; }
    public void setPageShadowsEnabled(boolean isEnabled) { this.pageShadowsEnabled = isEnabled; }
    public void setSpineShadingEnabled(boolean isEnabled) { this.spineShadingEnabled = isEnabled; }
    /**
     * Enables shading only for positive amounts, e.g. 0 disables it and 5 enables it, so
     * setSpineShadingEnabled called beforehand is overwritten.
     */
    public void setSpineShading(int amount) { this.spineShading = amount; setSpineShadingEnabled(amount > 0);  }
    public void setGutterHeight(int height) { this.gutterHeight = height; }
    public void setContentsMenuEnabled(boolean contentsMenuEnabled) { this.contentsMenuEnabled = contentsMenuEnabled; }
    public void setContentsMenu(ContentsMenu menu) { this.contentsMenu = menu; }
    /**
     * Sets the banner height to 60 whether banners are being enabled or disabled, so
     * setBannerHeight needs to be called after this one to keep another height.
     */
    public void setBannersEnabled(boolean isEnabled) { this.bannersEnabled = isEnabled; this.setBannerHeight(60); }
    public void setBannerInterval(int time) { this.bannerInterval = time;}
    public void setBannerHeight(int height) { this.bannerHeight = height;}
    public void setBanners(ArrayList<String> images) { this.banners = images;}
    /**
     * Enabling login marks the user as not authenticated and disabling it marks them
     * authenticated; a later setUserAuthenticated(true) records a successful login.
     */
    public void setUserLoginEnabled(boolean isEnabled) { this.userLoginEnabled = isEnabled; this.setUserAuthenticated(!isEnabled); }
    public void setTimeDelay(int time) { this.timeDelay = time;}
    public void setZoomOnPage(int pageIn) { this.zoomOnPage = pageIn;}
    public void setUserLoginPageNumber(int page) { this.userLoginPageNumber = page;}
    public void setUserLoginType(UserLoginType type) { this.userLoginType = type;}
    public void setUseLoginForgotEnabled(boolean isEnabled) { this.useLoginForgotEnabled = isEnabled;}
    public void setUserLoginForgotLink(String link) { this.userLoginForgotLink = link;}
    public void setUserLoginTimeoutSeconds(int seconds) { this.userLoginTimeoutSeconds = seconds;}
    public void setUserAuthenticated(boolean isAuthenticated) { this.userAuthenticated = isAuthenticated; }
    public void setPublicationLock(Boolean lockIn) { this.publicationLocked = lockIn; }
    public void setSearchEnabled(boolean isEnabled) { this.searchEnabled = isEnabled; }
    public void setSearchProvider(SearchProvider engine) { this.searchProvider = engine;}
    public void setBackgroundAudioOn(Boolean audOn){this.backgroundAudioOn=audOn;}
    public void setBackgroundAudioTarget(String trgIn){this.backgroundAudioTarget=trgIn;}
    public void setBackgroundAudioLocal(String trgIn){this.backgroundAudioLocal=trgIn;}
    public void setBackgroundAudioPlaying(Boolean audOn){this.isBackgroundAudioPlaying=audOn;}

    public String getLocalFilesDirectory() { return localFilePath; }
    public String getFlipbookFilesUrl() { return flipbookFilesUrl; }
    public String getBookinfoUrl() { return bookinfoUrl; }
    public String getPublicationName() { return publicationName; }
    public String getCompanyId() { return companyId; }
    public boolean isRightToLeft() { return rightToLeft; }
    /**
     * Returns 4 whatever setPreCacheAmount stored; the stored value only reaches the delegate
     * through flipbookHasBecomeReadyForShow.
     */
    public int getPreCacheAmount() { return 4; }
    public int getNumPages() { return numPages; }
    public int getOrgPageWidth() { return orgPageWidth; }
    public int getOrgPageHeight() { return orgPageHeight; }
    /**
     * Returns the internal list, so changes made by the caller change this BookInfo's pages too.
     */
    public ArrayList<Page> getPages() { return pages; }
    public boolean isFeaturesEnabled() { return featuresEnabled; }
    public ArrayList<Feature> getEnabledFeatures() { return enabledFeatures; }
    public int getFeaturePanelBackgroundColor() { return featurePanelBackgroundColor; }
    public int getFeaturePanelIconColor() { return featurePanelIconColor; }
    public int getPreLoaderColor() { return preLoaderColor; }
    public int getBackgroundColor() { return backgroundColor; }
    public SkinTheme getSkinTheme() { return skinTheme; }
    public boolean isPageShadowsEnabled() { return pageShadowsEnabled; }
    public boolean isSpineShadingEnabled() { return spineShadingEnabled; }
    public int getSpineShading() { return spineShading; }
    public int getGutterHeight() { return gutterHeight; }
    public boolean isContentsMenuEnabled() { return contentsMenuEnabled; }
    public ContentsMenu getContentsMenu() { return contentsMenu; }
    public boolean isBannersEnabled() { return bannersEnabled; }
    public int getBannerInterval() { return bannerInterval; }
    public int getBannerHeight() { return bannerHeight; }
    public ArrayList<String> getBanners() { return banners; }
    public boolean isUserLoginEnabled() { return userLoginEnabled; }
    public int getTimeDelay() { return timeDelay; }
    public int getZoomOnPage() {return zoomOnPage;}
    public int getUserLoginPageNumber() { return userLoginPageNumber; }
    public UserLoginType getUserLoginType() { return userLoginType; }
    public boolean isUseLoginForgotEnabled() { return useLoginForgotEnabled; }
    public String getUserLoginForgotLink() { return userLoginForgotLink; }
    public int getUserLoginTimeoutSeconds() { return userLoginTimeoutSeconds; }
    public boolean publicationLocked() { return publicationLocked; }
    public boolean isUserAuthenticated() { return userAuthenticated; }
    public boolean isSearchEnabled() { return searchEnabled; }
    public SearchProvider getSearchProvider() { return searchProvider;}
    public boolean getBackgroundAudioOn(){return this.backgroundAudioOn;}
    public String getBackgroundAudioTarget(){return this.backgroundAudioTarget;}
    public String getBackgroundAudioLocal(){return this.backgroundAudioLocal;}
    public boolean isBackgroundAudioPlaying(){return this.isBackgroundAudioPlaying;}
    /**
     * The first item for a page is kept and later ones for the same page are ignored, e.g. two
     * calls for page 2 leave the first item.
     */
    public void addAutoItem(int pageIn, String typeIn, String targetIn, String textContentIn, String tgLinkIn){
        AutoStartPageItem aim = new AutoStartPageItem(pageIn, typeIn, targetIn, textContentIn, tgLinkIn);
        String key = String.valueOf(pageIn);
        if(this.autoItems != null) {
            AutoStartPageItem chm = this.autoItems.get(key);
            if (chm == null)
                this.autoItems.put(key, aim);
        }else{
            this.autoItems.put(key, aim);
        }
    }

    /**
     * Stores the lookup in rtm and returns it, giving null when the page has no item.
     */
    public AutoStartPageItem getAutoForPage(int i){
        if(this.autoItems != null) {
            String key = String.valueOf(i);
            this.rtm =  this.autoItems.get(key);
        }
        return this.rtm != null ? this.rtm : null;
    }
}
