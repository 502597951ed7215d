/*
 * Runs an app's home screen: a paged grid of items in a ViewPager, a background image, and the
 * loading of the hub's categories. Most shared state lives in static AppDetails fields, which
 * other screens also read and write. onCreateView builds the pager, and a layout listener later
 * sizes the grid to the fragment's measured width. Either preLoad or onResume calls loadHub, which
 * decides whether content may load and then runs CategoryLoader off the main thread.
 * CategoryLoader refreshes the adapters or shows an error dialog by status code, and on success
 * may switch straight to the article view and hide the splash screen.
 */
package com.evrelio.nswcaravan.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evrelio.nswcaravan.R;
import com.evrelio.nswcaravan.builder.PreviewApp;
import com.evrelio.nswcaravan.builder.PreviewManager;
import com.evrelio.nswcaravan.content.AppDetails;
import com.evrelio.nswcaravan.hubs.HubsController;
import com.evrelio.nswcaravan.hubs.ui.HubsArticleViewFragment;
import com.evrelio.nswcaravan.hubs.ui.HubsWebImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * Keeps its own view, pager and background state in fields, and registers itself in
 * AppDetails.homeScreenFragment once the grid is fitted.
 */
public class HomescreenFragment extends Fragment {
    public ViewPager pager;
	/**
	 * Set to true at the end of onCreateView; the global layout listener waits for it before
	 * fitting the grid.
	 */
	Boolean created;
    int ITEMS_PER_PAGE;
    /**
     * Items that fit across one page row, computed from the measured width in fitItemsPerPage.
     */
    int numItemsPerRow;
    float screenWidth;
    static final int NUM_ITEMS = 10;
	/**
	 * Lets showErrorDialog show only one dialog at a time; it is cleared in onCreateView and when
	 * Close is tapped.
	 */
	Boolean showingDiaglog;
    public PagerIndicatorController indicator;
	Context mContext;
    /**
     * When true (the default), onCreateAnimation returns an empty zero-length animation; when
     * false, it uses the superclass animation.
     */
    private Boolean enableTransactionAnimations = true;
    int nRows = 0;
	/**
	 * Gap added to each item's width when counting items per row: 60 on tablets, 25 on phones.
	 */
	int padding=0;
	/**
	 * Root view from onCreateView; reload, preLoad, loadNewProfile, loadHub and updateUi find
	 * child views through it, so they need the view to exist.
	 */
	View viewL = null;
    View network;
    int numColumns, numRows;
   
    Button retry;
    boolean shouldAppLoad;
    /**
     * Set after any BackgroundSetter finishes, even one that fails; CategoryLoader applies the
     * home background colour only while this is false.
     */
    boolean backgroundImageLoaded = false;
    private Handler mHandler;
    int nColumns, mobileRows, mobileColumns,tabletLsRows,tabletLsColumns,tabletPtRows,tabletPtColumns;
    boolean parentButtonAdded = false;
    private FrameLayout parentReturnButton;
    public HubsWebImageView backgroundImageView;
    Boolean needsReload = false;
    private int mInterval = 10000;
    private int backgroundCount = 0;
    private int maxCount= 50;
    /**
     * Path most recently handed to a BackgroundSetter; a task's bitmap is shown only if its path
     * is this same String object, so late results from older requests are dropped.
     */
    private String lastSentImage;

    /*#################### Override Methods ####################*/
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d("HomescreenFragment", "Attached to activty");
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
    
	@Override
    public void onPause() {
    	super.onPause();
    }
    
