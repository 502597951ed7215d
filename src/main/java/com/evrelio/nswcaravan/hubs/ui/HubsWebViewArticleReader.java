/*
 * Shows one hubs article at a time in a WebView fragment and lets the reader move on to the next
 * one without leaving the screen. loadArticle decides which article follows, then starts an
 * ArticleLoader on a thread pool; it reads a cached copy or fetches the article JSON. processHtml
 * wraps the body into a full page with a header, a date and share row, and an "Up Next" block.
 * After each page is shown, preCacheNext runs a second ArticleLoader in pre-cache mode, and
 * postPreCache and ImageCacher turn its result into prefetchedHtml, which loadNext can display at
 * once. The WebViewClient maps custom link schemes to navigation, sharing and external viewers,
 * and loadNext can put a timed ad from AdQueue in front of the next article.
 */
package com.evrelio.nswcaravan.hubs.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelio.nswcaravan.R;
import com.evrelio.nswcaravan.builder.PreviewApp;
import com.evrelio.nswcaravan.content.Ad;
import com.evrelio.nswcaravan.content.AdQueue;
import com.evrelio.nswcaravan.content.AppDetails;
import com.evrelio.nswcaravan.content.CustomEventTracker;
import com.evrelio.nswcaravan.helper.HTML5WebView;
import com.evrelio.nswcaravan.hubs.HubsArticle;
import com.evrelio.nswcaravan.hubs.HubsSection;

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
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class HubsWebViewArticleReader extends Fragment
{

	public HTML5WebView webView;

	
	private ArrayList<String> tags;
	private HubsArticle article;
	private HubsSection category;
	/**
	 * Handler that drives the back-icon polling in backchecker; null means polling is off, and
	 * backchecker checks it before posting again.
	 */
	private Handler mHandler;

    /**
     * Polls for the locally stored back-button image, since its path can be configured before the
     * file exists. Each run raises backCount before testing it, so with mInterval 2000 and
     * maxCount 15, runs 1 to 14 check the file (the first at once, the last 26 s later) and run 15
     * at 28 s stops. When the file is found it is set on the floating button and polling ends.
     */
    Runnable backchecker = new Runnable(){
        public void run() {
            backCount++;

            // Clearing mHandler also stops the repost at the end of run(), because that repost
            // only happens while the handler is non-null.
            if (backCount >= maxCount){
                mHandler = null;
                return;
            }

            PreviewApp appInfo = PreviewApp.getInstance();
        	String backIconUrl = appInfo.getAVBKImgLCL();
            ImageView menu = (ImageView) view.findViewById(R.id.hubs_webview_floating_button);
            // Uses the fragment's inflated view, so this only works after onCreateView has set it;
            // recheckbackImage is only called from there.
            if (menu != null && backIconUrl != null && !backIconUrl.equalsIgnoreCase("")){
            	File iconFile = new File(backIconUrl);
            	if (iconFile.exists()){
            		Uri iconUri = Uri.parse(backIconUrl);
            		if (menu != null) menu.setImageURI(iconUri);
                    // Drops any run already queued before the handler reference is released, so no
                    // further check fires after the icon is set.
                    if (mHandler != null) mHandler.removeCallbacks(backchecker);
                    mHandler = null;
            		return;
            	}
            }
            
            // Schedules the next attempt mInterval milliseconds later on the same handler.
            if (mHandler != null) mHandler.postDelayed(backchecker, mInterval);
        }
    };
    /**
     * Delay between back-icon checks, in milliseconds.
     */
    private int mInterval = 2000;
    private int backCount=0;
    private int maxCount = 15;
	private ImageView backButton;
	private ProgressBar loader;
	/**
	 * True while the spinner is showing for a foreground load, so a second loadArticle does not
	 * switch it on again; continueLoadingWithHTML resets it and it survives rotation through the
	 * saved state.
	 */
	private Boolean loading = false;
	/**
	 * Set when loadArticle runs before onViewCreated has found the spinner; onViewCreated only
	 * clears it.
	 */
	private Boolean needsToLoad = false;
	/**
	 * HTML of the "Up Next" block; processHtml rebuilds it for every page it makes, and
	 * loadArticle and loadNext clear it first.
	 */
	private String loadMoreString ="";
	/**
	 * Last full page given to the WebView; it is saved in onSaveInstanceState, shown again in
	 * onViewCreated, and emptied by close() so a recreated fragment starts blank.
	 */
	private String lastHtml = "";
	private ImageView floatButton;
	private Boolean internalView = false;
	private RelativeLayout containerAll;
	private Boolean addToHistory;
	
	/**
	 * Asset path of the icon in the "original article" link that is appended to text articles;
	 * onCreateView replaces it with the configured local file when that file exists.
	 */
	private String customSourceIcon = "shareWIcons/ga.png";
	
	/**
	 * Set by close() and setClosedFromInput(); onDestroy then hides the web panel and resets it.
	 */
	private Boolean closedFromUserInput;
	private Button continueBtn;
	/**
	 * True once an ad has been shown; the next loadNext then restarts the article count at zero
	 * instead of adding one.
	 */
	public Boolean adReset=false;
	/**
	 * Entry point for showing an article. It records IDs and titles for tracking, works out
	 * nextArticle (falling back to the first article of the following section), starts the
	 * background fetch, and may start a NextArticleLoader to check whether the section has more to
	 * load. Null articleIn only updates addToHistory and loadMoreString; with null catIn the
	 * current article and category are kept.
	 */
	public void loadArticle(HubsArticle articleIn, HubsSection catIn, Boolean addToHistoryIn ){
		addToHistory = addToHistoryIn;
		
		// Clears the previous article's up-next markup so it cannot leak into the new page before
		// processHtml rebuilds it.
		loadMoreString = "";
		String articleId;
		// The ID is only used for logging, so a null article or null ID is logged as the text
		// "null".
		if (articleIn != null) articleId = articleIn.article_id;
		else articleId = "null";
		if (articleId == null) articleId = "null";
		Log.e("Article Reader", "1 "+articleId);
		
		// Both inputs must be present to replace the current article and category; otherwise the
		// previous ones stay and the fetch below uses them.
		if (articleIn != null && catIn != null ){
			article = articleIn;
			category = catIn;

			currentArtID = article.getID();
			currentArtTitle = article.getTitle();
			currentCatID = category.cat_id;
			currentCatTitle = category.title;
		}
		
		if (articleIn != null){
			nextArticle = catIn.nextArticle(articleIn);
			if (nextArticle == null){
				// Finds this section's place in currentCategories by comparing category IDs; if
				// none matches it stays 0. Example: sections [A, B, C] with catIn B gives 1, so
				// the first article of C is offered next.
				int placeInList = 0;
				for (HubsSection cat : AppDetails.hubsController.currentCategories){
					if (cat.getCategoryId().contentEquals(catIn.getCategoryId())){
						placeInList = AppDetails.hubsController.currentCategories.indexOf(cat);
					}
				}
				// Falls through to no next article when catIn is the last section or the following
				// section has no article at index 0.
				if (AppDetails.hubsController.currentCategories.size() > placeInList+1
						&& AppDetails.hubsController.currentCategories.get(placeInList + 1).getArticle(0) != null){
					nextArticle = AppDetails.hubsController.currentCategories.get(placeInList + 1).getArticle(0);
					// Turns the next article's colour into an "r,g,b,0.9" string for the CSS
					// rgba() in getloadNextCatString; for example colour 0xFF336699 gives
					// "51,102,153,0.9".
					int col = nextArticle.getColor();
					int r = Color.red(col);
					int g = Color.green(col);
					int b = Color.blue(col);
					String rs = String.valueOf(r);
					String gs = String.valueOf(g);
					String bs = String.valueOf(b);
					nextCatCol = rs+",";
					nextCatCol = nextCatCol + gs + ",";
					nextCatCol = nextCatCol + bs + ",0.9";
					// Tells processHtml to draw the section-style up-next block; processHtml and
					// NextArticleLoader clear it once they have used it.
					nextCategory = true;
				}
				else {
					nextArticle = null;
				}
			}
		
		
			Log.e("Article Reader", "2");
			
			if (article != null && category!=null){
				// The spinner is turned on once per load; if the ProgressBar has not been looked
				// up yet, needsToLoad records that instead.
				if (!loading) {
					if (loader == null){
						needsToLoad = true;
					}
					else {
						loader.setVisibility(View.VISIBLE);
						loading = true;
					}
				}
				Log.e("Article Reader", " FOR THE SHOW");
				// executeOnExecutor with THREAD_POOL_EXECUTOR runs this fetch in parallel with
				// other AsyncTasks, where plain execute() would queue it behind them on the serial
				// executor.
				new ArticleLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, article);
			}
			else {
				Log.e("Hubs ArticleViewer", "The Article you tried to load was null");
			}
			
			Log.e("Article Reader", "3");
			
			// With a next article known, a section that can load more starts a NextArticleLoader
			// only while that article sits at least four places before the end of the downloaded
			// list; for example with 20 downloaded, positions up to 16 qualify.
			if (nextArticle != null){
			int size = catIn.currentDownloadedArticles();
	        	if (catIn.canLoadMore()){
	        		if (catIn.positionOfArticle(nextArticle) <= (size-4)){
	    			new NextArticleLoader().execute(0l);
	        		}
	        	}
			}
	        else {
	        	// With no next article, a NextArticleLoader with argument 1 starts when the
	        	// current article's position is within the downloaded count.
	        	int size = catIn.currentDownloadedArticles();
	        	if (catIn.canLoadMore()){
	        		if (catIn.positionOfArticle(articleIn) <= (size)){
	        			new NextArticleLoader().execute(1l);
	        		}
	        	}
	        }
		}
	}
	

	/**
	 * Both navigation methods pass straight to the WebView, so they need onCreateView to have run.
	 */
	public boolean canGoBack(){
		return webView.canGoBack();
	}
	public void goBack(){
		webView.goBack();
	}
	
	/**
	 * Stops the current load and clears the WebView's back history before pausing it, so
	 * canGoBack() is false after the fragment comes back.
	 */
	public void onPause() {
		super.onPause();
		webView.stopLoading();
		webView.clearHistory();
		webView.onPause();

	}

	public void onStart() {
		super.onStart();
	}

	/**
	 * Each resume reloads the article from the fragment arguments, so returning to this fragment
	 * fetches the article again, or reads its cached copy.
	 */
	public void onResume() {
		super.onResume();
		
		// Google Analytics screen
		AppDetails.googleScreen = "article_view";

		// Expects the keys "addToHistory", "article" and "category"; a missing boolean reads as
		// false and missing objects as null, which loadArticle tolerates.
		Bundle args = getArguments();
		if(args != null)
		{
			  Boolean ah = args.getBoolean("addToHistory");
			  HubsArticle art = (HubsArticle)args.getSerializable("article");
			  HubsSection cat = (HubsSection)args.getSerializable("category");
			  loadArticle(art, cat, ah);
		}
	}

	public void onStop() {
		super.onStop();
	}
	
	
	/**
	 * A user-initiated close hides the web panel that onCreateView showed. Any exception in this
	 * cleanup is swallowed so super.onDestroy() still runs.
	 */
	public void onDestroy() {
	    try{
	    if (closedFromUserInput){
			AppDetails.baseViewController.hideWebPanel();
			closedFromUserInput = false;
		}
	    webView.clearHistory();
	    
	    }
	    catch (Exception e){
	    	
	    }
		super.onDestroy();
	}
	
	
	/**
	 * IDs and titles of the article and section on screen, used only in tracking event texts;
	 * loadArticle updates them when given both an article and a section.
	 */
	private String currentArtID="";
	private String currentArtTitle="";
	private String currentCatID="";
	private String currentCatTitle="";

	/**
	 * Static, so every reader instance shares one tracker.
	 */
	public static CustomEventTracker eventTracker = new CustomEventTracker();
	private Boolean nextCategory = false;
	private String nextCatCol = "";
	
	private TextView adTitle;

    /**
     * Number of next-article moves since the last ad; needToShowAd compares it with the AdQueue
     * threshold.
     */
    private long articlesShown = 0;
    /**
     * Article linked from the current page's up-next block and the one preCacheNext prefetches;
     * null when nothing follows.
     */
    private HubsArticle nextArticle;
    /**
     * Fully built and image-inlined page for nextArticle; it is empty while a prefetch is pending,
     * and loadNext only uses it when it is non-empty.
     */
    private String prefetchedHtml;

	private String getloadMoreString(String artId, String imgurl, String title){
		String loadMoreString = "<br/><a href=\"nexthub://"+artId+"\"><div class='upNextContainer' style='background-image:url("+imgurl+");'><div class='upNextOverlay'><span class='upNextText'>Up Next:</span><div class='upNextTitle'>"+title+"</div></div></div></a>";
		return loadMoreString;
	}
	private String getloadNextCatString(String artId, String bkgCol, String title){
		String loadMoreString = "<br/><a href=\"nextcategory://"+artId+"\"><div class='upNextSectionContainer' style='background-color:rgba("+bkgCol+");'><div class='upNextOverlay' style='padding-left:0 !important; background:rgba("+bkgCol+");'><span class='upNextSection'>Up Next:</span><div class='upNextTitle'>"+title+"<br/><img class='downIcon' src='shareWIcons/downArrow.png'/></div></div></div></a>";
		return loadMoreString;
	}
	
	/**
	 * Receives ArticleLoader's result on the main thread: html[0] is the article body, or a video
	 * or image ID, and the optional html[1] is the description or source URL. A missing WebView
	 * gives a toast instead of a page.
	 */
	private void continueLoadingWithHTML(String... html) {
		Log.e("Article Reader", "7");
		if (webView != null){
			String add = "";
			if (html.length > 1){
				add = html[1];
				}
			
				
				// Builds the page from the fields article and nextArticle as they are now, not as
				// they were when the fetch started.
				String webString = processHtml(html[0], add, article, nextArticle);
				Log.e("Article Reader", "8");
				
				
				PreviewApp appInfo = PreviewApp.getInstance();
			    // processHtml leaves <bodycolor> and <titlecolor> placeholders inside the body and
			    // title tags; here they become inline styles or are removed. For example body
			    // colour "#333333" turns "<body <bodycolor> >" into "<body style='color:#333333;'
			    // >".
			    if (appInfo.getAVBodyCol() != null && !appInfo.getAVBodyCol().equalsIgnoreCase("")){
					webString = webString.replace("<bodycolor>", "style='color:"+appInfo.getAVBodyCol()+";'");
				}
				else {
					webString = webString.replace("<bodycolor>", "");
				}
			    
			    if (appInfo.getAVTitleCol() != null && !appInfo.getAVTitleCol().equalsIgnoreCase("")){
					webString = webString.replace("<titlecolor>", "style='color:"+appInfo.getAVTitleCol()+";'");
				}
				else {
					webString = webString.replace("<titlecolor>", "");
				}
			    // The border colour is applied by inserting a style block in place of the closing
			    // head tag, so it comes after the linked stylesheet and overrides the date-row
			    // borders.
			    if (appInfo.getAVBrdrCol() != null && !appInfo.getAVBrdrCol().equalsIgnoreCase("")){
			    	String brdr = appInfo.getAVBrdrCol();
			    	String cssToAdd = "<style>.dateTable{border-top:0;}.dateCell{border-right:1px solid"+brdr+";}.dateContainer{border-top:1px solid "+brdr+"; border-bottom:1px solid "+brdr+";}</style></head>";
			    	webString = webString.replace("</head>", cssToAdd);
			    }
				
				if (addToHistory == true){
					webView.loadDataWithBaseURL("file:///android_asset/",
							webString, "text/html", "UTF-8", "article://" + article.article_id);
				}
				else {
					webView.loadDataWithBaseURL("file:///android_asset/",
							webString, "text/html", "UTF-8", null);
				}
				Log.e("Article Reader", "9");
                // Starts fetching the following article as soon as this page has been handed over,
                // so a later up-next tap can use prefetchedHtml.
                preCacheNext();
				Log.e("Article Reader", "10");
				
			// Kept for onSaveInstanceState and for redisplay in onViewCreated.
			lastHtml = webString;
			loader.setVisibility(View.GONE);
			loading = false;
		}
		else {
			Log.e("HubsWebVArticleReader","WebView is null");
			AppDetails.writeToast("An error occurred and we could not continue opening the article");
		}
		
	}
	/**
	 * Saves the loading flag, the page HTML, the WebView state and the serialized article and
	 * section. A failure part way is only logged, and whatever was written before it stays in the
	 * bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		try {
			outState.putBoolean("loading", loading);
			outState.putString("lastHtml", lastHtml);
			webView.saveState(outState);
			outState.putByteArray("article", AppDetails.serialize(article));
			outState.putByteArray("category", AppDetails.serialize(category));
		}
		catch (Exception e){
			e.printStackTrace();
		}
		
	}
	private View view;
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// These values are read again from the same bundle in onViewCreated.
		if (savedInstanceState != null){
			lastHtml = savedInstanceState.getString("lastHtml");
			loading = savedInstanceState.getBoolean("loading");
		}
		view = inflater.inflate(R.layout.hubs_webview, container, false);
		backButton = (ImageView) view.findViewById(R.id.hubs_webview_expand_button);
		webView = (HTML5WebView) view.findViewById(R.id.hubs_webview_webview);
		// A transparent WebView lets containerAll's background show through, which the ad layout
		// in loadNext colours.
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		floatButton = (ImageView) view.findViewById(R.id.hubs_webview_floating_button);
		// Keeps the floating button drawn above the WebView in the relative layout.
		floatButton.bringToFront();
		floatButton.setVisibility(View.VISIBLE);
		topBar = view.findViewById(R.id.hubs_container);
		topBar.setVisibility(View.GONE);
		containerAll = (RelativeLayout) view.findViewById(R.id.hubs_article_list);
		continueBtn = (Button) view.findViewById(R.id.hubs_webview_continue);
		// The Continue button appears when the ad countdown ends; pressing it moves to the next
		// article and puts back the white backgrounds and the floating button that the ad layout
		// changed.
		continueBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				loadNext(false);
				continueBtn.setVisibility(View.INVISIBLE);
				adTitle.setVisibility(View.INVISIBLE);
				containerAll.setBackgroundColor(Color.WHITE);
				webView.setBackgroundColor(Color.WHITE);
				floatButton.setVisibility(View.VISIBLE);
				downArrow.setVisibility(View.INVISIBLE);
			}
		});
		// When the configured back icon already exists it is used now; otherwise backchecker polls
		// for it. An empty or null path keeps the layout's own image.
		PreviewApp appInfo = PreviewApp.getInstance();
    	String url = appInfo.getAVBKImgLCL();
    		if (url != null && !url.equalsIgnoreCase("")){
    			File file = new File(url);
    			if (file.exists()){
    				Uri rurl = Uri.parse(url);
    				floatButton.setImageURI(rurl);
    			}
    			else {
                	recheckbackImage();
    			}
    		}
		// The read-more icon replaces the default asset only when its local file exists.
		String readMoreIcon = appInfo.getRMImgLCL();
    		if (readMoreIcon != null && !readMoreIcon.contentEquals("")){
    			File f = new File(readMoreIcon);
    			if (f.exists()){
    				customSourceIcon = appInfo.getRMImgLCL();
    			}
    		}

		continueIn = (TextView) view.findViewById(R.id.hubs_webview_continue_in);
		adTitle = (TextView) view.findViewById(R.id.ad_title);
		downArrow = (TextView) view.findViewById(R.id.hubs_webview_downArrow);
		// Paired with hideWebPanel in onDestroy, which runs only after a user-initiated close.
		AppDetails.baseViewController.showWebPanel();
		
		return view;
	}

    /**
     * Creates the handler on the calling (main) thread and runs the first check at once;
     * backchecker schedules the rest.
     */
    private void recheckbackImage(){
        mHandler = new Handler();
        backchecker.run();
    }

	/**
	 * Restores WebView history and state; onViewCreated has already restored from the same bundle.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null && webView != null) {
			webView.restoreState(savedInstanceState);
		}

	}
	public void setClosedFromInput(){
		closedFromUserInput = true;
	}
	/**
	 * Marks the close as user-initiated so onDestroy hides the panel, and empties lastHtml so a
	 * recreated fragment does not redisplay the page. The fragment is then removed with slide
	 * animations. The transaction is not put on the back stack, so Back does not bring the reader
	 * back.
	 */
	public void close() {
		closedFromUserInput = true;
		lastHtml = "";
		webView.stopLoading();
		FragmentManager manager = AppDetails.baseViewController
				.getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		ft.setCustomAnimations(R.animator.slide_from_bottom,
				R.animator.slide_from_top, R.animator.slide_from_bottom,
				R.animator.slide_from_top);
		ft.remove(this);
		ft.commit();
	}
	
	
	/**
	 * Detaching and reattaching in one transaction destroys and recreates this fragment's view, so
	 * onCreateView and onViewCreated run again and lastHtml, still set, is shown again.
	 */
	public void resetFragment(){
		FragmentManager manager = AppDetails.baseViewController.getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		ft.detach(this).attach(this).commit();
	}
	
	/**
	 * Looks up the controls, configures the WebView, restores saved article and section, and
	 * redisplays lastHtml when there is one; no fetch starts here.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		//The loading spinner
		loader = (ProgressBar) view.findViewById(R.id.web_pinner);
		

		//The 'back' button
		backButton = (ImageView) view.findViewById(R.id.hubs_webview_expand_button);
		// Both the back button and the floating button end in close().
		backButton.setVisibility(View.VISIBLE);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				close();
			}
		});
		
		floatButton = (ImageView) view.findViewById(R.id.hubs_webview_floating_button);
		floatButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				// With internalView set, the button blanks the page and loads the next article two
				// seconds later; otherwise it logs a tracking event and closes the reader.
				if (internalView) {
					webView.loadUrl("about:blank");
					internalView = false;
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
				        @Override
				        public void run() {
							loadNext(false);
				        }
				    }, 2000);
					
					
				}
				else {
					if (AppDetails.trackingOn) eventTracker.trackEvent("article_closed_via_button", "User UI Action", "Article id: "+ currentArtID +","+"Article name: "+ currentArtTitle );
					close();
				}
				
				
			}
		});
		
		
		webView.setWebViewClient(setupWebViewClient());
		// JavaScript is needed for share.js in each page and for the javascript: URL that
		// NextArticleLoader uses to rewrite the up-next block.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(false);
		
		webView.getSettings().setBlockNetworkImage(false);
		webView.getSettings().setBlockNetworkLoads(false);
		
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		
		webView.getSettings().setDatabaseEnabled(true);
		// WebSQL databases go under the app's private files directory.
		webView.getSettings().setDatabasePath(this.webView.getContext().getFilesDir().getPath() + "/database");
		webView.getSettings().setDomStorageEnabled(true);

		webView.getSettings().setAppCacheEnabled(true);
		
		
	    webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setAllowFileAccess(true);
		webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		
		// On API 16 and up, pages loaded from file URLs may not read other file URLs or other
		// origins; an exception from these setters is ignored.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
		    try{
		    webView.getSettings().setAllowFileAccessFromFileURLs(false);
		    webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		    }
		    catch (Exception e){
		    	
		    }
		}

		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		
		// Rebuilds article and section from the bytes written in onSaveInstanceState; if that
		// fails they keep their current values.
		if (savedInstanceState != null) {
			//Restore our state
			try{
				article = (HubsArticle) AppDetails.deserialize(savedInstanceState.getByteArray("article"));
				category = (HubsSection) AppDetails.deserialize(savedInstanceState.getByteArray("category"));
			}
			catch (Exception e){
				e.printStackTrace();
			}
			loading = savedInstanceState.getBoolean("loading");
			lastHtml = savedInstanceState.getString("lastHtml");
			webView.restoreState(savedInstanceState);
		}

		// The bundle may lack these keys, and getString returns null then, so both are given
		// defaults before use.
		if (loading == null) loading = false;
		if (lastHtml == null) lastHtml = "";
		if (needsToLoad){
			needsToLoad = false;
		}
		// Redisplays the saved page with the article history URL, which needs article to have been
		// restored. The spinner is hidden because nothing is being fetched.
		if (!lastHtml.equalsIgnoreCase("")){
			webView.loadData(lastHtml, "text/html", "UTF-8");
			webView.loadDataWithBaseURL("file:///android_asset/",
					lastHtml, "text/html", "UTF-8", "article://" + article.article_id);
			loader.setVisibility(View.GONE);
			webView.reload();
		}
	}


	
	/**
	 * Opens the link in the YouTube app when it is installed, otherwise in whatever handles the
	 * URL.
	 */
	public static void viewYoutube(Context context, String media_url) { 
	    viewWithPackageName(context, media_url, "com.google.android.youtube"); 
	} 

	/**
	 * Restricts the VIEW intent to package_name only when that package is installed. If starting
	 * the activity throws, it tries once more without the restriction, and a second failure is
	 * thrown to the caller.
	 */
	public static void viewWithPackageName(Context context, String media_url, String package_name) { 
	    try{
	    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(media_url));
	       if(isAppInstalled(context, package_name)){
	    	 intent.setPackage(package_name);
	       }
	       context.startActivity(intent);
	    }catch(Exception e){
	    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(media_url));
		       context.startActivity(intent);
	    }
	} 

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, which is
	 * the only case mapped to false.
	 */
	public static boolean isAppInstalled(Context context, String packageName) { 
	    PackageManager pm = context.getPackageManager(); 
	    boolean installed = false; 
	    try{ 
	        pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES); 

	        installed = true; 
	    } catch (PackageManager.NameNotFoundException e) { 

	        installed = false; 
	    } 
	    return installed; 
	} 
	/**
	 * Filled on each link intercepted by shouldOverrideUrlLoading; openshare builds its fallback
	 * link from hubID, catID and artID.
	 */
	public String shareURL;
	public String hubID, artID, catID;
	/**
	 * Returns a new client each call; it reads and changes the fragment's article, category and
	 * loader fields directly.
	 */
	public WebViewClient setupWebViewClient() {
		 WebViewClient viewClient = new WebViewClient(){
			 public void onPageStarted(WebView w, String url, Bitmap favIcon){
				 if (url.contains("article://")){
					 String id = url.replace("article://", "");
					 HubsArticle art = category.getArticleWithId(id);
					 if (art != null){
						 loadArticle(art, category, false);
					 }
					 else {
                         Log.e("Web View","Closing to avoid crash");
						 close();
					 }
					 
				 }
                 // The spinner is shown at every page start and hidden in onPageFinished.
                 if (loader != null) loader.setVisibility(View.VISIBLE);
			 }
			 
			 public void onPageFinished(WebView view, String url){
				 super.onPageFinished(view, url);
                 if (loader != null) loader.setVisibility(View.INVISIBLE);
			 }
			 
			 
			 @SuppressLint("NewApi")
			 public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				 return super.shouldInterceptRequest(view, url);
			 }
			 
			 public boolean shouldOverrideUrlLoading(WebView view, String url) {
				 
				 hubID = AppDetails.hubsCode;
				 catID = category.getCategoryId();
				 artID = article.article_id;
				 // Rebuilt from hubsCode and the current section and article IDs on every
				 // intercepted link.
				 shareURL = "http://hubs.3dissue.net/" + hubID + "/section/" + catID + "/article/" + artID;
				 
				 Log.i("Hubs Article Reader", "Checking url for loading: "+url);

				 if (url.contains("http://") || url.contains("https://") || url.contains("threedissueinternal://")|| url.contains(".pdf")) {
                        String nUrl = url.replace("threedissueinternal://", "http://");
                        nUrl = nUrl.replace("threedissueinternals://","http://");
                        // PDF links are wrapped in the Google Docs embedded viewer URL, with the
                        // PDF address appended unencoded, so the viewer can show them.
                        if (nUrl.contains(".pdf")){
                            String googleDocs = "https://docs.google.com/viewer?embedded=true&url=";
                                nUrl = googleDocs+nUrl;
                            }
                        // One external viewer fragment is kept on hubsArticleFragment and reused.
                        // executePendingTransactions makes isAdded() reflect transactions
                        // committed earlier.
                        if (AppDetails.hubsArticleFragment.externalArticleViewer == null) {
                            AppDetails.hubsArticleFragment.externalArticleViewer = new HubsExternalLinkWebView();
                        }
                        FragmentManager manager = AppDetails.baseViewController.getSupportFragmentManager();
                        manager.executePendingTransactions();
                        FragmentTransaction ft = manager.beginTransaction();
                        AppDetails.hubsArticleFragment.externalArticleViewer.stringToLoad = nUrl;
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.setCustomAnimations(R.animator.slide_in_left,R.animator.slide_out_right, R.animator.slide_in_left, R.animator.slide_out_right);
                        // On first use the viewer is added to baseView and tracked; later it is
                        // only shown. The back-stack entry lets Back dismiss it.
                        if (!AppDetails.hubsArticleFragment.externalArticleViewer.isAdded()) {
                            ft.add(R.id.baseView, AppDetails.hubsArticleFragment.externalArticleViewer, "ext_article_view");
                                if (AppDetails.trackingOn) eventTracker.trackEvent("ext_link_opened", "User UI Action", "Url: "+ url );
	                        }
                        else {
                            ft.show(AppDetails.hubsArticleFragment.externalArticleViewer);
	                        }
                        ft.addToBackStack("ext_article_view");
                        ft.commit();
					return true;
				}
				else if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri
							.parse(url));
					startActivity(intent);
				}
				else if (url.contains("article://")){
					String id = url.replace("article://", "");
					HubsArticle art = category.getArticleWithId(id);
					if (art != null){
						loadArticle(art, category, false);
					}
					else {
						close();
					}
				}
				else if (url.contains("file://") && !url.contains("file:///")){
					// Host-style file links are not followed
				}
				else if (url.contains("nexthub://")|| url.contains("nextcategory://")){
					loadNext(url.contains("nextcategory://"));
					String nextArtID = article.getID();
					String nextArtName = article.title;
					String prevArtID = currentArtID;
					String prevArtName = currentArtTitle;
					String sectionID = category.cat_id;
					String sectionName = category.title;
					if (AppDetails.trackingOn) {
	 					eventTracker.trackEvent("article_via_upnext", "User UI Action", 
	 							  "Article id: "+ nextArtID + "," +
	 							  "Article name: "+ nextArtName + "," +
	 							  "Previous article id: "+ prevArtID + "," +
	 							  "Previous article name: "+ prevArtName + "," +
	 							  "Section id: "+ sectionID + "," +
	 							  "Section name: "+ sectionName
	 							  );
	 					if (category.cat_id != currentCatID)
	 						eventTracker.trackEvent("section_via_upnext", "User UI Action", 
	 							  "Section id: "+ category.cat_id + "," +
	 							  "Section name: "+ category.title + "," +
	 							  "Previous section id: "+ currentCatID + "," +
	 							  "Previous section name: "+ currentCatTitle
	 							  );
					}
				}
				else if (url.contains("sharetime://")){
				    openshare();
				    if (AppDetails.trackingOn) eventTracker.trackEvent("article_share_pressed", "User UI Action", "Article id: "+ currentArtID +","+"Article name: "+ currentArtTitle );
				}
				else if (url.contains("threedissueinternal://")){
					String u = url;
					u = u.replace("threedissueinternal://", "http://");

					Log.i("Hubs Article Reader", "Found external link: "+u);
					startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(u)));

				}
                else if (url.contains("threedissueinternals://")){
                    String u = url;
                    u = u.replace("threedissueinternals://", "https://");

                    Log.i("Hubs Article Reader", "Found external link: "+u);
                    startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(u)));

                }
				else if (url.contains("youtube.com")){

					viewYoutube(AppDetails.baseViewController, url);  

				}
				else if (url.contains("player.vimeo")){
					 Intent vimio = new Intent(Intent.ACTION_VIEW); 
					 vimio.setData(Uri.parse(url)); 
					 startActivity(vimio);
				}
				else {
                    // Links matching no scheme above load inside this WebView.
                    view.loadUrl(url);
                }
				
				
				return true;
			}
			
			
			
			
			@Override 
			public void onLoadResource(WebView view, String url){
				if (url.contains("file://") && !url.contains("file:///")){
					url = url.replace("file://", "http://");
				}
				super.onLoadResource(view, url);
			}

		 };
	 return viewClient;
		 
	}
	
	/**
	 * Shares a plain-text link: the article's optionUrl, or else a hub address built from the IDs
	 * captured in shouldOverrideUrlLoading. The article title is the subject. Any exception is
	 * only logged.
	 */
	protected void openshare() {
		try {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);

			String link = article.optionUrl;
			if (link ==  null || link.equalsIgnoreCase("")){
				link = "http://hubs.3dissue.net/" + hubID+"/section/"+catID+"/article/"+artID;
			}
			
			
			sendIntent.setType("text/plain");
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, article.title);
			sendIntent.putExtra(Intent.EXTRA_TEXT, link);

			String title = "Share article with";
			Intent chooser = Intent
					.createChooser(sendIntent, title);

			startActivityForResult(chooser, SHARE_REQUEST);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * SHARE_REQUEST is the request code onActivityResult matches for the share chooser; the two
	 * result constants are the codes it accepts.
	 */
	private static final int SHARE_REQUEST = 1;
	private static final int RESULT_OK = 1;
	private static final int RESULT_CANCELLED = 0;

	public static Toast m_currentToast;

	private TextView continueIn;

	private TextView downArrow;

	/**
	 * After the share chooser returns with result code 1 or 0, the fragment's view is rebuilt
	 * through reloadPage.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SHARE_REQUEST) {
			if (resultCode == RESULT_OK || resultCode == RESULT_CANCELLED) {

				
				Log.d("", "");
				reloadPage();

			}
		}
	}
	

	public void reloadPage(){
		 resetFragment();
	}
	/**
	 * An ad is due once articlesShown has reached the AdQueue threshold and the queue has an ad
	 * for this section's title. Example: with threshold 3 the third loadNext after a reset counts
	 * 3 and shows an ad.
	 */
	private Boolean needToShowAd(){
		AdQueue aq = AdQueue.getInstance();
		long afterArt = aq.showAdAfterNArticles();
		if (articlesShown >= afterArt){
			return aq.hasAdsForSection(category.getTitle());
		}
		return false;
	}

    /**
     * Runs for (numSecs + 1) seconds and ticks every second, showing the remaining whole seconds;
     * a timeout of 5 gives a 6000 ms timer. When it finishes the countdown text is hidden and
     * Continue appears.
     */
    private void adCountDown(long numSecs){
            new CountDownTimer((numSecs +1) * 1000, 1000) {

                public void onTick(long millisUntilFinished) {
                    continueIn.setVisibility(View.VISIBLE);
                    continueIn.setText("Seconds remaining: " + millisUntilFinished / 1000);
                }

                public void onFinish() {
                    continueIn.setVisibility(View.INVISIBLE);
                    continueBtn.setVisibility(View.VISIBLE);
                }
            }.start();

    }
	
	/**
	 * Starts the ad's countdown as a side effect. The page uses the landscape image in landscape
	 * and the portrait image otherwise, and wraps it in a link to the ad URL, which
	 * shouldOverrideUrlLoading then handles.
	 */
	private String getAdHtml(Ad adIn){
		adCountDown(adIn.getTimeout());
        String adHtml = "<html><body><div align='center' style='max-height: 80% !important; max-width:100% !important; display: block;margin-left: auto;margin-right: auto;'><a href='"+adIn.getUrl()+"'><img width='100%' height='100%' src='"+adIn.getSourceL()+"'/></a></div></body></html>";
        if (!AppDetails.landscape){
            adHtml = "<html><body><div align='center' style='max-height: 80% !important;'><a href='"+adIn.getUrl()+"'><img width='100%' height='100%' src='"+adIn.getSourceP()+"'/></a></div></body></html>";
		}

		return adHtml;
	}
	
	private View topBar;
	/**
	 * Moves to the next article in one of three ways: an ad page when one is due; a fresh fetch
	 * through loadArticle when nothing is prefetched and the section stays the same; or the
	 * prefetched page, or the first article of the next section.
	 */
	private void loadNext(Boolean entersNextCategory){
        // After an ad the count restarts at 0 instead of going up. With threshold 3, calls one to
        // three count 1, 2, 3 and the third shows an ad; the Continue press resets to 0 and loads
        // the article.
        if (adReset){
            articlesShown = 0;
            adReset = false;
        } else {
            articlesShown += 1;
        }
        if (AppDetails.isAdEnabled && needToShowAd()){
            // Blanks the page and measures the WebView so it can slide up from its own height. It
            // stops 14 px down in landscape and 180 px down in portrait, and fillAfter keeps that
            // offset while the ad shows.
            webView.loadUrl("about:blank");
            webView.measure(webView.getWidth(), webView.getHeight());
            float amount = webView.getMeasuredHeight();

            adTitle.setVisibility(View.VISIBLE);
            TranslateAnimation slide;
            if (AppDetails.landscape){
                slide = new TranslateAnimation(0,0,amount,14 );
            } else {
                slide = new TranslateAnimation(0,0,amount,180 );
            }

            slide.setDuration(900);
            slide.setFillAfter(true);

            webView.startAnimation(slide);

            AdQueue adQueue = AdQueue.getInstance();
            Ad adUp = adQueue.getNextAdForSection(category.getTitle());
            webView.loadDataWithBaseURL("file:///android_asset/", getAdHtml(adUp), "text/html", "UTF-8", "advert://");
            adTitle.setTextColor(Color.parseColor(adUp.getTextColour()));
            adTitle.setText(adUp.getHeadText());
            continueBtn.setTextColor(Color.parseColor(adUp.getTextColour()));
            downArrow.setTextColor(Color.parseColor(adUp.getTextColour()));
            downArrow.setVisibility(View.VISIBLE);
            continueBtn.setText(adUp.getSkipText());
            containerAll.setBackgroundColor(Color.parseColor(adUp.getBackground()));
            webView.setBackgroundColor(Color.parseColor(adUp.getBackground()));
            floatButton.setVisibility(View.INVISIBLE);
            adReset = true;

        } else if ((prefetchedHtml == null || prefetchedHtml.equalsIgnoreCase("")) && !entersNextCategory){
            loadArticle(nextArticle, category, true);
        } else {

            // Same slide-in as for the ad, but ending at offset 0 so the article fills the view.
            webView.loadUrl("about:blank");
            webView.measure(webView.getWidth(), webView.getHeight());
            float amount = webView.getMeasuredHeight();

            TranslateAnimation slide = new TranslateAnimation(0,0,amount,0 );
            slide.setDuration(900);
            slide.setFillAfter(true);

            webView.startAnimation(slide);

            // The section's index in getCategories(); entering the next section uses index + 1.
            final int index = AppDetails.hubsController.getCategories().indexOf(category);
            HubsSection sectionToLoad;
            if (entersNextCategory){
                sectionToLoad = AppDetails.hubsController.getCategoryAtIndex(index + 1);
            } else {
                sectionToLoad = category;
            }

            // Entering a new section makes its first article the target.
            if (entersNextCategory){
                nextArticle = sectionToLoad.getArticle(0);
            }
            category = sectionToLoad;
            addToHistory = true;

            loadMoreString = "";

            // The target becomes the current article only when there is one; otherwise article
            // stays as it was.
            if (nextArticle != null && category != null) {
                article = nextArticle;
            }

            if (article != null)
            {
                // Recomputes the article after the new current one and may start a
                // NextArticleLoader, under the same position rules as loadArticle.
                nextArticle = sectionToLoad.nextArticle(article);
                if (nextArticle != null) {
                    int size = sectionToLoad.currentDownloadedArticles();
                    if (sectionToLoad.canLoadMore()) {
                        if (sectionToLoad.positionOfArticle(nextArticle) <= (size - 4)) {
                            new NextArticleLoader().execute(0l);
                        }
                    }
                } else {
                    int size = sectionToLoad.currentDownloadedArticles();
                    if (sectionToLoad.canLoadMore()) {
                        if (sectionToLoad.positionOfArticle(article) <= (size)) {
                            new NextArticleLoader().execute(1l);
                        }
                    }
                }
            }
            if (article != null && sectionToLoad != null) {
                if (!loading) {
                    if (loader == null) {
                        needsToLoad = true;
                    } else {
                        loader.setVisibility(View.VISIBLE);
                        loading = true;
                    }
                }
                // Applies the same colour and border substitutions to prefetchedHtml that
                // continueLoadingWithHTML applies to a freshly fetched page.
                PreviewApp appInfo = PreviewApp.getInstance();

                if (appInfo.getAVBodyCol() != null && !appInfo.getAVBodyCol().equalsIgnoreCase("")) {
                    prefetchedHtml = prefetchedHtml.replace("<bodycolor>", "style='color:" + appInfo.getAVBodyCol() + ";'");
                } else {
                    prefetchedHtml = prefetchedHtml.replace("<bodycolor>", "");
                }

                if (appInfo.getAVTitleCol() != null && !appInfo.getAVTitleCol().equalsIgnoreCase("")) {
                    prefetchedHtml = prefetchedHtml.replace("<titlecolor>", "style='color:" + appInfo.getAVTitleCol() + ";'");
                } else {
                    prefetchedHtml = prefetchedHtml.replace("<titlecolor>", "");
                }
                if (appInfo.getAVBrdrCol() != null && !appInfo.getAVBrdrCol().equalsIgnoreCase("")) {
                    String brdr = appInfo.getAVBrdrCol();
                    String cssToAdd = "<style>.dateTable{border-top:0;}.dateCell{border-right:1px solid" + brdr + ";}.dateContainer{border-top:1px solid " + brdr + "; border-bottom:1px solid " + brdr + ";}</style></head>";
                    prefetchedHtml = prefetchedHtml.replace("</head>", cssToAdd);
                }

                // In the same section the prefetched page is shown directly and the following one
                // is prefetched. A new section goes through loadArticle, which fetches the article
                // with the new section.
                if (entersNextCategory == false) {
                    webView.loadDataWithBaseURL("file:///android_asset/", prefetchedHtml, "text/html", "UTF-8", "article://" + article.article_id);
                    preCacheNext();
                } else {
                    loadArticle(article, sectionToLoad, false);
                }
            }
        }
	}
	
	/**
	 * Empties prefetchedHtml first, so loadNext cannot show a page built for an earlier next
	 * article while the new prefetch runs. This loader uses plain execute(), unlike the
	 * thread-pool fetch in loadArticle.
	 */
	private void preCacheNext(){
        prefetchedHtml = "";
        if (nextArticle != null){
            ArticleLoader loader=new ArticleLoader();
            loader.preCache = true;
            loader.execute(nextArticle);
        }
	}
	
	/**
	 * Downloads the images in a built page in the background and puts them inline; the result
	 * becomes prefetchedHtml through postImageCache, and a null result is dropped.
	 */
	private class ImageCacher extends AsyncTask<String, String, String>
    {

        @Override
        protected String doInBackground(String... params)
        {
            String html = cacheImages(params[0]);
            return html;
        }

        @Override
        protected void onPostExecute(String html)
        {
            if (html != null){
                postImageCache(html);
            }
        }
        Pattern pattern;
        ArrayList<String>allMatches ;
        private String cacheImages(String html) {
        	String output = html;
        	// Only src attributes are matched, so CSS background images in url(...) stay remote.
        	pattern = Pattern.compile("src\\s*=\\s*['\"]([^'\"]+)['\"]", Pattern.CASE_INSENSITIVE);
            allMatches = new ArrayList<String>();
            Matcher matcher = pattern.matcher(output);
            while (matcher.find()) {
                allMatches.add(matcher.group());
            }
            for (String imgSrc : allMatches){
                if (imgSrc.contains("http")){
                	imgSrc = imgSrc.replace("src=", "").replace("\"", "").replace("'", "").replace(">", "").replace("<", "");
                	String newURL = imgSrc;
                	// A URL containing both ".png" and ".jpg" is treated as PNG by the test below.
                	if (newURL.contains(".png") || newURL.contains(".jpg")){
                	Log.e("Image Cacher", "Found URL"+newURL);

                		try {
                		    URL url = null;
                			url = new URL(newURL);
                		    URLConnection conn = url.openConnection();
                		    InputStream is = conn.getInputStream();

                		    Bitmap bmp = BitmapFactory.decodeStream(is);
                		
                		
                		    if (newURL.contains(".png")){
                		    	String base = AppDetails.encodeTobase64PNG(bmp);
                			    newURL = "data:image/png;base64,"+base;
                		    }
                		    else {
                		    	String base = AppDetails.encodeTobase64JPEG(bmp);
                			    newURL = "data:image/jpeg;base64,"+base;
                		    }
                		    // A failed download or decode leaves that URL as it was and moves on
                		    // to the next one.
                		    output = output.replace(imgSrc, newURL);
                		} catch (Exception e) {
                			
                		}
                	}
                }
            }

			return output;
		}
    	}
	
	/**
	 * Fetches one article's content. A normal run shows it through continueLoadingWithHTML; with
	 * preCache set the result goes to postPreCache instead. extraData is filled in the background
	 * by getSavedHtml or getHtml and read in onPostExecute.
	 */
	private class ArticleLoader extends AsyncTask<HubsArticle, String, String> {
		private HubsArticle inputArticle;
		private String extraData;
		private Boolean preCache = false;
		@Override
		protected void onPreExecute() {
			Log.e("Article Reader", "onPre called");
		}

		@Override
		protected String doInBackground(HubsArticle... params) {
			Log.e("Article Reader", "4");
			
			// SlideShare items are requested with an "s" after the ID; for example "123" becomes
			// "123s".
			inputArticle = params[0];
			String id = inputArticle.article_id;
			if (inputArticle.contentType != null){
				if (inputArticle.contentType.equals("slideshare")) id = id+"s";
			}

			// The request path uses the fragment's current category field, not the article's own
			// categoryId.
			String jsonUrl = AppDetails.hubsEndpoint() + AppDetails.hubsCode+ "/section/"+ category.getCategoryId()+"/article/"+id+"?appkey="+AppDetails.appkey;
			String html = "";
			// Cache files are named "<categoryId>_<article_id>", for example "12_345". In offline
			// mode, or when that file exists, the saved copy is read; the network is tried only
			// when that read produced nothing and a network is available.
			if (AppDetails.loadOfflineApp || cachedHtmlExists(inputArticle.categoryId+"_"+inputArticle.article_id)){
				html = getSavedHtml(inputArticle.categoryId+"_"+inputArticle.article_id, inputArticle.contentType);
				if (AppDetails.isNetworkAvailable(AppDetails.appContext)){
					if (html == "")	html = getHtml(jsonUrl);
				}
			}
			else {
				html = getHtml(jsonUrl);
			}
			Log.e("Article Reader", "5");
			
			return html;
		}
		
		@Override
		protected void onProgressUpdate(String... string) {

		}

		@Override
		protected void onPostExecute(String html) {
			Log.e("Article Reader", "6");
			if (html != null && !preCache) {
				continueLoadingWithHTML(html, extraData);
			} else if (inputArticle.contentType.equalsIgnoreCase("facebook") || inputArticle.contentType.equalsIgnoreCase("twitter") || inputArticle.contentType.equalsIgnoreCase("google")){
				if (!preCache){
					continueLoadingWithHTML(html, extraData);
				}
				else {
					postPreCache(html, extraData);
				}
			}
			else if (html != null && preCache){
				postPreCache(html, extraData);
			}
			else if (!preCache){
				if (inputArticle != null){
					Toast.makeText(AppDetails.baseViewController.getBaseContext(), R.string.article_fail, Toast.LENGTH_SHORT)
							.show();
					setClosedFromInput();
					close();
				}
			}
			
		}
		/**
		 * Looks in the app's private files directory, where saveHtml writes.
		 */
		private Boolean cachedHtmlExists(String fileName){
			File file = AppDetails.appContext.getFileStreamPath(fileName);
			return file.exists();
		}

		/**
		 * Reads the single serialized String in the cache file. A JSON item gives its content
		 * field by type: yt_video_id for youtube, video_id for vimeo, image for slideshare, bodyZ
		 * otherwise. extraData is the url for articles and google-alerts, or the description. A
		 * type outside the six handled below returns "".
		 */
		private String getSavedHtml(String fileName, String type){
			String html = "";
			File file = AppDetails.appContext.getFileStreamPath(fileName);
			if (file.exists()){
				ObjectInput input = null;
				InputStream inputStream = null; 
				try {
					inputStream = AppDetails.appContext.openFileInput(fileName);
					input = new ObjectInputStream(inputStream);

					String readIn = (String)input.readObject();
					// A saved article (getHtml, DownloadService) holds its whole "item": take what getHtml takes
					if (readIn.startsWith("{")){
						// Example: type "vimeo" with {"video_id":"77","description":"d"} gives
						// readIn "77" and extraData "d".
						JSONObject item = new JSONObject(readIn);
						readIn = item.optString(type.equals("youtube") ? "yt_video_id" : type.equals("vimeo") ? "video_id" : type.equals("slideshare") ? "image" : "bodyZ");
						extraData = item.optString(type.equals("articles") || type.equals("google-alerts") ? "url" : "description");
					}
					// For articles the first img tag's text is removed wherever it occurs, and a
					// link to the original source using customSourceIcon is appended.
					if (type.equals("articles")){
						 String additional = "<div style='width:100% !important; height:26px !important;'><a href='"+extraData+"' class='stealth'><img class='orgArticleAlert' src='"+customSourceIcon+"'/></a></div>";
						 html = readIn;
						 String patternStr = "[<](/)?img[^>]*[>]";
						 Pattern pattern = Pattern.compile(patternStr);
						 Matcher matcher = pattern.matcher(html);
						 // Strip the first image tag
						 if(matcher.find()) {
						     // replace() removes every copy of this exact tag text, not just the
						     // first match.
						     String imageTag = matcher.group(0);
						     html = html.replace(imageTag, "");
						 }
						 html = html+additional;
					}
					else if (type.equals("email")){ 
						html = readIn;
						extraData = "";
					}
					else if (type.equals("google-alerts"))
					{
						html = readIn;
						String additional = "<div style='width:100% !important; height:26px !important;'><a href='"+extraData+"' class='stealth'><img class='orgArticleAlert' src='"+customSourceIcon+"'/></a></div>";
					    // replaceFirst removes only the first img tag.
					    html = html.replaceFirst("[<](/)?img[^>]*[>]", "");
					    html = html + additional;
					    Log.d("GoogleAlerts HTML:", html);
					}
					else if (type.equals("youtube")){
						html = readIn;
					}
					else if (type.equals("vimeo")){
						html = readIn;
					}
					else if (type.equals("slideshare")){
						html = readIn;
					}
				}

			catch(FileNotFoundException e) {
			Log.e("AppDetails.load", "Error loading application data from file. FileNotFound error.");
			}
			catch(ClassNotFoundException e) {
			Log.e("AppDetails.load", "Error loading application data from file. ClassNotFound error.");
			}
			catch(IOException e) {
				Log.e("AppDetails.load", "Error loading application data from file. IO error.");
			}
			catch(JSONException e) {
				Log.e("AppDetails.load", "Error reading a prefetched article.");
			}
			finally {
				// The object stream is closed only when the file stream was opened.
				try {
					if (inputStream != null) {
						inputStream.close();
						if (input != null) input.close();
					}
				}
				catch(IOException e) {
					Log.e("AppDetails.load", "Error closing application file  after loading data. IO error.");
				}
			}
		}
		return html;
	}
	/**
	 * Writes the string as one serialized object into a private file, replacing any earlier copy;
	 * getSavedHtml reads it back the same way.
	 */
	private void saveHtml(Context context, String htmlIn,  String nameIn) {
	    OutputStream outputStream = null;
	    ObjectOutput output = null;
	    try {
        	outputStream = context.openFileOutput(nameIn, Context.MODE_PRIVATE);
            output = new ObjectOutputStream(outputStream);
            output.writeObject(htmlIn);
        }
        catch(IOException e) {
        	Log.e("Article save", "Error saving article IO error."+e.getMessage());
            e.printStackTrace();
        }
        finally {
            try {
                outputStream.close();
                output.close();
            }
            catch(IOException e) {
            	Log.e("Article save", "Error closing application file after saving data. IO error."+e.getMessage());
            	Log.i("Article save", "Save unsuccessful");
            }
        }
        Log.i("Article save", "Save successful");
    }
	/**
	 * GETs the article JSON and takes its "item" object. The html and extraData come out by
	 * content type, in the same shapes getSavedHtml produces. A non-200 status or any exception
	 * returns null, as does an empty result, which includes types with no branch below.
	 */
	private String getHtml(String urlString){
		URL url = null;
		String html = "";
		String item = "";
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			String jsonString = null;
			StringBuilder stringbuilder = new StringBuilder();
			connection.setRequestProperty("User-Agent", "3dissue-hubs-app");

			connection.setRequestProperty("Accept","application/json");
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.connect();

	        int statusCode = connection.getResponseCode();
	        // The body is read line by line and joined without line breaks, which changes nothing
	        // for JSON parsing.
	        if (statusCode == 200) {
				InputStream inputStream = connection.getInputStream();
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					stringbuilder.append(line);
				}
				jsonString = stringbuilder.toString();
				JSONObject jObject  = new JSONObject(jsonString);
				JSONObject obj = (JSONObject) jObject.get("item");
				item = obj.toString();
				connection.disconnect();
				// inputArticle was set in doInBackground before this call, so its contentType
				// picks the branch.
				if (inputArticle.contentType.equals("articles")){
					 extraData = obj.get("url").toString();
					 String additional = "<div style='width:100% !important; height:26px !important;'><a href='"+extraData+"' class='stealth'><img class='orgArticleAlert' src='"+customSourceIcon+"'/></a></div>";
					 html = obj.get("bodyZ").toString();
					 Pattern pattern = Pattern.compile("[<](/)?img[^>]*[>]");
					 Matcher matcher = pattern.matcher(html);
					 // Strip the first image tag
					 if(matcher.find()) {
					     String imageTag = matcher.group(0);
					     String iurl = article.imageURL;
					     html = html.replace(imageTag, "");
					 }
					 html = html+additional;
				}
				else if (inputArticle.contentType.equals("email")){
					html = obj.get("bodyZ").toString();
					extraData = "";
				}
				else if (inputArticle.contentType.equals("google-alerts")){
					 extraData = obj.get("url").toString();
					 String additional = "<div style='width:100% !important; height:26px !important;'><a href='"+extraData+"' class='stealth'><img class='orgArticleAlert' src='"+customSourceIcon+"'/></a></div>";
					 html = obj.get("bodyZ").toString();
					 html = html.replaceFirst("[<](/)?img[^>]*[>]", "");
					 html = html + additional;
					 Log.d("GoogleAlerts HTML:", html);
				}
				else if (inputArticle.contentType.equals("youtube")){
	 				html =obj.get("yt_video_id").toString();
	 				extraData = obj.get("description").toString();
				}
				else if (inputArticle.contentType.equals("vimeo")){
	 				html =obj.get("video_id").toString();
	 				extraData = obj.get("description").toString();
				}
				else if (inputArticle.contentType.equals("slideshare")){

					html = obj.get("image").toString();
					extraData = obj.get("description").toString();
				}
	        }
	        else {
	        	connection.disconnect();
	        	return null;
	        }
		} catch (Exception e) {
			return null;
		}
		// An empty result is turned into null, so onPostExecute treats it as a failure for most
		// types.
		if (html.equalsIgnoreCase("")){
			html = null;
		}
		else {
			String fName = inputArticle.categoryId +"_" + inputArticle.article_id;

			// The whole item is saved, as DownloadService saves it, so getSavedHtml makes the same
			// html and extra data from it
			if (AppDetails.isNetworkAvailable(AppDetails.appContext)) {
				// The whole item is cached only while a network is available, under the same name
				// cachedHtmlExists looks for.
				saveHtml(AppDetails.appContext, item, fName);
            }
		}
		return html;
	}
	}

	/**
	 * Builds the next article's page with the article after it as its up-next target, then inlines
	 * its images. processHtml also overwrites loadMoreString and clears nextCategory when it uses
	 * that flag.
	 */
	private void postPreCache(String...html){
		String add = "";
		if (html.length > 1){
			add = html[1];
			}
		
			
			String webString = processHtml(html[0], add, nextArticle, category.nextArticle(nextArticle));
			new ImageCacher().execute(webString);
		
	}
	/**
	 * Stores the finished page for loadNext to use.
	 */
	private void postImageCache(String...html){
		prefetchedHtml = html[0];
	}

	
	@SuppressLint({ "DefaultLocale", "SimpleDateFormat" })
	private String processHtml(String html, String add, HubsArticle article, HubsArticle nextArticle){
		String origDate = article.getDate();
		String topImage = "";
		String fontcss = "<style type='text/css'>@font-face {font-family:'Roboto-Black';src: url('fonts/Roboto-Black.ttf');}@font-face {font-family:'Roboto-Light';src: url('fonts/Roboto-Light.ttf');}@font-face {font-family:'Roboto-Bold';src: url('fonts/Roboto-Bold.ttf');  font-weight: bold;}@font-face {font-family:'Arimo';src: url('fonts/Arimo-Regular.ttf');}</style>";
		// The div with id 'upnext' is always written, even empty, because NextArticleLoader
		// replaces its inner HTML by that ID.
		if (nextArticle != null){
			String imgurl = "";
			if (nextArticle.getImageURI() != null)
			imgurl = nextArticle.getImageURI().toString();
			loadMoreString = "";
			if (!nextCategory){
			loadMoreString = "<div id='upnext'>" + getloadMoreString(nextArticle.getID(), imgurl, nextArticle.getTitle()) +"</div>";
			}
			else {
				loadMoreString = "<div id='upnext'>" + getloadNextCatString(nextArticle.getID(), nextCatCol, nextArticle.getTitle()) +"</div>";
				nextCategory = false;
			}
		}
		else {
			loadMoreString = "<div id='upnext'></div>";
		}
		// Removes "th " from the date; for example "5th March" becomes "5 March", while "1st" is
		// left as it is.
		String finalDate = origDate.replace("th ", " ");
		String headerString;
		// An image URL containing "//" gives a coloured title bar on phones for non-video types.
		// Tablets, video types and articles without an image get the section name above the title.
		if (article.getImageURI() != null && article.getImageURI().toString().contains("//")){
			if (AppDetails.isTablet){
				headerString = "<div class='headContainer2'><div style='padding-bottom:26px;'><div class=\"catname\" style='color:"+category.colorString+" !important; padding-top:55px;'>"+category.getTitle()+"</div><div class=\"arttitle\" <titlecolor> >"+article.title+"</div></div></div>";
			}
			else {
			if (!article.contentType.equalsIgnoreCase("youtube") && !article.contentType.equalsIgnoreCase("vimeo") && !article.contentType.equalsIgnoreCase("slideshare")){
			headerString = "<div class='headContainer'><div style='background-color:"+category.colorString+" !important; padding-left:4px;'><div class='headTextContainer'><div class=\"arttitle\" <titlecolor> >"+article.title+"</div></div></div></div>";
			}
			else{
				headerString = "<div class='headContainer2'><div style='padding-bottom:1px;'><div class=\"catname\" style='color:"+category.colorString+" !important; padding-top:55px;'>"+category.getTitle()+"</div><div class=\"arttitle\" <titlecolor> >"+article.title+"</div></div></div>";
			}
			}
		}
		else{
			headerString = "<div class='headContainer2'><div style='padding-bottom:1px;'><div class=\"catname\" style='color:"+category.colorString+" !important; padding-top:55px;'>"+category.getTitle()+"</div><div class=\"arttitle\" <titlecolor> >"+article.title+"</div></div></div>";
		}
		
		
		// The share link is the article's optionUrl when set, else an address built from the
		// endpoint, hub code and IDs.
		String link;
		if (article.optionUrl != null && !article.optionUrl.equalsIgnoreCase("")){
			link = article.optionUrl;
		}
		else {
			link = AppDetails.hubsEndpoint() + AppDetails.hubsCode + "/section/" + category.getCategoryId() + "/article/" + article.getID();
		}
		String imgUrl = "";
		if (article.imageURL != null && !article.imageURL.equalsIgnoreCase("")){
			imgUrl = article.imageURL;
		}
		// The whole parameter string is URL-encoded, so "&media=" and "&description=" end up
		// inside one encoded value.
		String urlParams = link + "&media=" +imgUrl + "&description=" + article.summary;
		try {
			urlParams = URLEncoder.encode(urlParams, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	
	String f = "<td class='dateCell'><a class='stealth' href='fbshare://"+article.getID()+"'><img class='Tableicon' src='shareWIcons/sc_facebook.png'/></a></td>";
	String t = "<td class='dateCell'><a class='stealth' href='tweet://"+article.getID()+"'><img class='Tableicon' src='shareWIcons/sc_twitter.png'/></a></td>";
	String g = "<td class='dateCell'><a class='stealth'" + "href='https://plus.google.com/share?url="+link+"'><img class='Tableicon' src='shareWIcons/sc_google.png'/></a></td>";
	String p = "<td class='dateCell'><a class='stealth' href='http://pinterest.com/pin/create/button/?url="+urlParams+"'><img class='Tableicon' src='shareWIcons/sc_pinterest.png'/></td>";
	
	String shiftTables = "<div class='sharediv' id='sharePanel'><table class='dateTable' height='100%%'><tr class='dateRow'>" +"</tr></table></div>";
	
	String dateString;
	// An optionUrl containing "//" adds a third cell that links to the original article.
	if (article.optionUrl != null && article.optionUrl.contains("//")){
		dateString = "<div id='mainDiv' class='dateContainer'><div class='tableHolder' id='tablePanel'><table class='dateTable' height='100%'><tr class='dateRow'><td class='dateCell' style='padding-right:17px;'><img class='Tableicon' src='shareWIcons/calendar.png' style='margin-left:0px !important;'/>"+finalDate+"</td><td class='dateCell' ><a href='sharetime://"+article.article_id+"' class='stealth'><img class='Tableicon' src='shareWIcons/share_android.png'/></a></td><td class='dateCell'>" +"<a class='stealth' href='" + article.optionUrl + "'><img class='Tableicon' src='shareWIcons/original_article.png'/></a>"+ "</td></tr></table></div>"+ shiftTables +"</div>";
	}
	else {
		dateString = "<div id='mainDiv' class='dateContainer'><div class='tableHolder' id='tablePanel'><table class='dateTable' height='100%'><tr class='dateRow'><td class='dateCell' style='padding-right:17px;'><img class='Tableicon' src='shareWIcons/calendar.png' style='margin-left:0px !important;'/>"+finalDate+"</td><td class='dateCell'><a href='sharetime://"+article.article_id+"' class='stealth'><img class='Tableicon' src='shareWIcons/share_android.png'/></a></td></tr></table></div>"+ shiftTables +"</div>";
	}
	String cssName;
	// Video and slide types get no top image; for others the "tdinoscale " marker is removed from
	// the image URL.
	if (article.imageURL != null && !article.imageURL.equalsIgnoreCase("")){
	
	if (!article.contentType.equalsIgnoreCase("youtube") && !article.contentType.equalsIgnoreCase("vimeo") && !article.contentType.equalsIgnoreCase("slideshare")) {
		String image = article.imageURL.replaceAll("tdinoscale ", "");
		topImage = "<div class='topImage' style=\"background-image:url("+image+");\"></div>";
	}
	}

	
	
	// Video boxes are 100% wide and 280px tall on phones and portrait 7-inch tablets, and 480px
	// tall on other tablets.
	Boolean overRide = false;
	String vidWidth = "100%";
	String vidHeight = "280px";

	if (AppDetails.isTablet){	
		if (AppDetails.is7inchTablet && !AppDetails.landscape){
			vidHeight = "280px";
		}
		else {
			vidHeight = "480px";
		}
	}
	
	// On tablets, text types get an inline image box before the body; 10-inch tablets cap its
	// height.
	if (article.contentType.equalsIgnoreCase("articles") || article.contentType.equalsIgnoreCase("email") || article.contentType.equalsIgnoreCase("google-alerts")){
		if (AppDetails.isTablet ){
			String image = "";
			if (article.imageURL != null){
				image = article.imageURL.replace("tdinoscale ","");
			}
			String inlineimage;
			if (AppDetails.is10inch){
				 inlineimage = "<div class='inlineImagebox' style='max-height: 60% !important;'><div class='inlineImage' style=\"background-image:url("+image+"); max-height: 80% !important;\"></div></div>";
			}
			else {
			 inlineimage = "<div class='inlineImagebox'><div class='inlineImage' style=\"background-image:url("+image+");\"></div></div>";
			}
			html = inlineimage + html;
		}
	}
	else if (article.contentType.equalsIgnoreCase("youtube")){
		
		String yt,des;

		
		// For YouTube the body is the video ID, embedded without autoplay or controls; add holds
		// the description.
		yt = html;
		yt = "<div class='article__fluid-width-video-wrapper'><iframe width='100%' height='100%' src='https://www.youtube.com/embed/"+yt+"?autoplay=0&showinfo=0&controls=0' frameborder='0'"+ "allowfullscreen></iframe></div>";
		des = add;
		html = "<div><div align='center'>"+yt+"</div>"+des+"</div>";
	
	}
	else if (article.contentType.equalsIgnoreCase("vimeo")){
		// For Vimeo the body is the video ID placed in the player iframe; add holds the
		// description.
		String yt,des;
			yt = html;
		    yt = "<iframe src=\"http://player.vimeo.com/video/" +  yt + "\" width=\""+vidWidth+"\" height='"+vidHeight+"' frameborder=\"0\" webkitallowfullscreen mozallowfullscreen allowfullscreen></iframe>";
			des = add;
		
		html = "<div><div align='center'>"+yt+"</div>"+des+"</div>";
	}
	else if (article.contentType.equalsIgnoreCase("slideshare")){
		String yt,des,url;
		url = add;

		// SlideShare shows the article image linked to optionUrl, with add as the link text and
		// the username linked beneath.
		url = "<div width='"+vidWidth+"' style='height:"+vidHeight +" !important;'>"+"<a class='stealth' href='"+article.optionUrl+"'><img style='height:100%; width='100%; !important;' src='"+article.getImageURI().toString()+"'/></a></div>";
		yt =  url;

		des = "<br/><a class=\"slide\" href=\""+article.optionUrl+"\" target=\"_blank\">"+add+"</a> from <a class=\"slideuser\" href=\"http://www.slideshare.net/"+article.title+"\">"+article.username+"</a> ";


		html = "<div><div align='center'>"+yt+"</div>"+des+"</div>";
	}
	else {
		// Any other type becomes a placeholder card linking to optionUrl; it uses
		// external_article.css and leaves out the header, date row and top image.
		overRide = true;
		html = "<a href='"+article.optionUrl+"' class='stealth'><div class='placeHolder'><div class='imgDiv' style='background-image:url("+article.imageURL+");'><div class='whiteOut'><div class='catTitle' style='color:#82015E;'>" +category.title+"</div><div class='artTitle'>"+article.title+"</div><div class='sumText'>#EPCRChallengeCup</div><div class='moreButton' style='background-color:#82015E;'>Read More &gt;</div>        </div>    </div></div></a>";
	}
	String push= "<div class='push' ></div>";
	html = "<div class='contentWrapper'>"+html+"</div>";
	
	
	
	// The stylesheet is chosen by device type and loaded from app assets.
	cssName = "mobile.css";
	if (AppDetails.isTablet){
		cssName = "tablet.css";
	}
	String webString;
	if (overRide){
		cssName = "external_article.css";
		webString = "<html><head><script src='share.js'></script>"+fontcss+"<link rel='stylesheet' type='text/css' href='"+cssName+"'></head><body <bodycolor> >" + html +loadMoreString+"</body></html>";
	
	}
	else { 
		webString = "<html><head><script src='share.js'></script>"+fontcss+"<link rel='stylesheet' type='text/css' href='"+cssName+"'></head><body <bodycolor> ><div class='mainContainer'>" + topImage + headerString + dateString + " <div class=\"t4\">" + html + "</div>" + push  + "</div>"  +loadMoreString+  "</body></html>";
	}

	// Only double-quoted http and https hrefs are moved to the internal schemes, so single-quoted
	// ones reach shouldOverrideUrlLoading unchanged. Protocol-relative src and url() values get
	// http:, and target="_blank" is dropped.
	webString = webString.replace("href=\"http://", "href=\"threedissueinternal://");
    webString = webString.replace("href=\"https://", "href=\"threedissueinternals://");
	webString = webString.replace("src=\"//", "src=\"http://");
	webString = webString.replace("src='//", "src='http://");
	webString = webString.replace("url(//", "url(http://");
    webString = webString.replace("target=\"_blank\"", "");

		return webString;
		
	}

	/**
	 * Checks in the background whether the section reports more articles to fetch, then refreshes
	 * the grid. When nothing more is reported it rewrites the page's up-next block in place with
	 * JavaScript.
	 */
	private class NextArticleLoader extends AsyncTask<Long, String, Long> {
		@Override
		protected Long doInBackground(Long... params) {
			// 1 when the section reported nothing more to fetch, 0 otherwise
			if (category.getMoreArticles().equalsIgnoreCase("")) {
				return 1l;
			}
			return 0l;
		}

		@Override
		protected void onProgressUpdate(String... strings) {

		}

		@Override
		protected void onPostExecute(Long p) {
			try {
				if (AppDetails.articleGridAdapter != null) {
					AppDetails.articleGridAdapter.notifyDataSetChanged();
				}
				// Any exception here is only logged, including one from a null next article.
				if (p.longValue() == 1l) {
					nextArticle = category.nextArticle(article);
					String imgurl = nextArticle.getImageURI().toString();
					String loadMoreString;
					if (!nextCategory) {
						loadMoreString = "" + getloadMoreString(nextArticle.getID(), imgurl, nextArticle.getTitle());
					}
					else {
						loadMoreString = "" + getloadNextCatString(nextArticle.getID(), nextCatCol, nextArticle.getTitle());
						nextCategory = false;
					}
					// Escape for use inside a single-quoted JavaScript string
					String escaped = loadMoreString.replace("\\", "\\\\").replace("'", "\\'");
					String javascript = "javascript:(function() { document.getElementById('upnext').innerHTML = '" + escaped + "';})()";
					// Needs JavaScript to be enabled, as set in onViewCreated, and targets the
					// 'upnext' div that processHtml writes.
					webView.loadUrl(javascript);
				}
			}
			catch (Exception e) {
				Log.d("next article", "FAIL");
			}
		}
	}

}
