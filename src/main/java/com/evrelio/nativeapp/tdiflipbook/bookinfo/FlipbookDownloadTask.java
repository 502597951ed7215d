/*
 * Runs in the background to load a flipbook's book-info XML into the shared BookInfo, then
 * downloads every file the book needs. The XML is read from a local copy, which is fetched first
 * when absent. Parsing sets the reader settings, builds the pages and their interactive items, and
 * queues each referenced file. Files go into a normal list or, in live view only, a priority list,
 * with duplicates dropped by remote path. After parsing, an optional banner XML queues more files.
 * downloadAllFiles then fetches the priority files, initialises the contents menu and search, and
 * fetches the rest while reporting progress. Each fetch skips files already on disk, follows one
 * 301 redirect, and writes a scaled copy of large page images. onPostExecute turns failures into
 * BookInfo callbacks.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import com.evrelio.nativeapp.tdiflipbook.InteractiveItem;
import com.evrelio.nativeapp.tdiflipbook.Page;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Takes no input, reports ProgressEvent values and ends with an ExecuteResult. An AsyncTask may be
 * executed only once, so the queues, HTTP clients and parse state held here belong to a single
 * run.
 */
public class FlipbookDownloadTask
        extends AsyncTask<Void, FlipbookDownloadTask.ProgressEvent, FlipbookDownloadTask.ExecuteResult> {
    
    private final String TAG = FlipbookDownloadTask.class.getSimpleName();

    /**
     * Model that receives every parsed setting, page and callback. The constructor requires its
     * class to be exactly BookInfo.
     */
    private BookInfo bookInfo;
    
    /**
     * Base remote URL captured at construction. Relative paths are appended to it, and its text is
     * swapped for the local files directory to make local paths. With flipbookUrl B + "files/" and
     * local directory L, the remote file B + "files/x.png" maps to L + "files/x.png".
     */
    private String flipbookUrl;
    /**
     * Remote URL of the book-info XML. doInBackground derives the path of its local copy from it.
     */
    private String bookinfoUrl;
    
    /**
     * Name of the most recent start tag seen by the parse loop in doInBackground.
     */
    private String currentElement;
    
    /**
     * Client created by getUriXmlPullParser. It stays open while the parser reads from its
     * response stream and is closed after the parse loop ends.
     */
    private AndroidHttpClient mHttpClient;
    /**
     * Client used only by downloadFile. A new one is created for each request, and it is closed
     * after each file in downloadAllFiles.
     */
    private AndroidHttpClient dHttpClient;
    
    /**
     * Normal queue. Outside live view it receives every queued file, and it is fetched after the
     * priority queue with progress reports.
     */
    private ArrayList<DownloadItem> downloadItems;
    /**
     * Filled only in live view. It is fetched before the contents menu and search are initialised,
     * so those files are on disk first.
     */
    private ArrayList<DownloadItem> priorityDownloads;
    
    public enum ProgressEvent 
    {
        INTRO_IMAGE, 
        BACKGROUND,
        PRECACHE_COMPLETE,
        PRELOADER
    }    
    
    /**
     * Outcome of doInBackground. onPostExecute reports NET_FAIL, BAD_URL and BAD_INFO through
     * bookinfoFailedToReadXml and BAD_TEMPLATE through magazineIsNotValidForBookinfo. SUCCESS gets
     * no callback there, because readiness is reported from inside doInBackground.
     */
    public enum ExecuteResult
    {
        /**
         * Returned when the network is down and no cached XML exists, or when creating the parser
         * throws.
         */
        NET_FAIL,
        /**
         * Returned when getUriXmlPullParser gives null: the file cannot be opened, the reply was
         * not 200, or parser setup failed.
         */
        BAD_URL,
        /**
         * Returned for any exception raised while parsing, reading banners or downloading,
         * including a required attribute that is missing or not a number.
         */
        BAD_INFO,
        SUCCESS,
        /**
         * Returned when the template check on flipbookUrl fails while the network is available.
         */
        BAD_TEMPLATE
    }
    /**
     * One file to fetch: its remote URL, its local destination, how many tries it has had, and
     * optionally the page index to report once it is written.
     */
    private class DownloadItem
    {
        public String localPath;
        public String remotePath;
        /**
         * Incremented at the start of each try in downloadFile. The retry after a write failure
         * stops once it reaches 5.
         */
        public int attempts = 0;
        public int pageIndex;
        /**
         * When true, downloadFile calls pageWasDownloaded with pageIndex after the file and any
         * scaled copy are written.
         */
        public boolean notify;
        public DownloadItem(String localPath, String remotePath)
        {
            this.localPath = localPath;
            this.remotePath = remotePath;
            notify = false;
        }
        /**
         * Called only from addItemToDownloadQueue in live view, for page images queued with
         * needsNotify set.
         */
        public void setNeedsNotify(int pageIndex)
        {
            this.pageIndex = pageIndex;
            notify = true;
        }
    }
    /**
     * Both URLs are copied here once, so every path this task builds uses the values held at
     * construction.
     */
    public FlipbookDownloadTask(BookInfo bookInfo)
    {
        // The exact class comparison also rejects subclasses of BookInfo. Null and a subclass both
        // raise a NullPointerException.
        if(bookInfo == null || bookInfo.getClass() != BookInfo.class)
        {
            throw new NullPointerException("Bookinfo cannot be null for FlipbookDownloadTask");
        }
        
        this.bookInfo = bookInfo;
        flipbookUrl = bookInfo.getFlipbookFilesUrl();
        bookinfoUrl = bookInfo.getBookinfoUrl();
        
        downloadItems = new ArrayList<DownloadItem>();
        priorityDownloads = new ArrayList<DownloadItem>();


    }
    
    /**
     * Runs after cancellation. The download loop in downloadAllFiles also checks isCancelled
     * before each file and stops on its own.
     */
    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        downloadItems.clear();
    }
    
    /**
     * Runs on the UI thread before doInBackground, so BookInfo learns that parsing began before
     * any of its setters are called.
     */
    @Override
    protected void onPreExecute()
    {
        bookInfo.bookinfoParsingBegan();
    }
    
    /**
     * Runs on the UI thread with the value doInBackground returned. Three failure kinds share one
     * callback.
     */
    @Override
    protected void onPostExecute(ExecuteResult result)
    {
        switch(result){
        case NET_FAIL:
            bookInfo.bookinfoFailedToReadXml();
            break;
        case BAD_URL:
            bookInfo.bookinfoFailedToReadXml();
            break;
        case BAD_INFO:
            bookInfo.bookinfoFailedToReadXml();
            break;
        case BAD_TEMPLATE:
            bookInfo.magazineIsNotValidForBookinfo();
            break;
        }

    }
    
    @Override
    protected void onProgressUpdate(ProgressEvent... value)
    {
        ProgressEvent event = value[0];
        switch(event){
        default:
            break;
        }    
    }
     
    /**
     * Steps run in order: derive the cached XML path, check the template and the network, and on a
     * first load fetch the preloader and queue the fixed assets. Then it downloads the XML if
     * missing, parses it, reads banners and downloads everything. Each failure returns early with
     * its ExecuteResult.
     */
    @Override
    protected ExecuteResult doInBackground(Void... params)
    {
        // Stays SUCCESS unless a later step replaces it. The successful path returns it at the
        // end.
        ExecuteResult result = ExecuteResult.SUCCESS;
        
        //Create local file path to bookinfo.xml and check if exists
        String localBookInfoPath = bookinfoUrl.replace(flipbookUrl.replace("files/", ""), bookInfo.getLocalFilesDirectory());
        // The local path swaps flipbookUrl, with "files/" removed, for the local files directory.
        // With flipbookUrl B + "files/", the bookinfoUrl B + "files/data/bookinfo.xml" becomes L +
        // "files/data/bookinfo.xml".
        File localBookInfoFile = new File(localBookInfoPath);
        // Checked before the network test. When offline with a cached XML the result is overridden
        // below, so the check only decides the online case.
        boolean isMagValid = TemplateValidator.isMagazineValid(flipbookUrl);
        
        //If network is not available
        if(!bookInfo.isNetworkAvailable())
        {
            //If bookinfo.xml does not exist
            if(!localBookInfoFile.exists())
            {
                //Return back to activity with message of content unavailable
                result = ExecuteResult.NET_FAIL;
                return result;
            }
            else
            {
                //Use the cached bookinfo.xml without template validation
                isMagValid = true;
            }
        }
        // Only reached online or with a cached XML. A rejected template stops the task before
        // anything is downloaded or parsed.
        if(!isMagValid)
        {
            return ExecuteResult.BAD_TEMPLATE;
        }
        
        // An empty page list means this BookInfo has not been filled yet. Only then is the
        // preloader fetched and the fixed button and optional assets queued.
        if(bookInfo.getPages().size() == 0)
        {
            // Downloads straight away instead of queuing, so the preloader icon is available
            // before the XML is parsed.
            downloadPreLoader();
            addButtonsToQueue();
            addOptionalsToQueue();
        }
        
        if(!localBookInfoFile.exists())
        {
            // Fetched synchronously before parsing. If the fetch fails, downloadFile writes
            // nothing, opening the file below fails, and the result becomes BAD_URL.
            DownloadItem d = new DownloadItem(localBookInfoPath, bookinfoUrl);
            downloadFile(d);
        }
        
        
        XmlPullParser parser;
        try
        {
            parser = getUriXmlPullParser(localBookInfoPath);
        }
        catch(Exception e)
        {
            Log.e(TAG, "Problem retrieving bookinfo: " + e.getMessage());
            result = ExecuteResult.NET_FAIL;
            return result;
        }
        try
            {
            // A null parser means the XML could not be opened or read, which is reported as
            // BAD_URL.
            if (parser != null)
            {
                // The loop below handles START_TAG, END_TAG and TEXT, and ignores the other pull
                // events.
                int eventType = parser.getEventType();
                
                // Each flag is true from a value012 start tag of that kind until its end tag.
                // While the gallery flag is set, value010 children become gallery images.
                boolean imageGalleryCurrent = false;
                boolean imageGalleryItemCurrent = false;
                // The item flag is set by a value021 child inside an info item, and it is cleared
                // once the next text event has been stored as the item's content.
                boolean infoButtonCurrent = false;
                boolean infoButtonItemCurrent = false;
                // Counts the gallery images added so far. The text handler passes the count after
                // it is incremented, so the first image's description is stored with index 1.
                int galleryItemCount = 0;
                
                // Gallery and info items are held here until their value012 end tag, so their
                // children can fill them before they are added to their page.
                Page gallerypage = null;
                Page infoPage = null;
                InteractiveItem galleryInteractiveItem = null;
                InteractiveItem infoInteractiveItem = null;
                
                // Pulls one event per pass. parser.next() at the bottom advances the loop until
                // the document ends.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch(eventType){
                    case XmlPullParser.START_TAG:
                        currentElement = parser.getName();
                        switch(currentElement)
                        {
                            // Root settings element. Attributes read with Integer.parseInt throw
                            // when missing or not numeric, and a missing string attribute throws
                            // on contentEquals. Either way the whole parse ends as BAD_INFO.
                            case "value030":
                                bookInfo.setNumPages(Integer.parseInt(parser.getAttributeValue(null, "value040")));
                                
                                // Must be stored before generatePages runs, since that method
                                // reads both the page count and the pre-cache amount.
                                int preCacheAmount = Integer.parseInt(parser.getAttributeValue(null, "value306"));
                                bookInfo.setPreCacheAmount(preCacheAmount);
                                
                                // Creates all pages here, so the value012 items that follow can be
                                // attached through getPage by index.
                                generatePages();
                    
                                
                                // Parse <value031> tag for bookinfo width
                                bookInfo.setOrgPageWidth(Integer.parseInt(parser.getAttributeValue(null, "value031")));
                    
                                // Parse <value032> tag for bookinfo height
                                bookInfo.setOrgPageHeight(Integer.parseInt(parser.getAttributeValue(null, "value032")));
                    
                                // Parse <value202> tag for the reader direction
                                String rdrDirection = parser.getAttributeValue(null, "value202");
                                // Only the exact text "r2l" sets right-to-left. Any other value
                                // leaves the flag as it was.
                                if (rdrDirection.contentEquals("r2l"))
                                    bookInfo.setRightToLeft(true);
                    
                                // Parse <value318c> tag to trigger light or dark theme for reader
                                int theme = Integer.parseInt(parser.getAttributeValue(null, "value318c"));
                                // A value of 1 selects the light theme. Any other number,
                                // including 0, selects the dark theme.
                                if (theme == 1) {
                                    bookInfo.setSkinTheme(BookInfo.SkinTheme.LIGHT_THEME);
                                } else {
                                    bookInfo.setSkinTheme(BookInfo.SkinTheme.DARK_THEME);
                                }
                    
                                // Parse <value325> tag to determine the color of the featurepanel icons
                                String pnIconColIn = parser.getAttributeValue(null, "value325").replace("0x", "");
                                pnIconColIn = pnIconColIn.replace("0x", "");
                                // The text has "0x" removed and "#" prepended, so "0xFF8800"
                                // becomes "#FF8800". Color.parseColor throws on bad input, which
                                // is not caught here and ends as BAD_INFO.
                                int pnIcCol = Color.parseColor("#" + pnIconColIn);
                                // Decides which contrasting background the feature panel gets when
                                // value400 is not "true".
                                Boolean isBright = FlipbookUtils.isBrightColor(pnIcCol);
                                bookInfo.setFeaturePanelIconColor(pnIcCol);
                    
                                String skinless = parser.getAttributeValue(null, "value400");
                                // Unless value400 is "true", the background contrasts with the
                                // icon colour: black behind a bright icon colour, white otherwise.
                                if (!skinless.contentEquals("true")) {
                                    if (isBright) {
                                        bookInfo.setFeaturePanelBackgroundColor(Color.parseColor("#000000"));
                                    } else {
                                        bookInfo.setFeaturePanelBackgroundColor(Color.parseColor("#FFFFFF"));
                                    }
                    
                                } else {
                                    // Parse <value325a> to determine the color of the featurepanel background
                                    String pnPanColIn = parser.getAttributeValue(null, "value325a").replace("0x", "");
                                    pnPanColIn = pnPanColIn.replace("0x", "");
                                    pnPanColIn = "#" + pnPanColIn;
                                    // In skinless mode the panel background comes from its own
                                    // attribute instead of being derived from the icon colour.
                                    bookInfo.setFeaturePanelBackgroundColor(Color.parseColor(pnPanColIn));
                                }
                                
                                // Set the asset based upon value in tag in XML
                                String backgroundAudio = parser.getAttributeValue(null, "value190");
                                // Only the text "true" turns on background audio. The file path is
                                // fixed, not read from the XML.
                                if (backgroundAudio.contentEquals("true"))
                                {
                                    
                                    String targetIn = "assets/background/background.mp3";
                                    bookInfo.setBackgroundAudioOn(true);
                                    
                                    // The remote URL is flipbookUrl plus the fixed asset path. It
                                    // is queued as a normal, non-priority download.
                                    String target = flipbookUrl + targetIn;
                                    bookInfo.setBackgroundAudioTarget(target);
                                    
                                    addItemToDownloadQueue(target, false, false, 0);
                                    
                                    // When flipbookUrl ends in "files/", this matches the local
                                    // path that addItemToDownloadQueue derives for the same file.
                                    String localTarget = bookInfo.getLocalFilesDirectory() + "files/" + targetIn;
                                    bookInfo.setBackgroundAudioLocal(localTarget);
                                }
                                
                                // Parse <value325a> tag to determine if banners are enabled
                                boolean bannersEnabled = Boolean.parseBoolean(parser.getAttributeValue(null, "value325a"));
                                bookInfo.setBannersEnabled(bannersEnabled);
                    
                                // Parse <value052d> tag for color of the preloader
                                String precolor = parser.getAttributeValue(null, "value052d");
                                precolor = precolor.replace("0x", "");
                                precolor = "#" + precolor;
                                // A bad preloader colour is only logged, and parsing continues
                                // with the previous colour.
                                try
                                {
                                    bookInfo.setPreLoaderColor(Color.parseColor(precolor));
                                }
                                catch(Exception e)
                                {
                                    Log.e(TAG, "Failed setting color");
                                    e.printStackTrace();
                                }
                    
                                // Parse <value400a> tag for height of the binding gutter
                                bookInfo.setGutterHeight(Integer.parseInt(parser.getAttributeValue(null, "value400a")));
                    
                                // Parse <value402> tag to see if page shadows are enabled
                                bookInfo.setPageShadowsEnabled(Boolean.parseBoolean(parser.getAttributeValue(null, "value402")));
                    
                                // Parse <value213a> tag to see if background image slideshow is enabled
                                int bg_slideshowEnabled = Integer.parseInt(parser.getAttributeValue(null, "value213a"));
                    
                                // Parse <value213b> tag to see if background image enabled
                                int bg_imageEnabled = Integer.parseInt(parser.getAttributeValue(null, "value213b"));
                                // Only the value 1 enables the background image. It is downloaded
                                // immediately rather than queued, and its local path is reported
                                // to BookInfo.
                                if (bg_imageEnabled == 1) {
                                    String backgroundUrl = parser.getAttributeValue(null, "value213c");
                                    backgroundUrl = flipbookUrl + backgroundUrl;
                                    downloadBackgroundImage(backgroundUrl);
                                }
                    
                                // Parse <value213d> tag for the background color of the reader
                                try
                                {
                                    // As with the preloader colour, a bad value is logged and
                                    // parsing goes on.
                                    int bgcolor = Color.parseColor("#" + parser.getAttributeValue(null, "value213d").replace("0x", ""));
                                    bookInfo.setBackgroundColor(bgcolor);
                                }
                                catch(Exception e){
                                    Log.e(TAG, "Failed setting color");
                                    e.printStackTrace();
                                }
                    
                                /*
                                 * Parse <value315> tag for the spine shading.
                                 */
                                int spine = Integer.parseInt(parser.getAttributeValue(null, "value315"));
                                bookInfo.setSpineShading(spine);
                    
                                /*
                                 * Get the unique company ID.
                                 */
                                String companyId = parser.getAttributeValue(null, "value702");
                                bookInfo.setCompanyId(companyId);
                    
                                // Each counter above zero adds its feature. Contents and search
                                // also set their own flags, which downloadAllFiles reads to queue
                                // menuinfo.xml and search.xml.
                                ArrayList<BookInfo.Feature> enabledFeatures = new ArrayList<BookInfo.Feature>();
                                int SHARING = Integer.parseInt(parser.getAttributeValue(null, "value037"));
                                int THUMBNAILS = Integer.parseInt(parser.getAttributeValue(null, "value323"));
                                int CONTENTS = Integer.parseInt(parser.getAttributeValue(null, "value034"));
                                int PRINT = 0;
                                int SEARCH = Integer.parseInt(parser.getAttributeValue(null, "value038"));
                                int BOOKMARKS = Integer.parseInt(parser.getAttributeValue(null, "value301"));
                    
                                if(SHARING > 0)
                                    enabledFeatures.add(BookInfo.Feature.SHARING);
                    
                                if(THUMBNAILS > 0)
                                    enabledFeatures.add(BookInfo.Feature.THUMBNAILS);
                    
                                if(CONTENTS > 0)
                                {
                                    enabledFeatures.add(BookInfo.Feature.CONTENTS);
                                    bookInfo.setContentsMenuEnabled(true);
                                }
                                else
                                {
                                    bookInfo.setContentsMenuEnabled(false);
                                }
                    
                                if(PRINT > 0)
                                    enabledFeatures.add(BookInfo.Feature.PRINT);
                    
                                if(SEARCH > 0)
                                {
                                    enabledFeatures.add(BookInfo.Feature.SEARCH);
                                    bookInfo.setSearchEnabled(true);
                                }
                                else
                                {
                                    bookInfo.setSearchEnabled(false);
                                }
                    
                                if(BOOKMARKS > 0)
                                    enabledFeatures.add(BookInfo.Feature.BOOKMARKS);
                    
                                // The features flag and list are set only when at least one
                                // feature is on. Otherwise neither is changed.
                                if(enabledFeatures.size() > 0)
                                {
                                    bookInfo.setFeaturesEnabled(true);
                                    bookInfo.setEnabledFeatures(enabledFeatures);
                                }
                    
                                int loginEnabled;
                                // A missing or non-numeric value counts as 0, which turns user
                                // login off instead of failing the parse.
                                try
                                {
                                    loginEnabled = Integer.parseInt(parser.getAttributeValue(null, "value307"));
                                }
                                catch(Exception e)
                                {
                                    loginEnabled = 0;
                                }
                    
                                // Mapping: -3 is a timed login with its delay read from value307e,
                                // -2 login at start, -1 login on zoom, and 0 off. Values 1 to 999
                                // mean a login at that page, so 12 gives LOGIN_PAGE on page 12,
                                // while 1000 or -4 turns login off.
                                switch(loginEnabled)
                                {
                                case -3: //LOGIN_TIME
                                    bookInfo.setUserLoginEnabled(true);
                                    bookInfo.setUserLoginType(BookInfo.UserLoginType.LOGIN_TIME);
                                    int login_delay = Integer.parseInt(parser.getAttributeValue(null, "value307e"));
                                    bookInfo.setUserLoginTimeoutSeconds(login_delay);
                                    break;
                                case -2: //LOGIN_START
                                    bookInfo.setUserLoginEnabled(true);
                                    bookInfo.setUserLoginType(BookInfo.UserLoginType.LOGIN_START);
                                    break;
                                case -1: //LOGIN_ZOOM
                                    bookInfo.setUserLoginEnabled(true);
                                    bookInfo.setUserLoginType(BookInfo.UserLoginType.LOGIN_ZOOM);
                                    break;
                                case 0: //LOGIN_OFF
                                    bookInfo.setUserLoginEnabled(false);
                                    break;
                                default:
                                    if(loginEnabled > 0 && loginEnabled < 1000) //LOGIN_PAGE
                                    {
                                        bookInfo.setUserLoginEnabled(true);
                                        bookInfo.setUserLoginType(BookInfo.UserLoginType.LOGIN_PAGE);
                                        bookInfo.setUserLoginPageNumber(loginEnabled);
                                    }
                                    else
                                    {
                                        bookInfo.setUserLoginEnabled(false);
                                    }
                                    break;
                                }
                    
                    
                                // Only considered when login ended up enabled. value307c must
                                // parse as true (case-insensitive), and value307d must be longer
                                // than four characters.
                                if(bookInfo.isUserLoginEnabled())
                                {
                                    boolean enableForgotLink = Boolean.parseBoolean(parser.getAttributeValue(null, "value307c"));
                                    if(enableForgotLink)
                                    {
                                        String forgotLink = parser.getAttributeValue(null, "value307d");
                                        // A four-character value is rejected and a five-character
                                        // one accepted. A missing value307d throws here and ends
                                        // the parse as BAD_INFO.
                                        if(forgotLink.length() > 4)
                                        {
                                            bookInfo.setUserLoginForgotLink(forgotLink);
                                            bookInfo.setUseLoginForgotEnabled(true);
                                        }
                                        else
                                        {
                                            bookInfo.setUseLoginForgotEnabled(false);
                                        }
                                    }
                                    else
                                    {
                                        bookInfo.setUseLoginForgotEnabled(false);
                                    }
                                }
                            break;
                            // One interactive item. value014 is a 1-based page number, so "3"
                            // selects the page at index 2.
                            case "value012":
                                // <value012> is the parent tag of all interactive items
                                int pageIndex = Integer.parseInt(parser.getAttributeValue(null, "value014")) - 1;
                                // The index must fall inside the pages created by generatePages.
                                // An out-of-range number makes getPage fail, and the parse ends as
                                // BAD_INFO.
                                Page page = bookInfo.getPage(pageIndex);
                                InteractiveItem interactiveItem = new InteractiveItem();
                                // setType keeps the value013 value, while the local type variable
                                // may be replaced by a subtype below.
                                String type = parser.getAttributeValue(null, "value013");
                                     
                                interactiveItem.setType(type);
                                
                                // For "hot" items the local type becomes the value013a subtype.
                                // Every later type check, including the one for info, then tests
                                // that subtype.
                                if(type.equalsIgnoreCase("hot")) // Hyperlink
                                {
                                    type = parser.getAttributeValue(null, "value013a");
                                    interactiveItem.setHotspotType(type);
                                }
                                                       
                                // Media item types. Each one gets a target, hashes, e-mail and
                                // analytics label, and its files are queued for download.
                                if(type.equalsIgnoreCase("vos") || // Hosted Video
                                        type.equalsIgnoreCase("pvl") || // Looped Video
                                        type.equalsIgnoreCase("vema") || //EasyPlay Video
                                        type.equalsIgnoreCase("vemp") || //Plain Video
                                        type.equalsIgnoreCase("aos") || // Hosted Audio
                                        type.equalsIgnoreCase("adv") || // Audio Video
                                        type.equalsIgnoreCase("pal") ||
                                        type.equalsIgnoreCase("vos"))
                                {
                                    // Autostart applies only to these four types. pvl, vemp and
                                    // pal keep the InteractiveItem default.
                                    if(type.equalsIgnoreCase("vos") ||
                                       type.equalsIgnoreCase("vema") ||
                                       type.equalsIgnoreCase("aos") ||
                                       type.equalsIgnoreCase("adv"))
                                    {
                                        interactiveItem.setAutoStart(true);
                                    }
                                    String videoType = parser.getAttributeValue(null, "value020d");
                                    interactiveItem.setVideoType(videoType);
                                    
                                    // For a "relative" video type, the target gets a local path L
                                    // + "files/" + target and becomes flipbookUrl + target. Any
                                    // other type uses the value unchanged.
                                    String target = parser.getAttributeValue(null, "value020");
                                    
                                    //If the file type is relative, build the local path and the full remote path
                                    
                                    if(videoType != null && videoType.contentEquals("relative"))
                                    {
                                        String localTarget = bookInfo.getLocalFilesDirectory() + "files/" + target;
                                        interactiveItem.setLocalTarget(localTarget);
                                        target = flipbookUrl + target;
                                        interactiveItem.setTarget(target);
                                    }
                                    else
                                    {
                                        //target is already full path
                                    }                               
                                    interactiveItem.setTarget(target);
                                    
                                    // An empty relative target becomes flipbookUrl + "", which
                                    // equals flipbookUrl, so nothing is queued for it.
                                    if(!target.equalsIgnoreCase(flipbookUrl)) //If there is a target
                                    {
                                        addItemToDownloadQueue(target, false, false, pageIndex);
                                    }
                                    
                                    // Posters follow the same rule. An empty value020a gives a
                                    // poster equal to flipbookUrl, which is neither queued nor
                                    // given a local poster path.
                                    if(type.equalsIgnoreCase("vema") ||
                                            type.equalsIgnoreCase("vemp"))
                                    {
                                        String rawPoster = parser.getAttributeValue(null, "value020a");
                                        String poster = flipbookUrl + rawPoster;
                                        String localPosterLoc = bookInfo.getLocalFilesDirectory() + "files/" + rawPoster;
                                        
                                        interactiveItem.setPoster(poster);
                                        
                                        if(!poster.equalsIgnoreCase(flipbookUrl)) //If there is a target
                                        {
                                            addItemToDownloadQueue(poster, false, false, pageIndex);
                                            interactiveItem.setLocalPoster(localPosterLoc);
                                        }
                                    }
                                    
                                    String hashOne = parser.getAttributeValue(null, "value020b");
                                    interactiveItem.setHashOne(hashOne);
                                    
                                    String hashTwo = parser.getAttributeValue(null, "value020c");
                                    interactiveItem.setHashTwo(hashTwo);
                                    
                                    String targetEmail = parser.getAttributeValue(null, "value021");
                                    interactiveItem.setTargetEmail(targetEmail);
                                    
                                    if(type.equalsIgnoreCase("adv")) // Audio Video 
                                    {
                                        // A target made full above keeps its local path, and one
                                        // already full or absolute is not prefixed again
                                        String localTarget = (interactiveItem.getLocalTarget() != null) ? interactiveItem.getLocalTarget() : bookInfo.getLocalFilesDirectory() + "files/" + target;
                                        if(!target.contains("http"))
                                            target = flipbookUrl + target;
                                        interactiveItem.setLocalTarget(localTarget);
                                        // For adv items the value021 text is also stored as the ad
                                        // link.
                                        interactiveItem.setAdLink(targetEmail);
                                    }
                                                      
                                    if(type.equalsIgnoreCase("pal") || // Playlist
                                       type.equalsIgnoreCase("aos")) // Single Audio
                                    {
                                        // As for adv: a full or absolute target is not prefixed again
                                        String localTarget = (interactiveItem.getLocalTarget() != null) ? interactiveItem.getLocalTarget() : bookInfo.getLocalFilesDirectory() + "files/" + target;
                                        if(!target.contains("http"))
                                            target = flipbookUrl + target;
                                        
                                        // The duplicate check in addItemToDownloadQueue drops this
                                        // call when the same remote path is already in either
                                        // queue.
                                        addItemToDownloadQueue(target, false, false, pageIndex);
                                        interactiveItem.setLocalTarget(localTarget);
                                        interactiveItem.setTarget(target);
                                    }                             
                                    
                                    String analyticsLabel = parser.getAttributeValue(null, "value022");
                                    interactiveItem.setAnalyticsLabel(analyticsLabel);
                                }
                                else if(type.contentEquals("img") ||    // Image Gallery
                                        type.contentEquals("iem"))    // Embedded Image Gallery
                                {
                                    // The gallery item is held until its value012 end tag. Its
                                    // images come from the value010 children that follow.
                                    imageGalleryCurrent = true;
                                    interactiveItem.initGallery();
                                }
                                else
                                {
                                    // Other types take value020 as their target. An exception here
                                    // is only logged, and the item is still positioned and placed
                                    // below.
                                    try 
                                    {      
                                        String target = parser.getAttributeValue(null, "value020"); //Could be email
                                        
                                        // Only animation types are turned into full URLs. For
                                        // every other type the value is stored as given.
                                        if(type.contentEquals("ani") || type.contentEquals("aem")) // Animation or embedded animation
                                        {
                                            target = flipbookUrl + target;                               
                                        }
                                        interactiveItem.setTarget(target);
                                        
                                        if(type.contentEquals("aem"))
                                        {
                                            String rawPoster = parser.getAttributeValue(null, "value020a");
                                            String poster = flipbookUrl + rawPoster;
                                            String localPosterLoc = bookInfo.getLocalFilesDirectory() + "files/" + rawPoster;
                                            
                                            interactiveItem.setPoster(poster);
                                            
                                            if(!poster.equalsIgnoreCase(flipbookUrl)) //If there is a target
                                            {
                                                addItemToDownloadQueue(poster, false, false, pageIndex);
                                                interactiveItem.setLocalPoster(localPosterLoc);
                                            }
                                        }

                                    } catch (Exception e) {
                                        Log.e(TAG, "Failed to set target for interactive item: " + e.getMessage());
                                    }
                                    
                                }
                                // The test uses the local type, which for "hot" items is the
                                // value013a subtype.
                                if (type.contentEquals("info")) {
                                    infoButtonCurrent = true;
                                }
                                
                                // Position and size are required, and a missing value ends the
                                // parse as BAD_INFO. Rotation and panel sizes are optional and are
                                // set only when present.
                                int posx = Integer.parseInt(parser.getAttributeValue(null, "value016"));
                                interactiveItem.setPosX(posx);
                    
                                int posy = Integer.parseInt(parser.getAttributeValue(null, "value017"));
                                interactiveItem.setPosY(posy);
                    
                                int widthItem = Integer.parseInt(parser.getAttributeValue(null, "value018"));
                                interactiveItem.setWidthItem(widthItem);
                    
                                int heightItem = Integer.parseInt(parser.getAttributeValue(null, "value019"));
                                interactiveItem.setHeightItem(heightItem);
                                    
                                String rotationIn = parser.getAttributeValue(null, "value019a");
                                if (rotationIn != null) {
                                    float rotation = Float.parseFloat(rotationIn);
                                    interactiveItem.setRotation(rotation);                            
                                }                 
                                
                                if (parser.getAttributeValue(null, "value028") != null) {
                                    int panelWidth = Integer.parseInt(parser.getAttributeValue(null, "value028"));
                                    interactiveItem.setPanelWidth(panelWidth);
                                }
                                
                                if (parser.getAttributeValue(null, "value029") != null) {
                                    int panelHeight = Integer.parseInt(parser.getAttributeValue(null, "value029"));
                                    interactiveItem.setPanelHeight(panelHeight);
                                }
                                
                                String hotspotColor = parser.getAttributeValue(null, "value023b");
                                interactiveItem.setHotspotColor(hotspotColor);
                    
                                // Opacity defaults to 1.0 when the attribute is absent.
                                String hsOpacity = parser.getAttributeValue(null, "value024b");
                                if (hsOpacity != null) {
                                    float opac = Float.parseFloat(hsOpacity);
                                    interactiveItem.setHotspotAlpha(opac);
                                } else {
                                    interactiveItem.setHotspotAlpha(1.0f);
                                }
                    
                                // Applied to every item type, after any value the media branch set
                                // from the same attributes.
                                String targetEmail = parser.getAttributeValue(null, "value021");
                                interactiveItem.setTargetEmail(targetEmail);
                                
                                String analyticsLabel = parser.getAttributeValue(null, "value022");
                                interactiveItem.setAnalyticsLabel(analyticsLabel);
                                
                                // The gallery flag takes precedence over the info flag. Items of
                                // any other kind are added to their page at once.
                                if (imageGalleryCurrent) {
                                    gallerypage = page;
                                    galleryInteractiveItem = interactiveItem;
                                } else if (infoButtonCurrent) {
                                    infoPage = page;
                                    infoInteractiveItem = interactiveItem;
                                } else {
                                    page.addInteractiveItem(interactiveItem);
                                }
                                
                                break;
                            // Inside an info item, this marks the next text event as the item's
                            // content.
                            case "value021":
                                if (infoButtonCurrent) {
                                    infoButtonItemCurrent = true;
                                }
                                break;
                            case "value010":
                                // value010 inside an image gallery item describes one gallery image
                                if(imageGalleryCurrent)
                                {
                                    imageGalleryItemCurrent = true;
                                    // Gallery images and thumbnails are queued as normal
                                    // downloads. The owner index 0 has no effect, because these
                                    // items never ask for notification.
                                    String imgPath = parser.getAttributeValue(null, "value020");
                                    addItemToDownloadQueue(imgPath, false, false, 0);
                                    String localPath = bookInfo.getLocalFilesDirectory() + "files/" + imgPath;
                                                      
                                    
                                    // The link is stored as given, with no URL prefix and no
                                    // download.
                                    String imgLink = parser.getAttributeValue(null, "value020a");
                                    
                                    String imgThumbnail = parser.getAttributeValue(null, "value020c");
                                    addItemToDownloadQueue(imgThumbnail, false, false, 0);
                                    String localThumb = bookInfo.getLocalFilesDirectory() + "files/" + imgThumbnail;
                                    
                                    // The title comes from an attribute. The description starts
                                    // empty and is filled by the text handler from the element's
                                    // text.
                                    String imgTitle = parser.getAttributeValue(null, "value022");
                                    
                                    // The description is set later from the element's text
                                    String imgDesc = "";
                                    
                                    galleryInteractiveItem.addGalleryItem(imgPath, localPath, imgLink, imgThumbnail, localThumb, imgTitle, imgDesc);
                                    
                                    // After this increment the count equals the number of images
                                    // added to the current gallery. It is reset at the gallery's
                                    // end tag.
                                    galleryItemCount++;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                        case XmlPullParser.END_TAG:
                            switch(parser.getName())
                            {
                            // Ending a gallery clears its flag, resets the image count and adds
                            // the held item to its page.
                            case "value012":
                                if(imageGalleryCurrent)
                                {
                                    imageGalleryCurrent = false;
                                    galleryItemCount = 0;
                                    
                                    gallerypage.addInteractiveItem(galleryInteractiveItem);
                                }
                                // Ending an info item adds the held item to its page. Its text was
                                // stored earlier by the text handler.
                                if(infoButtonCurrent)
                                {
                                    infoButtonCurrent = false;
                                    infoPage.addInteractiveItem(infoInteractiveItem);
                                }
                                break;
                            // Clearing the flag stops later text between tags from overwriting the
                            // image description.
                            case "value010":
                                if(imageGalleryItemCurrent)
                                {
                                    imageGalleryItemCurrent = false;
                                }
                                break;
                        
                            }
                            // End tags also run the text handling below
                        case XmlPullParser.TEXT:
                            // Text is stored only while inside a gallery image element. Each text
                            // event replaces the description at the current count.
                            if(imageGalleryItemCurrent)
                            {
                                String imgDesc = parser.getText();
                                galleryInteractiveItem.setGalleryItemDesc(galleryItemCount, imgDesc);
                            }
                            // Only the first text event after value021 is kept as info content,
                            // because the flag is cleared right after it is stored.
                            if(infoButtonItemCurrent)
                            {
                                String txtContent = parser.getText();
                                infoInteractiveItem.setTextContent(txtContent);
                                infoButtonItemCurrent = false;
                            }
                    }
                    // Advances to the next pull event, which the while condition then tests for
                    // the end of the document.
                    eventType = parser.next();
                }
                // The client is closed only after the loop, because the parser reads lazily from
                // the HTTP response stream.
                if (mHttpClient != null) {
                    mHttpClient.close();
                }
                //We have completed reading the XML file
                bookInfo.bookinfoParsingEnded();
                
                // topbanner.xml is read over HTTP. Text that follows an "image" start tag names a
                // file under assets/banner/, which is queued as a priority download.
                if(bookInfo.isBannersEnabled())
                {
                    String bannerUrl = flipbookUrl + "data/topbanner.xml";
                    // A null parser skips the banners without failing the task.
                    XmlPullParser bannerparser = getUriXmlPullParser(bannerUrl);
                    if (bannerparser!=null)
                    {
                        int bannerEventType = bannerparser.getEventType();
                        boolean foundImage = false;
                        while(bannerEventType != XmlPullParser.END_DOCUMENT)
                        {
                            if(bannerEventType == XmlPullParser.START_TAG)
                            {
                                if(bannerparser.getName().equalsIgnoreCase("image"))
                                {
                                    foundImage = true;
                                }
                            }
                            else if(bannerEventType == XmlPullParser.TEXT)
                            {
                                // The flag is cleared after the first text event, so each image
                                // tag yields at most one file.
                                if(foundImage)
                                {
                                    foundImage = false;
                                    String text = bannerparser.getText();
                                    // Names containing ".swf" are not queued.
                                    if(!text.contains(".swf"))
                                    {
                                        addItemToDownloadQueue("assets/banner/" + text, true, false, -1);
                                    }
                                }
                            }
                            bannerEventType = bannerparser.next();
                        }
                    }
                }

                // Blocks this background call until every queued file is fetched or the task is
                // cancelled.
                downloadAllFiles();
                
                bookInfo.flipbookHasBecomeReadyForShow();
            }
            else
            {
                Log.e(TAG, "Problem retrieving bookinfo, came back null");
                result = ExecuteResult.BAD_URL;
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "Problem parsing the bookinfo file: " + e.getMessage());
            e.printStackTrace();
            result = ExecuteResult.BAD_INFO;
            return result;
        }
       
        return result;

    }

    /**
     * Runs after parsing because it reads the contents and search flags set from the XML. Order:
     * queue those two XML files, fetch the priority queue, initialise the contents menu, report
     * readiness, initialise search, fetch the normal queue with progress, then report completion.
     */
    private void downloadAllFiles()
    {
        // In live view these go to the priority queue and are fetched before initContentsMenu and
        // initSearchProvider. Otherwise they join the normal queue.
        if(bookInfo.isContentsMenuEnabled())
        {
            addItemToDownloadQueue("data/menuinfo.xml", bookInfo.isLiveView(), false, -1);
        }
        if(bookInfo.isSearchEnabled())
        {
            addItemToDownloadQueue("data/search.xml", bookInfo.isLiveView(), false, -1);
        }
        
        
        // Priority files are fetched one by one with no cancellation check, and the client is
        // closed after each one.
        Iterator<DownloadItem> priorityIt = priorityDownloads.iterator();
        while(priorityIt.hasNext())
        {
            DownloadItem item = priorityIt.next();
            downloadFile(item);
            if (dHttpClient != null) {
                dHttpClient.close();
            }
        }
        // Cleared so the priority files are not fetched again on a later call.
        priorityDownloads.clear();
        
        // Called after the priority loop, so in live view the menu and search XML files are
        // already on disk.
        bookInfo.initContentsMenu();
        bookInfo.flipbookHasBecomeReadyForShow();
        
        bookInfo.initSearchProvider();
        
        // Float counts keep the percentage from rounding down: 3 of 8 files gives 37.5. With no
        // files the loop never runs, so nothing is divided by zero.
        float totalFiles = downloadItems.size();
        float filesDownloaded = 0;
        
        Iterator<DownloadItem> it = downloadItems.iterator();
        while(it.hasNext())
        {
            DownloadItem item = it.next();
            // Cancellation is checked before each file. On cancel the loop stops, but
            // downloadCompleted is still called below.
            if(!isCancelled())
            {
                downloadFile(item);
                filesDownloaded++;
                if (dHttpClient != null) {
                    dHttpClient.close();
                }
                
                if(bookInfo != null)
                {
                    // Reported after every file, counting skipped files too: with 4 queued files
                    // the values are 25, 50, 75 and 100.
                    float progress = ((filesDownloaded/totalFiles)*100);
                    Log.i(TAG, "File download progress for flipbook at " + progress + "% with " + filesDownloaded + " files out of " + totalFiles);
                    bookInfo.updateDownloadProgress(progress);
                }
            }
            else
            {
                if (dHttpClient != null) {
                    dHttpClient.close();
                }
                break;
            }
        }
        
        // Emptied after the loop, whether it finished or was cancelled.
        downloadItems.clear();
        
        // Called once the normal queue has been handled or cancelled, with no separate signal for
        // cancellation.
        bookInfo.downloadCompleted();                   
    }
    
    /**
     * Downloads one image synchronously and reports its local path. The path is reported whether
     * or not the file was written, because downloadFile signals no failure.
     */
    private void downloadBackgroundImage(String image)
    {
        // The full flipbookUrl is swapped for L + "files/", so B + "files/bg.jpg" with flipbookUrl
        // B + "files/" becomes L + "files/bg.jpg".
        DownloadItem item = new DownloadItem(image.replace(flipbookUrl, bookInfo.getLocalFilesDirectory() + "files/"), image);
        downloadFile(item);
        bookInfo.backgroundImageDownloadedWithLocalPath(item.localPath);

    }
    
    /**
     * Creates pages 1 to numPages and queues three images for each. Pages up to the pre-cache
     * amount are queued as priority, which takes effect in live view. For example, 10 pages with a
     * pre-cache amount of 3 make pages 1 to 3 (indexes 0 to 2) priority.
     */
    private void generatePages()
    {
        String localFilesPath = bookInfo.getLocalFilesDirectory();
        Context context = BookInfo.getBKContext();
        for (int i = 1; i <= bookInfo.getNumPages(); i++) 
        {
            Page page = new Page(context, i, flipbookUrl, localFilesPath);
            boolean preCache;
            
            // Equivalent to i <= preCacheAmount, so an amount of 0 makes no page priority.
            if(i < (bookInfo.getPreCacheAmount()) + 1)
            {
                preCache = true;
            }
            else
            {
                preCache = false;
            }
            // The large and small images ask for a notification with the 0-based page index. The
            // thumbnail does not.
            addItemToDownloadQueue(page.getRemoteLargeImagePath(), preCache, true, i-1);
            addItemToDownloadQueue(page.getRemoteSmallImagePath(), preCache, true, i-1);
            addItemToDownloadQueue(page.getRemoteThumbImagePath(), preCache, false, i-1);
            bookInfo.addPage(page);
        } 
    }
    
    /**
     * Fetches the preloader icon synchronously before parsing and reports its local path, even if
     * the fetch failed.
     */
    private void downloadPreLoader()
    {
        String preloaderFilesUrl = "assets/preloader/pl.png";
        String remotePath = flipbookUrl + preloaderFilesUrl;
        // The whole flipbookUrl is swapped for L, so the icon lands at L +
        // "assets/preloader/pl.png" without a "files/" segment.
        DownloadItem item = new DownloadItem(remotePath.replace(flipbookUrl, bookInfo.getLocalFilesDirectory()), remotePath);
        downloadFile(item);
        bookInfo.preloaderIconDownloadedWithLocalPath(item.localPath);
    }
    
    /**
     * Queues a fixed list of button images as priority downloads.
     */
    private void addButtonsToQueue()
    {
        String[] buttonNames = {"an.png", "ao.png", "ct.png", "dd.png", "ee.png", "el.png", "fh.png", "fl.png", "lg.png", "in.png", "it.png", "jt.png", "ns.png", "ph.png", "sc.png", "vo.png", "wk.png", "ig.png"};
        for(String s: buttonNames)
        {
            String path = "assets/buttons/" + s;
            // These relative paths get flipbookUrl prefixed in addItemToDownloadQueue.
            addItemToDownloadQueue(path, true, false, -1);
        }
    }
    
    /**
     * The preloader icon and the book-info XML are priority downloads, and the two sound files are
     * normal ones. All are full URLs, so none is prefixed again.
     */
    private void addOptionalsToQueue()
    {
        addItemToDownloadQueue(flipbookUrl + "assets/preloader/pl.png", true, false, -1);
        addItemToDownloadQueue(flipbookUrl + "assets/sounds/rollover.mp3", false, false, -1);
        addItemToDownloadQueue(flipbookUrl + "assets/sounds/rollout.mp3", false, false, -1);
        addItemToDownloadQueue(flipbookUrl + "data/bookinfo.xml", true, false, -1);     
    }
    
    /**
     * Adds a file to a queue unless its remote path, compared case-insensitively, is already in
     * either queue. Outside live view every file goes to the normal queue without notification. In
     * live view isPriority picks the queue, and ownerPage is kept only when needsNotify is set.
     */
    private void addItemToDownloadQueue(String path, boolean isPriority, boolean needsNotify, int ownerPage)
    {
        // Any occurrence of "http" marks the path as already full. "assets/x.png" becomes
        // flipbookUrl + "assets/x.png".
        if(!path.contains("http"))
            path = flipbookUrl + path;
        
        boolean shouldAdd = true;
                
        // Both queues are scanned in full for each call, so queuing n files costs about n squared
        // comparisons.
        Iterator<DownloadItem> itemIt = downloadItems.iterator();
        while(itemIt.hasNext())
        {
            DownloadItem item = itemIt.next();
            
            if(item.remotePath.equalsIgnoreCase(path))
                shouldAdd = false;
        }
        
        itemIt = priorityDownloads.iterator();
        while(itemIt.hasNext())
        {
            DownloadItem item = itemIt.next();
            
            if(item.remotePath.equalsIgnoreCase(path))
                shouldAdd = false;
        }
        
        if(shouldAdd)
        {
            // The local path swaps flipbookUrl without "files/" for L. With flipbookUrl B +
            // "files/", the remote path B + "files/a/b.png" becomes L + "files/a/b.png".
            DownloadItem item = new DownloadItem(path.replace(flipbookUrl.replace("files/", ""), bookInfo.getLocalFilesDirectory()), path);
            
            // Page notifications and the priority queue are used only in live view.
            if(bookInfo.isLiveView())
            {
                if(needsNotify){
                    item.setNeedsNotify(ownerPage);
                }
                if(isPriority)
                    priorityDownloads.add(item);
                else
                    downloadItems.add(item);           
            }
            else
            {
                downloadItems.add(item);
            }
        }
    }
    
    /**
     * Fetches one item to its local path. It returns without error when the file already exists,
     * when the path steps out of the local directory, when the reply is not 200 or when the
     * request throws an IOException. Write or scaling failures delete the file and retry.
     */
    private void downloadFile(DownloadItem item)
    {

        InputStream inputStream = null;
        File test = new File(item.localPath);
        
        // Any existing file, whatever its size or age, counts as downloaded, so a file on disk is
        // never fetched again.
        if(test.exists())
        {
            return;
        }

        // Rejects a local path that contains a ".." segment after the local files directory, so
        // nothing is requested or written for it.
        if(leavesLocalFilesDirectory(item.localPath))
        {
            Log.e(TAG, "Local path outside of files directory: " + item.localPath);
            return;
        }

        try {
            // Counted before the request, so a retry after a failed write sees the higher count.
            item.attempts++;
            HttpGet request = new HttpGet(item.remotePath);
            if (dHttpClient != null)
                dHttpClient.close();
            // A fresh client is made for every request, after closing the previous one.
            dHttpClient = AndroidHttpClient.newInstance("Android");
            Log.d(TAG, "downloading file: " + item.remotePath);
            HttpResponse response = dHttpClient.execute(request);
            
            //Follow a 301 redirect once
            
            if(response.getStatusLine().getStatusCode() == 301)
            {
                // The last Location header is used and only one redirect is followed. If the
                // location is not a valid URI, the 301 response is kept, and it yields no stream
                // below.
                String location = "";
                try
                {
                    Header[] headers = response.getHeaders("Location");
                    if(headers == null || headers.length == 0)
                    {
                        
                    }
                    else
                    {
                        //Grab last Location
                        location = headers[headers.length-1].getValue();
                    }
                    //Redo the request with the new location
                    request.setURI(new URI(location));
                    response = dHttpClient.execute(request);
                }
                catch(URISyntaxException e)
                {
                    
                }
            }
            
            // Only a 200 reply with an entity provides a stream. Any other status leaves the
            // stream null and nothing is written.
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    inputStream = entity.getContent();
                }
            }
            // Returning without writing leaves no file, so a later call for the same path tries
            // again.
            if (inputStream == null) {
                return;
            }
        }catch (IOException e) {
            // A network error closes the client and gives up on this item with no retry.
            dHttpClient.close();
            return;
        }
        
        
        
        try {
            File outputFile = new File(item.localPath);
            // Creates the parent folders first, so a file in a new subdirectory can be written.
            String localFolderPath = item.localPath.substring(0,item.localPath.lastIndexOf(File.separator));
            new File(localFolderPath).mkdirs();
            outputFile.createNewFile();

            OutputStream outputStream = new FileOutputStream(outputFile);
 
            // Copies the response in 1 KB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[1024]; 
 
            int count;

            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
           
            outputStream.flush();
            outputStream.close();
            inputStream.close();
            dHttpClient.close();
            // For large page images, a scaled copy is written beside the original under
            // /smartphone/ or /tablet/. The original file is kept.
            if(item.localPath.contains("/large/"))
            {
                boolean isPhone = bookInfo.isDeviceSmartphone();
//if rendering on smartphone then we'll need to draw file 1/3rd
                Bitmap mSource = BitmapFactory.decodeFile(item.localPath);
                
                // A 1800 by 2400 image becomes 600 by 800 on a phone and 900 by 1200 on a tablet.
                // Integer division drops any remainder.
                int scaleFactor = (isPhone) ? 3 : 2;
                
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(mSource, mSource.getWidth() / scaleFactor, mSource.getHeight() / scaleFactor, false);
                String localPath = null;
                FileOutputStream out = null;
                try {
                    // "/large/" is swapped in the path, so ".../large/p1.jpg" becomes
                    // ".../smartphone/p1.jpg" on a phone. The copy is written as JPEG at quality
                    // 100.
                    localPath = item.localPath.replace("/large/", (isPhone) ? "/smartphone/" : "/tablet/");
                    String localPathFolder = localPath.substring(0, localPath.lastIndexOf(File.separator));
                    File folder = new File(localPathFolder);
                    folder.mkdirs();
                    
                    out = new FileOutputStream(localPath);
                    resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out); 
                } catch (Exception e) {
//TODO should put a log here.                    
                }
                out.close();
                resizedBitmap.recycle();
                mSource.recycle();
                System.gc();
            }
            
            // The page is reported only after the file and any scaled copy have been written.
            if(item.notify)
            {
                bookInfo.pageWasDownloaded(item.pageIndex);
            }
            
        } catch (Exception e) {
            dHttpClient.close();
            // A failure while writing or scaling calls this method again, up to 5 attempts in
            // total for the item. The partial file goes first, or it would count as downloaded.
            new File(item.localPath).delete();
            if(item.attempts < 5)
                downloadFile(item);
        }   
    }
    
    /**
     * Returns true when any path segment after the first occurrence of the local files directory
     * is exactly "..". L + "files/../x" returns true, while L + "files/a..b" returns false. If the
     * directory is not found in the path, the whole path is checked.
     */
    private boolean leavesLocalFilesDirectory(String localPath)
    {
        String base = bookInfo.getLocalFilesDirectory();
        String rest = localPath;
        // A null or empty base skips the trimming, and every segment of the path is tested.
        if(base != null && !base.isEmpty() && localPath.indexOf(base) >= 0)
        {
            rest = localPath.substring(localPath.indexOf(base) + base.length());
        }
        // The pattern splits on both forward slashes and backslashes.
        for(String part : rest.split("[/\\\\]"))
        {
            if(part.equals(".."))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns a parser over an http or https URL or a local file, or null on any failure. On
     * success an HTTP client stays open in mHttpClient, because the parser reads the response
     * lazily, and the caller must close it once parsing ends.
     */
    protected XmlPullParser getUriXmlPullParser(String url)
    {
        XmlPullParser parser;
        try {
            XmlPullParserFactory parserFactory;
            parserFactory = XmlPullParserFactory.newInstance();
            // Namespace awareness makes getName return local names without prefixes, which the tag
            // comparisons in doInBackground rely on.
            parserFactory.setNamespaceAware(true);
            parser = parserFactory.newPullParser();
        } catch (XmlPullParserException e) {
            Log.e("getUriXmlPullParser", "Unable to create XmlPullParser", e);
            return null;
        }
        
        InputStream inputStream = null;
        
        // The scheme text may appear anywhere in the string. Anything else is treated as a file
        // path.
        if(url.contains("http://") || url.contains("https://"))
        {
            try {
                HttpGet request = new HttpGet(url);
                // Each call replaces mHttpClient with a new client, so the field refers to the
                // client of the latest request.
                mHttpClient = AndroidHttpClient.newInstance("Android");
                Log.d("Downloader", "Before get: " + url);
                HttpResponse response = mHttpClient.execute(request);
                Log.d("Downloader", response.getStatusLine().toString());
                
                // Same single-redirect handling as in downloadFile: the last Location header is
                // used, and a bad URI keeps the 301 response.
                if(response.getStatusLine().getStatusCode() == 301)
                {
                    String location = "";
                    try
                    {
                        Header[] headers = response.getHeaders("Location");
                        if(headers == null || headers.length == 0)
                        {
                            
                        }
                        else
                        {
                            //Grab last Location
                            location = headers[headers.length-1].getValue();
                        }
                        Log.d("Downloader", "New URL: " + location);
                        request.setURI(new URI(location));
                        response = mHttpClient.execute(request);
                    }
                    catch(URISyntaxException e)
                    {
                        
                    }
                }
                
                // Any status other than 200 leaves the stream null, and the check below then
                // returns null.
                if (response.getStatusLine().getStatusCode() == 200) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        inputStream = entity.getContent();
                    }
                }
            } catch (IOException e) {
                if (mHttpClient != null) {
                    mHttpClient.close();
                }
                return null;
            }
        }
        else{
            try{
               // A missing or unreadable file throws here, is logged and gives null.
               File file = new File(url);
               inputStream = new FileInputStream(file);
            }
            catch(Exception e)
            {
                Log.e(TAG, e.getMessage());
                return null;
            }
        }
            // A request that did not answer 200 has no stream: no parser, as for a failed request
            if (inputStream == null) {
                if (mHttpClient != null) {
                    mHttpClient.close();
                }
                return null;
            }
            try {
                // A null encoding lets the parser determine the encoding from the document itself.
                parser.setInput(inputStream, null);
            } catch (XmlPullParserException e) {
                if (mHttpClient != null) {
                    mHttpClient.close();
                }
                return null;
            }

        return parser;
    }
}