	@Override
    public void onResume(){
		super.onResume();
        Log.d("HomescreenFragment", "onResume");
        // Preview apps and already-loaded production apps only reload on a resume with design
        // profiles; otherwise this is the first production load.
        if(AppDetails.isAppPreview() || AppDetails.loadedProdApp){
            //If there is at least 1 design profile
            if(AppDetails.designProfiles.size()>0){
                // The startup splash is dismissed only once, on the first resume that also needs a
                // reload.
                if(AppDetails.startupSplash && AppDetails.resumingApp){
                    AppDetails.baseViewController.showSplashScreen(false);
                    AppDetails.startupSplash = false;
                }
                if(AppDetails.resumingApp){
                    //If we are resuming an application
                    loadHub();
                    AppDetails.resumingApp = false;
                }
            }
        }else{
            //We are loading the production application
            if(AppDetails.designProfiles.size()>0){
                //do loading of the profile
                PreviewManager.updateToProfile(0);
                loadHub();
            }else{
                AppDetails.baseViewController.loadProdProfile();
            }
            // Marks the production app as loaded, so later resumes take the first branch.
            AppDetails.loadedProdApp = true;
        }
        // A fresh adapter is built on every resume and stored in AppDetails, so fitItemsPerPage
        // and other screens notify the one actually attached to the pager.
        AppDetails.pagerAdatper = buildAdapter();
           pager.setAdapter(AppDetails.pagerAdatper);
          AppDetails.pagerAdatper.notifyDataSetChanged();
	}
	
	@Override
    public void onSaveInstanceState (Bundle outState){
		super.onSaveInstanceState(outState);
    }
	
	/**
	 * Needs onCreateView to have run first, because it sets both the flag and mContext. The dialog
	 * has only a Close button, which closes the whole app through baseViewController.
	 */
	public void showErrorDialog(String message, String title){
		if(!showingDiaglog){
			showingDiaglog = true;
			new AlertDialog.Builder(mContext)
		    .setTitle(title)
		    .setMessage(message)
		    .setNegativeButton("Close", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            showingDiaglog = false;
                    AppDetails.baseViewController.closeApp();
		        }
		     })
		    .setIcon(android.R.drawable.ic_dialog_alert)
		     .show();
		}
	}
    /**
     * The parent-return button shows only when the app was opened from a parent app and is not
     * standard; every other case hides it. The button is null before onCreateView.
     */
    public void parentReturnCheck(){
        if(AppDetails.fromParentApp && !AppDetails.isStandard){

            if(parentReturnButton!=null){
                parentReturnButton.setVisibility(View.VISIBLE);
            }
        }else if(AppDetails.isStandard){
            if(parentReturnButton!=null){
                parentReturnButton.setVisibility(View.GONE);
            }
        }else{
            if(parentReturnButton!=null){
                parentReturnButton.setVisibility(View.GONE);
            }
        }
    }
	/**
	 * Computes items per row as floor(widthInDp / (padding + 200 converted to dp)). Example: xdpi
	 * 320 gives a scale of 2, so 1080 px becomes 540 and 200 becomes 100. A phone's padding of 25
	 * gives 540/125 = 4.32, or 4 per row; with the default "3 x 3" layout that is 12 items per
	 * page.
	 */
	public void fitItemsPerPage(float measuredWidth){
        AppDetails.homeScreenFragment = this;

        screenWidth = pixelsToDp(AppDetails.appContext, measuredWidth);
        if(AppDetails.isTablet){
            padding=60;
        }else{
            padding=25;
        }

        // The 200 is run through the same conversion as the width, so both terms share one scale.
        float width = pixelsToDp(AppDetails.appContext,200f);
        numItemsPerRow = (int) (screenWidth/(padding+width));
        // Reads the rows/columns setting first, because the page size below needs numRows.
        setDimensions();
        nRows = numRows;

        // The grid's column count comes from the layout setting, not from the width-based
        // numItemsPerRow.
        AppDetails.gridColumnCount = this.numColumns;

        AppDetails.ITEMS_PER_PAGE = numItemsPerRow*nRows;
        AppDetails.ITEMS_PER_ROW = numItemsPerRow;
        // Needs AppDetails.pagerAdatper already set by onCreateView or onResume. Notifying and
        // then re-setting the adapter makes the pager rebuild its pages with the new page size.
        AppDetails.pagerAdatper.notifyDataSetChanged();
        pager.setAdapter(AppDetails.pagerAdatper);
    }
    /**
     * Parses a "columns x rows" layout string for the current device and orientation. Missing or
     * empty settings fall back to "8 x 1" for tablet landscape, "4 x 3" for tablet portrait and "3
     * x 3" for phones. The results go to both the fields and AppDetails.
     */
    public void setDimensions(){
        PreviewApp appSettings = PreviewApp.getInstance();
        String dim = appSettings.getHSMBtnLayout();
        if(AppDetails.isTablet){
            if(AppDetails.landscape){
                dim = appSettings.getHSTLBtnLayout();
                if(dim!=null && !dim.equalsIgnoreCase("")){

                }else{
                    dim = "8 x 1";
                }

            }else{
                dim = appSettings.getHSTPBtnLayout();
                if(dim!=null && !dim.equalsIgnoreCase("")){

                }else{
                    dim = "4 x 3";
                }
            }

        }else{
            dim = appSettings.getHSMBtnLayout();
            if(dim!=null && !dim.equalsIgnoreCase("")){

            }else{
                dim = "3 x 3";
            }
        }
        // Lowercasing lets an upper-case "X" act as the separator too.
        dim = dim.toLowerCase(Locale.ENGLISH);
        // Example "4 x 3": the index is 2, so rows starts as "x 3" and columns as "4 ", which
        // become 3 and 4 once the x and the spaces are stripped. A value with no x makes indexOf
        // return -1 and substring throw, and a part that is not a number makes parseInt throw
        // NumberFormatException.
        int index = dim.indexOf("x");
        String rows = dim.substring(index,dim.length());
        String columns = dim.substring(0,index);
        columns = columns.replace("x","");
        columns = columns.replace(" ","");
        rows = rows.replace("x","");
        rows = rows.replace(" ", "");
        numRows = Integer.parseInt(rows);
        numColumns = Integer.parseInt(columns);
        AppDetails.NUM_COLUMNS = numColumns;
        AppDetails.NUM_ROWS = numRows;
    }
	/**
	 * Needs viewL from onCreateView; re-finds the pager and attaches a new adapter without
	 * re-fitting the grid.
	 */
	public void reload(){
        pager = (ViewPager) viewL.findViewById(R.id.pager);
        pager.setOffscreenPageLimit(9);

        AppDetails.pagerAdatper = buildAdapter();
        pager.setAdapter(AppDetails.pagerAdatper);
	}
    /**
     * Returns 0 when the fragment has no view yet.
     */
    public float getWidth(){
        if(getView()!=null){
          float width = getView().getMeasuredWidth();
          return width;
        }
        return 0f;
    }
    /**
     * Hides the page indicator for an itemCount of 0 or 1, using INVISIBLE so the layout keeps its
     * space. Does nothing while indicator or viewL is null.
     */
    public void updateUi(int itemCount){
        if(indicator!=null && viewL!=null){
            LinearLayout indicatorLayout = (LinearLayout) viewL.findViewById(R.id.indicatorLayout);
            if(itemCount<=1){
                indicatorLayout.setVisibility(View.INVISIBLE);
            } else {

                indicatorLayout.setVisibility(View.VISIBLE);
            }
        }
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
		Log.d("HomescreenFragment", "OnCreate VIew");
		View view = null;
		// On a restore, the superclass view is tried first, and the layout is inflated whenever no
		// view comes back.
		if(savedInstance != null){  
			view = super.onCreateView(inflater, container, savedInstance);   
		}
		if(view == null){
			view = inflater.inflate(R.layout.activity_baseview, container, false);
		}
		viewL = view;
		mContext = view.getContext();
		showingDiaglog = false;
        parentReturnButton = (FrameLayout) view.findViewById(R.id.parent_home_frame);
        final LinearLayout indicatorLayout = (LinearLayout) view.findViewById(R.id.indicatorLayout);
        pager = (ViewPager) view.findViewById(R.id.pager);
        // Keeps up to 9 pages on each side of the current one alive, so swiping does not rebuild
        // their fragments.
        pager.setOffscreenPageLimit(9);

        AppDetails.pagerAdatper = buildAdapter();
        pager.setAdapter(AppDetails.pagerAdatper);

		//Fit the grid to the fragment width once it has been laid out
        final ViewTreeObserver viewTree = view.getViewTreeObserver();
        // The measured width is 0 until the first layout pass, so the grid is fitted from this
        // listener rather than here.
        viewTree.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        float width = getView().getMeasuredWidth();
                        // Runs on every layout pass until the width is positive and the view is
                        // marked created, then fits the grid once and unregisters itself.
                        if(width>0 && created){
                            fitItemsPerPage(width);
                            getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                    }
                });
		// Categories load only when no HubsController exists yet, so a recreated view reuses the
		// loaded controller.
		if(AppDetails.hubsController == null){
			preLoad();
		}
		if(AppDetails.evrelioController != null && AppDetails.evrelioController.needsRefresh()){
			AppDetails.evrelioController.refreshLibrariesAsync();
			Log.i("DISSUECONTROLLER", "TASK LAUNCHED");
		}
		parentReturnCheck();
        // Set last, after the pager and adapter exist, for the layout listener to rely on.
        created = true;
		return view;
	}
	//Local Methods
	public void preLoad(){
        Log.e("Preload called", "Preload called");
        if(AppDetails.hubsCode != null && !AppDetails.hubsCode.equalsIgnoreCase("") && !AppDetails.hubsCode.equalsIgnoreCase(" ")){
            if(AppDetails.hubsController == null)
                AppDetails.hubsController = new HubsController("http://content.example/",AppDetails.hubsCode);
            //Check for categories please

            if(AppDetails.hubsController.count() == 0 || AppDetails.reloadFromWeb){
                // The reload flag is cleared before loading, so later calls do not force another
                // reload unless it is set again.
                AppDetails.reloadFromWeb  = false;
                network = viewL.findViewById(R.id.networkPanel);
                retry = (Button)  viewL.findViewById(R.id.btnHomeRetry);
                if(retry != null){
                    retry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (AppDetails.evrelioController != null)
                                AppDetails.evrelioController.refreshLibrariesAsync();
                            loadHub();
                        }
                    });
                }
                loadHub();
            }
        }
	}
    /**
     * Unlike preLoad, always replaces the controller, using AppDetails.hubsEndpoint() as its
     * address.
     */
    public void loadNewProfile(){

        if(AppDetails.hubsCode != null && !AppDetails.hubsCode.equalsIgnoreCase("") && !AppDetails.hubsCode.equalsIgnoreCase(" ")){
            //Reload the profile and then get the categories (replace the old ones)
            AppDetails.hubsController = new HubsController(AppDetails.hubsEndpoint(),AppDetails.hubsCode);

            if(AppDetails.hubsController.count() == 0 || AppDetails.reloadFromWeb){
                // Returns before clearing reloadFromWeb when no view exists, so the request
                // survives until a view can load it.
                if(viewL == null){
                    return;
                }
                AppDetails.reloadFromWeb  = false;
                network = viewL.findViewById(R.id.networkPanel);
                loadHub();
            }
        }

    }
	/**
	 * Decides whether content may load, then starts CategoryLoader. Offline production apps are
	 * allowed only within a grace period counted from the last online load. In production it needs
	 * a created view, since it reads preferences and builds dialogs through getView().
	 */
	public void loadHub(){
        if(network!=null){
            network.setVisibility(View.GONE);
        }
        shouldAppLoad = true;
        
        if(!AppDetails.isNetworkAvailable(getContext())){
        	// Offline: CategoryLoader later reads this flag to pick the offline load, and saving
        	// is turned off.
        	AppDetails.loadOfflineApp = true;
        	AppDetails.saveEnabled = false;
        	if(AppDetails.isAppPreview()){
        		
        	}else{
        		// The preference file name must match the one used in the online branch, which
        		// writes the timestamp read here.
        		SharedPreferences prefs = this.getView().getContext().getSharedPreferences("tdi." + "tdiapps2380".replace("://", "") + ".prefs", Context.MODE_PRIVATE);
    			
    	        long updateMillis = System.currentTimeMillis();
    	        long lastUpdate = prefs.getLong("last_update", 0); 
    	        // The grace period is stored in days and defaults to 14. last_update defaults to
    	        // 0, so with no recorded online load the difference is the full current epoch time
    	        // and the check fails.
    	        long updateInterval = prefs.getLong("update_interval", 14);
    	        
    	        // 86,400,000 ms per day. Example: 14 days is 1,209,600,000 ms, so a last online
    	        // load 15 days ago (1,296,000,000 ms) blocks loading.
    	        updateInterval *= 86400000; //Convert Days to milliseconds
            
    	        long difference = (updateMillis-lastUpdate);
        		Log.d("App Check", "CurrentTime: "+updateMillis +"\nLast Update: "+lastUpdate+ "\nGraceTime Allowed: "+updateInterval+"\nDifference: "+difference);
        		if(difference > updateInterval){
        			shouldAppLoad = false;
        		}
        	}
        }else{
        	AppDetails.loadOfflineApp = false;
        	AppDetails.saveEnabled = true;
        	if(AppDetails.isAppPreview()){

        	}else{
        		// Online: records now as the last successful contact, which restarts the offline
        		// grace period.
        		SharedPreferences prefs = this.getView().getContext().getSharedPreferences("tdi." + "tdiapps2380".replace("://", "") + ".prefs", Context.MODE_PRIVATE);
    			android.content.SharedPreferences.Editor editor = prefs.edit();
    			long t = System.currentTimeMillis();
    			editor.putLong("last_update", t);
    			// commit writes synchronously, so the timestamp is stored before loading starts.
    			editor.commit();
        	}
        }
        if(shouldAppLoad){
            // execute uses AsyncTask's default executor, unlike BackgroundSetter, which runs on
            // the thread pool.
            CategoryLoader cl = new CategoryLoader();
            cl.execute(new String[]{});
        }else{
        	if(!shouldAppLoad){
            	// The dialog cannot be cancelled; Retry calls loadHub again, which repeats the
            	// whole connectivity and grace-period check.
            	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.getView().getContext());
             
    			// set title
    			alertDialogBuilder.setTitle(R.string.sorry);
    			alertDialogBuilder.setMessage("The app needs an internet connection to stay up to date!");
    				alertDialogBuilder
    					.setCancelable(false)
    					.setPositiveButton(R.string.retry,new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog,int id) {
    							loadHub();
    						}
    					  });
    				// create alert dialog
    				AlertDialog alertDialog = alertDialogBuilder.create();
    				alertDialog.show();
        	}
        }
    }
	
	/**
	 * Outside preview mode, the profile chooser frame is hidden before the background is applied.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d("HomescreenFragment", "OnViewCreated");
		
		
		if(!AppDetails.isAppPreview()){
			View pc = view.findViewById(R.id.chooserFrame);
			pc.setVisibility(View.GONE);
		}
		
		backgroundImageView = (HubsWebImageView) view.findViewById(R.id.homescreen_background);
		updateBackground();
	}
	/**
	 * Decodes the scaled image for the current orientation, blurs it and sets it as the
	 * placeholder. childBlurLoaded then stops updateBackground from redoing this work. A null
	 * path, a missing file or a failed decode leaves the view unchanged.
	 */
	public void setBlurBackground(){
        if(backgroundImageView!=null){
           PreviewApp appInfo = PreviewApp.getInstance();
           if(AppDetails.landscape){
               String bkgImgL = appInfo.getHSLSScaledImg();
               if(bkgImgL != null){
                   File fl = new File(bkgImgL);
                   if(fl.exists()){
                       Bitmap btmL = BitmapFactory.decodeFile(bkgImgL);
                       if(btmL!=null){
                           Bitmap blur = AppDetails.blur(btmL);
                           backgroundImageView.setPlaceholderImage(blur);
                           AppDetails.childBlurLoaded = true;
                       }
                   }
               }

           }else{
               String bkgImgP = appInfo.getHSPTScaledImg();
               if(bkgImgP != null){
                   File fl = new File(bkgImgP);
                   if(fl.exists()){
                       Bitmap btmP = BitmapFactory.decodeFile(bkgImgP);
                       if(btmP!=null){
                           Bitmap blur = AppDetails.blur(btmP);
                           backgroundImageView.setPlaceholderImage(blur);
                           AppDetails.childBlurLoaded = true;
                       }
                   }
               }
           }

        }
    }
    /**
     * Shows the bundled default home screen background.
     */
    public void resetBackgroundToDefault(){
        if(backgroundImageView!=null){
            backgroundImageView.setImageResource(R.drawable.hs_background);
        }
    }
    public void updateBackground(){
      if(backgroundImageView != null){
          PreviewApp appInfo = PreviewApp.getInstance();
          backgroundImageView.setVisibility(View.VISIBLE);
          backgroundImageView.setBackgroundColor(appInfo.getHSBkgColor());
          String onlinePortraitImage ="";
          String localPortraitImage="";
          String onlineLandscapeImage="";
          String localLandscapeImage="";
          if(appInfo.getHSPTImgURL()!=null){
              onlinePortraitImage = appInfo.getHSPTImgURL();
          }
          if(appInfo.getHSPTImgLCL() !=null){
              localPortraitImage = appInfo.getHSPTImgLCL();
          }
          if(appInfo.getHSLSImgURL()!=null){
              onlineLandscapeImage = appInfo.getHSLSImgURL();
          }
          if(appInfo.getHSLSImgLCL() !=null){
              localLandscapeImage = appInfo.getHSLSImgLCL();
          }
          if(localLandscapeImage.contentEquals("") || !localLandscapeImage.contains("drawable://")){
              if(AppDetails.landscape && !localLandscapeImage.contentEquals("")){
                  File f = new File(localLandscapeImage);
                  // An existing file is decoded off the main thread; otherwise the blurred
                  // placeholder shows while the online image loads.
                  if(f.exists()){

                      String imageUrl = localLandscapeImage;
                      lastSentImage = imageUrl;
                      new BackgroundSetter().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);
                  }else{
                      if(!AppDetails.childBlurLoaded){
                          setBlurBackground();
                      }
                      // Falls back to the portrait URL when no landscape URL is set; the local
                      // path is passed to setImageUrl along with it.
                      if(onlineLandscapeImage.contentEquals("")){
                          onlineLandscapeImage = onlinePortraitImage;
                      }
                      backgroundImageView.setImageUrl(onlineLandscapeImage,true,"background",localLandscapeImage);
                  }
                  Log.d("lastSentImage 1",""+lastSentImage);
              }else if(!AppDetails.landscape && !localPortraitImage.equalsIgnoreCase("")){
                  File f = new File(localPortraitImage);
                  if(f.exists()){

                      String imageUrl = localPortraitImage;
                      lastSentImage = imageUrl;
                      new BackgroundSetter().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);
                  }else{
                      if(!AppDetails.childBlurLoaded){
                          setBlurBackground();
                      }
                      // Falls back to the landscape URL when no portrait URL is set.
                      if(onlinePortraitImage.contentEquals("")){
                          onlinePortraitImage = onlineLandscapeImage;
                      }
                      backgroundImageView.setImageUrl(onlinePortraitImage,true,"background",localPortraitImage);
                  }
                  Log.d("lastSentImage 2",""+lastSentImage);
              }else if(!localLandscapeImage.equalsIgnoreCase("")){

                  String imageUrl = localLandscapeImage;
                  lastSentImage = imageUrl;
                  new BackgroundSetter().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);
                  Log.d("lastSentImage 3",""+lastSentImage);
           } else if(!localPortraitImage.equalsIgnoreCase("")){

                  String imageUrl = localPortraitImage;
                  lastSentImage = imageUrl;
                  new BackgroundSetter().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);
                  Log.d("lastSentImage 4",""+lastSentImage);

              }else if(localPortraitImage.equalsIgnoreCase("") && localLandscapeImage.equalsIgnoreCase("")){
                  // Reached when neither local path is set.
                  AppDetails.clearBackgroundToColor(appInfo.getHSBkgColor());
                  Log.d("CLEARED","HERE");
              }
          }else{
             backgroundImageView.setImageResource(R.drawable.hs_background);

          }

      }
    }
    /**
     * Decodes a local image file on a worker thread and shows it only if it is still the newest
     * request.
     */
    private class BackgroundSetter extends AsyncTask<String, String, Bitmap> {
        private Resources resources;
        private String lastUrl;


        @Override
        protected Bitmap doInBackground( String... params) {
            String url = params[0];
            if(url != null && !url.equalsIgnoreCase(""))
            {
                // Records which path this task decodes, for the newest-request check in
                // onPostExecute.
                lastUrl = url;
                File file = new File(url);
                if(file.exists())
                {
                    System.gc();
                    FileInputStream is = null;
                    try
                    {
                        is = new FileInputStream(file);
                        // Uses HubsWebImageView's sampled decode rather than a full-size decode.
                        return HubsWebImageView.decodeSampledBitmapFromStream(is);

                    }
                    catch (FileNotFoundException e)
                    {
                        Log.e("BackgroundSetter", "File not found");
                    }
                    catch (Throwable e)
                    {
                        return null;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Compares String references, not contents, so only the task started with the exact
            // object last stored in lastSentImage may set the image.
            if(result!=null && lastUrl == lastSentImage){
                backgroundImageView.setImageBitmap(result);
            }
            backgroundImageLoaded = true;
        }
    }


    /**
     * Ignores its context argument and uses AppDetails.appContext, returning 0 when that is null;
     * fitItemsPerPage then gets 0 items per row. Divides by xdpi/160 and rounds to a whole number,
     * so 1080 px at an xdpi of 320 gives 540.
     */
    public static float pixelsToDp(Context context, float pixels) {
        float dp;

        Context appContext = AppDetails.appContext;

        if (appContext == null)
            return 0;

        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        float s = (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT);
        dp = Math.round(pixels / s);

        return dp;
    }

    /**
     * Uses the child fragment manager, so the page fragments are nested in this fragment and
     * follow its lifecycle.
     */
    private ViewPagerAdapter buildAdapter() {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        return(adapter);
    }

	/**
	 * Loads the categories off the main thread and returns a status code: 1 means success. The
	 * initial 2 is returned unchanged when hubsCode is blank, and lands in the unknown-error
	 * message.
	 */
	private class CategoryLoader extends AsyncTask<String, String,Integer>{		
		@Override
		protected Integer doInBackground(String... arg0) {
			int isValid = 2;
            Log.e("ASYNC CAT LOADER","ASYNC CAT LOADER STARTED");
			if(AppDetails.hubsCode != null && !AppDetails.hubsCode.equalsIgnoreCase("") && !AppDetails.hubsCode.equalsIgnoreCase(" ")){
				boolean isAvailable = AppDetails.isNetworkAvailable(getActivity().getBaseContext());
				if(!isAvailable){
				}
				// loadOfflineApp was set by loadHub just before execute, so it reflects
				// connectivity at that moment.
				if(!AppDetails.loadOfflineApp){
					isValid = AppDetails.hubsController.loadCategoriesForPublication(AppDetails.hubsCode);
				}else{
					isValid = AppDetails.hubsController.loadCategoriesForOfflinePub();
				}
			}
			return isValid;
		}	
		@Override
		protected void onProgressUpdate(String... progress) {
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the load starts.
			AppDetails.baseViewController.pauseRotate();
		}
		
		@Override
		protected void onPostExecute(Integer isValid) {
			AppDetails.baseViewController.setPanelTextColor();
			boolean hasChecked = true;
			// On success, applies the home colour only if no background image has finished, then
			// refreshes the pager and any side-panel or hubs adapters that exist.
			if(isValid  == 1){
				//success
				if(!backgroundImageLoaded && (AppDetails.homeBackgroundColor != null && !AppDetails.homeBackgroundColor.contentEquals(""))){
					AppDetails.setBackgroundColor(AppDetails.homeBackgroundColor);
				}
				pager.getAdapter().notifyDataSetChanged();
    				if(AppDetails.sidePanelAdapter != null) AppDetails.sidePanelAdapter.notifyDataSetChanged();
                    if(AppDetails.hubsFragmentAdapter != null) AppDetails.hubsFragmentAdapter.notifyDataSetChanged();
			}else{
				hasChecked = false;
				// Retry calls loadHub again. Cancel returns to the parent app view or to the
				// preview app form; in any other case it only closes the dialog.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AppDetails.baseViewController);
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setPositiveButton(R.string.retry,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						loadHub();
					}
				  });
				alertDialogBuilder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
						if(AppDetails.isParentApp){
							AppDetails.baseViewController.resumeParentAppView();
						}else if(AppDetails.isAppPreview()){
							AppDetails.baseViewController.showAppForm();
						}
					}
				});
				// 403 and 404 share a message, -3 and -2 have their own, and any other code, 2
				// included, gets the generic message.
				switch(isValid){
					case 403:
						// set title
						alertDialogBuilder.setTitle(R.string.sorry);
						alertDialogBuilder.setMessage(R.string.no_server_content);
						
						break;
					case 404:
						// set title
						alertDialogBuilder.setTitle(R.string.sorry);
						alertDialogBuilder.setMessage(R.string.no_server_content);	
					break; 
					case 503:
						alertDialogBuilder.setTitle(R.string.sorry);
						alertDialogBuilder.setMessage(R.string.server_maintenance);
					break;
					case 500:
						alertDialogBuilder.setTitle(R.string.sorry);
						alertDialogBuilder.setMessage("The content server experience an internal error and failed to return any data. Please try again in a few minutes.");
					break;
					case 504:
						alertDialogBuilder.setTitle(R.string.sorry);
						alertDialogBuilder.setMessage("The Content Server is currently unavailable. It may be experiencing a high volume of traffic.\nPlease try again in a few minutes");
					break;
					case -3:
						alertDialogBuilder.setTitle(R.string.sorry);
						alertDialogBuilder.setMessage(R.string.no_internet_for_app);
					break;
					case -2:
						alertDialogBuilder.setTitle(R.string.sorry);
						alertDialogBuilder.setMessage("The content server returned invalid data");
					break;
					default:
						alertDialogBuilder.setTitle(R.string.sorry);
						alertDialogBuilder.setMessage("An unknown error occured and we failed to retrieve any content");
					break;
				}
				// create alert dialog
				
				AlertDialog alertDialog = alertDialogBuilder.create();
				
				// show it
				alertDialog.show();
			}
            // Reached only on success, since the error branch clears hasChecked; after a failure
            // the splash screen is not hidden here.
            if(hasChecked){

                PreviewApp appInfoLD = PreviewApp.getInstance();
                // With the home screen set to be hidden, the app goes straight to the article view
                // on the first category.
                if(appInfoLD.hideHSEnabled()){
                    if(AppDetails.hubsArticleFragment == null){
                        AppDetails.hubsArticleFragment = new HubsArticleViewFragment();
                    }
                    // With flags 0, this pops the entries above an existing "hubs" entry but keeps
                    // it, and returns true. The fragment is added only if no such entry existed
                    // and it is not already added, which avoids adding it twice.
                    boolean fragmentPopped = AppDetails.baseViewController.getSupportFragmentManager().popBackStackImmediate("hubs", 0);
                    if(!fragmentPopped && !AppDetails.hubsArticleFragment.isAdded()){
                        FragmentTransaction ft = AppDetails.baseViewController.getSupportFragmentManager().beginTransaction();
                        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
                        ft.add(R.id.slidingPanel, AppDetails.hubsArticleFragment, "hubs");
                        ft.addToBackStack("hubs");
                        ft.commit();
                    }
                    AppDetails.baseViewController.hideHomeScreen();
                    AppDetails.hubsArticleFragment.switchToHubMode(AppDetails.firstCat);
                    AppDetails.hubsArticleFragment.setCategoryForScroll(AppDetails.firstCat);
                }

                AppDetails.baseViewController.hideSplashScreen(false);
            }
		}	 
	}
    /**
     * Passing null makes onCreateAnimation throw when it unboxes the flag.
     */
    public void setEnableTransactionAnimations(Boolean enableTransactionAnimations) {
        this.enableTransactionAnimations = enableTransactionAnimations;
    }

    /**
     * With the flag set, returns a zero-duration empty animation, so fragment transactions
     * involving this fragment show no visible animation.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim;
        if (enableTransactionAnimations) {
            // Disable the animation
            anim = new Animation() {};
            anim.setDuration(0);
        } else {
            // Normal animation
            anim = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return anim;
    }

}
