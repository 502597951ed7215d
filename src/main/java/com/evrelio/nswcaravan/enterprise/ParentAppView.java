/*
 * Shows a parent app's menu as a stack of levels: each level is a list of answers whose parent
 * mapping id matches, taken from AppDetails.allChildren (or AppDetails.allAppListItems when the
 * menu is disabled), and is shown as a single SlidingGridFragment in a ViewPager. Tapping a
 * question cell pushes a new level through handleCellClick and nextPage, and the on-screen back
 * controls pop one through gotoPreviousList. While they do so, pageNo, allAnswers, questions,
 * AppDetails.previousQuestions and AppDetails.previousPageStyles are kept in step. Tapping an app
 * cell saves the menu state to the private file "parent_info" and loads that child profile;
 * onCreate reads the file back through restoreSavedParentApp. A sliding drawer lists every loaded
 * profile, with row actions to open, refresh or delete one.
 */
package com.evrelio.nswcaravan.enterprise;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelio.nswcaravan.R;
import com.evrelio.nswcaravan.activity.AppForm;
import com.evrelio.nswcaravan.activity.BaseViewActivity;
import com.evrelio.nswcaravan.activity.SettingsPanel;
import com.evrelio.nswcaravan.builder.PreviewManager;
import com.evrelio.nswcaravan.content.AppDetails;
import com.evrelio.nswcaravan.content.CustomEventTracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * onCreate stores the live activity in the static instance and activity fields, so static callers
 * and click handlers reach whichever screen was created last.
 */
public class ParentAppView extends FragmentActivity implements Serializable {

    /**
     * getInstance returns this field; onCreate overwrites it with each new activity.
     */
    static ParentAppView instance;
    /**
     * Each level that is rendered rebuilds this field as a one-element list holding a category
     * named after that level's last answer.
     */
    static ArrayList<SlidingGridCategory> codeCategory;
    /**
     * handleCellClick sets this to true after it has already made the new question current, so
     * that setQuestion(int) consumes the flag once instead of pushing the question a second time.
     */
    public static boolean newQuestion = false;
    /**
     * Mapping id of the answer that nextPage last descended into; the page-change listener looks
     * its style up, and it is saved in the bundle as "currentID".
     */
    public String currentId;
    private ParentAppStyle style;
    public CustomEventTracker eventTracker = new CustomEventTracker();
    private transient ViewPager parentMenuPager = null;
    /**
     * setToStyle sets this to "portrait" or "landscape" from the app context's configuration and
     * copies it into AppDetails.savedOrientation.
     */
    public static String currentOrientation = "";
    public static Activity activity;
    public static Context baseContext;
    /**
     * While this is false, loadChildApp clears AppDetails.loadChildFromNotification after every
     * attempt.
     */
    public static boolean notificationFromHere = false;
    /**
     * Text shown on questionButton; before it is replaced on the way down, the old value is pushed
     * onto AppDetails.previousQuestions so the way back can pop it.
     */
    public String currentQuestion;

    //Overlaid UI items
    public ListView listView;
    private ImageView logoImage;
    private Button questionButton;
    private ImageView questionBackArrow;
    private ImageView questionBackImage;
    private ImageButton questionBtnImg;
    private ImageButton questionBtnArrow;


    //front screen background items
    private TdiSmoothWebImageView hdBackgroundImage;
    private RelativeLayout pagerContainerBackground;
    private RelativeLayout header;
    //List item styles
    public String dividerColor;
    /**
     * These list-item style strings are overwritten together from the current style every time
     * setToStyle runs, and are public so that other classes can read them.
     */
    public String dividerOpacity;
    public String cellTextColor;
    public String cellArrowColor;
    public String cellTagLineColor;
    public String cellTaglinePosition;
    public String cellAlpha;
    public String cellColor;
    /**
     * Reset to null at each setToStyle, so a style without an arrow icon does not inherit the
     * previous style's icon.
     */
    public BitmapDrawable cellArrowImage = null;

    /**
     * Falls back to constructing the activity directly only when no onCreate has run yet to set
     * instance.
     */
    public static ParentAppView getInstance() {
        if(instance == null) {
            instance = new ParentAppView();
        }
        return instance;
    }


    /**
     * Replaced by a new adapter every time createPager runs; nextPage and gotoPreviousList reuse
     * whatever adapter the pager currently holds.
     */
    private PagerAdapter pm;
    /**
     * Depth of the visible menu level, with 0 as the top. It indexes allAnswers and, by position,
     * AppDetails.parentAppController.parentAppStyles, and it decides whether the back controls are
     * shown.
     */
    private int pageNo = 0;
    /**
     * Refreshed by gotoNext and removePage from the adapter count; removePage acts only while it
     * is above 1.
     */
    private int totalPages = 0;
    /**
     * The page-change listener compares this with pageNo to tell a move back from a move forward.
     */
    private int previousPage = 0;
    /**
     * createPager, nextPage and gotoPreviousList each replace the fragment at index 0, so starting
     * from one fragment the list still holds one afterwards.
     */
    List<SlidingGridFragment> gridFragments = new ArrayList<>();
    /**
     * One answer list per level, indexed by pageNo. It is written to and read from "parent_info"
     * as the first object.
     */
    ArrayList<List<Answer>> allAnswers = new ArrayList<>();
    /**
     * Question text per level, appended when a question cell is tapped and removed again when that
     * descent finds no children.
     */
    ArrayList<String> questions = new ArrayList<>();
    /**
     * Incremented once for each Answer built by any level builder; resetParentApp does not touch
     * it.
     */
    int numPerPage = 0;
    /**
     * Parent mapping id used to filter the children of the level being built. It comes from the
     * loaded Parent, the bundle, the saved file, or parentAppStyles.get(pageNo).id.
     */
    private String topQMapId=null;
    /**
     * Set by getStyle to the index of its last match; left unchanged when nothing matches.
     */
    public int styleIndex = 0;
    public int posClick;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launch flow reads this flag while a screen is being built.
        AppDetails.appLoading=true;
        // requestWindowFeature has to run before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_parent_app_view);

        // The static reference lets the back-button listeners, close() and showNoAppMsg reach this
        // activity.
        activity = this;

            // onSaveInstanceState sets freshLoadParent to false, so any later creation is treated
            // as a reload and reads back the bundle keys written there.
            if (!AppDetails.freshLoadParent){
                AppDetails.reloadSavedParent = true;
                if (savedInstanceState != null) {
                    AppDetails.savedOrientation = savedInstanceState.getString("savedOrientation");
                    currentId = savedInstanceState.getString("currentID");
                    currentQuestion = savedInstanceState.getString("currentQuestion");
                    // Stays null when no "lastStyle" was saved, so configureViews then falls back
                    // to looking the style up by topQMapId.
                    style = (ParentAppStyle) savedInstanceState.getSerializable("lastStyle");
                }
            }

            // A reload or an offline start with loadOfflineApp restores from "parent_info"; the
            // flag is cleared afterwards so a later fresh start builds from AppDetails instead.
            // Otherwise any answers left over in this object are discarded.
            if(AppDetails.reloadSavedParent || (!AppDetails.isNetworkAvailable(AppDetails.appContext) && AppDetails.loadOfflineApp)) {
                restoreSavedParentApp();
                AppDetails.reloadSavedParent = false;
            }else if(allAnswers.size() > 0){
                allAnswers.clear();
            }
        //Reupdate style
        if (AppDetails.lastSyle!=null && !AppDetails.freshLoadParent){
            // A style stashed by backUpParent, handleCellClick or loadNotificationChild wins over
            // the bundle copy; configureViews clears it after applying it, so it is used once.
            style = AppDetails.lastSyle;
        }



        //Initialise static stacks if required
        if (AppDetails.previousPageStyles == null) {
            // resetParentApp(true) sets both stacks to null, so they are recreated here before any
            // push or pop.
            AppDetails.previousPageStyles = new Stack<>();
        }
        if (AppDetails.previousQuestions == null) {
            AppDetails.previousQuestions = new Stack<>();
        }


        //Orientation handling based on device type
        if(!AppDetails.isTablet && !AppDetails.is7inchTablet && !AppDetails.isKindle) {
            // Phones are locked; the second call replaces the first, so
            // SCREEN_ORIENTATION_NOSENSOR is the value that stays requested.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            AppDetails.landscape = false;
        }

        //Set up views
        parentMenuPager = (ViewPager) findViewById(R.id.viewpager);
        // The views have to be bound before createPager and configureViews, because both write to
        // them.
        logoImage = (ImageView) findViewById(R.id.question_logo);
        questionBackArrow = (ImageView) findViewById(R.id.question_back_arrow);
        questionBackImage = (ImageView) findViewById(R.id.question_back_button_image);
        header = (RelativeLayout)findViewById(R.id.question_header);
        questionButton = (Button) findViewById(R.id.question_button);
        pagerContainerBackground = (RelativeLayout)findViewById(R.id.question_background_container);
        hdBackgroundImage = (TdiSmoothWebImageView)findViewById(R.id.question_background_image);
        // These two lookups use the same ids as questionBackImage and questionBackArrow, so each
        // pair refers to the same view.
        questionBtnImg = (ImageButton)findViewById(R.id.question_back_button_image);
        questionBtnArrow = (ImageButton)findViewById(R.id.question_back_arrow);
        //Load First question
        instance = this;
        AppDetails.baseViewController.parentAppView = this;
        // Only a Parent that has been loaded seeds the first question (an empty string when it has
        // none), and only when no question was restored. topQMapId is taken from the Parent only
        // if restoring did not already set it.
        if (AppDetails.parentAppController.jParent != null){
            Parent parentData = AppDetails.parentAppController.jParent;
            if (currentQuestion==null){
                if (parentData.question != null){
                    currentQuestion = parentData.question;
                }else{
                    currentQuestion = "";
                }
                questions.add(currentQuestion);
            }
            if (topQMapId == null && parentData.mappingId != null){
                topQMapId = parentData.mappingId;
            }
        }else if (savedInstanceState != null){
            // Without a loaded Parent, the top mapping id can only come from the bundle.
            topQMapId = savedInstanceState.getString("topQMapId");
        }





        // The order matters: createPager needs topQMapId to filter the first level, and
        // configureViews needs the style and the bound views.
        createPager();
        configureViews();


        //page change listener
        parentMenuPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Only onPageSelected does any work; the other two callbacks just log.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.d("", "");
            }

            // nextPage and gotoPreviousList have already changed pageNo by the time the adapter
            // notifies, so this callback reads the field and ignores position.
            @Override
            public void onPageSelected(int position) {
                //Set style
                setQuestion(pageNo);
                // Mirrors the visible level into AppDetails so other screens can read it.
                AppDetails.currentListPage = pageNo;
                // Moving back re-applies the style stored at index pageNo and drops the page that
                // was left. Example: returning from level 2 to 1 gives previousPage 2 and pageNo
                // 1, so style 1 is applied and removePage(2) is called.
                if (previousPage > pageNo) {
                    ParentAppStyle styleAtPage = AppDetails.parentAppController.parentAppStyles.get(pageNo);
                    if (styleAtPage != null) {
                        setToStyle(AppDetails.parentAppController.parentAppStyles.get(pageNo));
                        topQMapId = AppDetails.parentAppController.parentAppStyles.get(pageNo).id;
                    }
                    removePage(previousPage);
                } else {
                    // Moving forward styles the page by the mapping id nextPage stored in
                    // currentId, and only when a style with that id exists.
                    ParentAppStyle currentStyle = getStyle(currentId);
                    if (currentStyle != null){
                        setToStyle(getStyle(currentId));
                        topQMapId = currentId;
                    }
                }
                previousPage = pageNo;
                Log.d("", "");
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.d("", "");
            }
        });

        // Both back controls behave the same way: they clear newQuestion so that setQuestion(int)
        // pushes normally, then go up one level from pageNo.
        questionBtnImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.i("Pressed", "Showing home screen");
                newQuestion = false;
                gotoPreviousList(activity, pageNo);
            }
        });

        questionBtnArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.i("Pressed", "Showing home screen");
                newQuestion = false;
                gotoPreviousList(activity, pageNo);
            }
        });

        // Records the parent as the last type opened and persists the app data, so a later launch
        // can return here.
        AppDetails.lastTypeOpened = "parent";
        AppDetails.baseViewController.saveAppData(AppDetails.appContext);

    }

    /**
     * Either consumes the one-shot newQuestion flag and leaves currentQuestion as handleCellClick
     * set it, or pushes the current text and shows questions[page]. It does nothing when page is
     * out of range or nothing is current.
     */
    private void setQuestion(int page){
        if (newQuestion){
            newQuestion = false;
        }else{
            if (questions.size() > page && currentQuestion != null) {
                AppDetails.previousQuestions.add(currentQuestion);
                currentQuestion = questions.get(page);
            }
        }
    }
    /**
     * Sets the text without pushing anything onto AppDetails.previousQuestions; gotoPreviousList
     * uses this with the popped question.
     */
    private void setQuestion(String question){
        currentQuestion = question;
    }

    /**
     * The system back key does nothing here; the only way up a level is through the header back
     * controls.
     */
    @Override
    public void onBackPressed() {

        //Back button is ignored
        Log.d("ParentAppView", "Ignoring back pressed");


    }
    /**
     * Does the same steps handleCellClick takes before opening a child: save the menu to file,
     * stash the style for the next onCreate, and empty the lists while keeping the controller and
     * stacks.
     */
    public void backUpParent(){
        saveParentApp(AppDetails.appContext);
        AppDetails.lastSyle = style;
        resetParentApp(false);
    }

    /**
     * Goes through the parentAppView that onCreate registered on baseViewController, not through a
     * static copy.
     */
    public static void openChildFromNotification(String appId){
        AppDetails.baseViewController.parentAppView.loadNotificationChild();
    }

    /**
     * A restored or stashed style takes priority over the lookup by topQMapId. With neither, the
     * header controls are hidden. lastSyle is cleared afterwards so a later onCreate does not
     * re-apply it.
     */
    private void configureViews(){

        ParentAppStyle chosen = null;
        if (style != null){
            chosen = style;
        }else {
            chosen = getStyle(topQMapId);
        }
        if (chosen != null) {
            setToStyle(chosen);
        } else {
            showAppList();
        }

        if (AppDetails.lastSyle!=null){
            AppDetails.lastSyle =null;
        }

    }

    /**
     * Finishing and then starting the same intent re-runs onCreate, so every view is rebuilt from
     * the current AppDetails state.
     */
    public void forceRefresh(){
        finish();
        startActivity(getIntent());
    }



    /**
     * Used when no style is found, so the header shows no question, back controls or logo.
     */
    private void showAppList(){
        questionButton.setVisibility(View.GONE);
        questionBackArrow.setVisibility(View.GONE);
        questionBackImage.setVisibility(View.GONE);
        questionBtnImg.setVisibility(View.GONE);
        questionBtnArrow.setVisibility(View.GONE);
        logoImage.setVisibility(View.GONE);



    }

    /**
     * Scans the whole list with an exact, case-sensitive match, so the last match wins and
     * styleIndex ends at its index. It returns null when nothing matches.
     */
    public ParentAppStyle getStyle(String id){
        ParentAppStyle foundStyle = null;
        for (int i =0; i< AppDetails.parentAppController.parentAppStyles.size(); i++){
            if (AppDetails.parentAppController.parentAppStyles.get(i).id.contentEquals(id)){
                foundStyle  = AppDetails.parentAppController.parentAppStyles.get(i);
                styleIndex = i;
            }
        }
        return foundStyle;
    }

    /**
     * Applies one style to the question header, logo, background and list-cell fields, and
     * remembers it in style so it can be saved and pushed onto previousPageStyles.
     */
    private void setToStyle(ParentAppStyle parentAppStyle){

        style = parentAppStyle;

        questionButton.setText(currentQuestion);
        // A faint default; it is replaced further down when the style gives a main background
        // opacity.
        pagerContainerBackground.setAlpha(0.1f);

        String qCol = null;
        if (parentAppStyle.getQuestionTextColor()!=null){
            qCol = parentAppStyle.getQuestionTextColor();
        }
        // Color.parseColor accepts #RRGGBB, #AARRGGBB or a known colour name, and throws
        // IllegalArgumentException for anything else.
        if (qCol!=null){questionButton.setTextColor(Color.parseColor(qCol));}

        handleBackArrow(parentAppStyle);


        //do logo
        if (parentAppStyle.logo!=null){
            // With a logo the question button sits close under it (10 px above and below, no left
            // margin); without one the margins grow to 200 px top, 100 px bottom and 100 px left.
            Uri imageUrl = Uri.parse(parentAppStyle.logo.getImg());
            logoImage.setImageURI(imageUrl);
            logoImage.setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) questionButton.getLayoutParams();
            params.topMargin = 10;
            params.bottomMargin = 10;
            params.leftMargin = 0;

            questionButton.setLayoutParams(params);
        }else{
            logoImage.setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) questionButton.getLayoutParams();
            params.topMargin = 200;
            params.bottomMargin = 100;
            params.leftMargin = 100;
            questionButton.setLayoutParams(params);

        }
        //align logo correctly
        String lAlign = parentAppStyle.getLogoAlignment();
        // Each branch clears the other two rules (addRule with 0 removes a rule) so switching
        // between styles never leaves two alignments set; any other value keeps the previous
        // rules.
        RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams) logoImage.getLayoutParams();
        if (lAlign.contentEquals("left")){
            logoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            logoParams.addRule(RelativeLayout.CENTER_HORIZONTAL,0);
            logoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }else if (lAlign.contentEquals("right")){
            logoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            logoParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            logoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }else if (lAlign.contentEquals("center")) {
            logoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            logoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            logoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }

        //Do header colour
        String bHCol = parentAppStyle.getHeaderColor();
        if (bHCol!=null ){
            header.setBackgroundColor(Color.parseColor(bHCol));
        }
        // A default of 0.8 that the header opacity below overrides when the style supplies one.
        header.setAlpha(0.8f);



        //Do background colour
        String conBCol = parentAppStyle.getMainBackgroundColor();
        if (conBCol!=null){pagerContainerBackground.setBackgroundColor(Color.parseColor(conBCol));}
        // Clears the previous background first, so a style that has no images leaves none showing.
        hdBackgroundImage.clearBackground();
        // The image for the current orientation is preferred and the other orientation's image is
        // used as a fallback; each one is loaded from its online large URL, its local large path
        // and its scaled URL.
        if(AppDetails.appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            currentOrientation ="portrait";
            if (parentAppStyle.backgroundImagePortrait != null) {
                //set background portrait
                String localSmallFile = parentAppStyle.backgroundImagePortrait.getScaledImgUrl();
                String onlineFile = parentAppStyle.backgroundImagePortrait.getLargeImgUrl();
                String localLargeImage = parentAppStyle.backgroundImagePortrait.localLargImagePath;
                hdBackgroundImage.setImageWithUrlUsingBlur(onlineFile, localLargeImage, localSmallFile);}
            else if (parentAppStyle.backgroundImageLandscape != null) {
                //set backgroundlandscape
                String localSmallFile = parentAppStyle.backgroundImageLandscape.getScaledImgUrl();
                String onlineFile = parentAppStyle.backgroundImageLandscape.getLargeImgUrl();
                String localLargeImage = parentAppStyle.backgroundImageLandscape.localLargImagePath;
                hdBackgroundImage.setImageWithUrlUsingBlur(onlineFile, localLargeImage, localSmallFile);
            }


        }else{

            currentOrientation ="landscape";
            if (parentAppStyle.backgroundImageLandscape != null) {
                //set background landscape
                String localSmallFile = parentAppStyle.backgroundImageLandscape.getScaledImgUrl();
                String onlineFile = parentAppStyle.backgroundImageLandscape.getLargeImgUrl();
                String localLargeImage = parentAppStyle.backgroundImageLandscape.localLargImagePath;
                hdBackgroundImage.setImageWithUrlUsingBlur(onlineFile, localLargeImage, localSmallFile);
            }
            else if (parentAppStyle.backgroundImagePortrait != null) {
                //set background portrait
                String localSmallFile = parentAppStyle.backgroundImagePortrait.getScaledImgUrl();
                String onlineFile = parentAppStyle.backgroundImagePortrait.getLargeImgUrl();
                String localLargeImage = parentAppStyle.backgroundImagePortrait.localLargImagePath;
                hdBackgroundImage.setImageWithUrlUsingBlur(onlineFile, localLargeImage, localSmallFile);
            }

        }
        // Stored so onSaveInstanceState can put it into the bundle.
        AppDetails.savedOrientation = currentOrientation;
        //Set opacities
        float a;
        //Header
        String bHOpacity = parentAppStyle.getHeaderOpacity();
        // Opacities are given as percentages, so "80" becomes an alpha of 0.8. A non-numeric value
        // makes Float.parseFloat throw NumberFormatException.
        if (bHOpacity!=null){
            Float hOpa = Float.parseFloat(bHOpacity);
            a = (hOpa/100.0f);
            header.setAlpha(a);
        }
        //Main Background alpha
        String mbkOpacity = parentAppStyle.getMainBackgroundOpacity();
        if (mbkOpacity!=null){
            Float mBOpa = Float.parseFloat(mbkOpacity);
            a = (mBOpa/100.0f);
            pagerContainerBackground.setAlpha(a);
        }

        //SET LIST ITEM STYLES
        // background alpha
        this.cellColor = parentAppStyle.getCellColor();
        // These values are copied as plain strings; the views that draw the list cells are
        // expected to read them from these public fields.
        this.cellAlpha = parentAppStyle.getCellAlpha();
        // A transparent pager lets the tinted container and background image show through behind
        // the list.
        parentMenuPager.setBackgroundColor(Color.TRANSPARENT);
        // divider line color alpha
        this.dividerColor = parentAppStyle.getCellDividerColor();
        this.dividerOpacity = parentAppStyle.getCellDividerOpacity();
        // text color
        this.cellTextColor = parentAppStyle.getOptionLabelTextColor();

        // selection arrow color
        this.cellArrowColor = parentAppStyle.getOptionSelectionArrowColor();

        // tagline text color
        this.cellTagLineColor = parentAppStyle.getOptionTaglineColor();

        // tagline position left right
        this.cellTaglinePosition = parentAppStyle.getOptionTaglinePosition();

        //arrow Image
        String cellArrImg = null;
        // Cleared before the lookup, so a style without an arrow icon leaves no image from the
        // previous style.
        cellArrowImage = null;
        if (parentAppStyle.optionSelectionArrowIcon!=null){
            cellArrImg = parentAppStyle.optionSelectionArrowIcon.getImgUrl();
        }
        if (cellArrImg!= null){
            // This BitmapDrawable constructor decodes the string as a file path, so the icon URL
            // has to point to a file on the device.
            cellArrowImage = new BitmapDrawable(AppDetails.appContext.getResources(),cellArrImg);
        }

    }

    /**
     * Picks the back control for the current level and tints the built-in arrow with the style's
     * back arrow colour.
     */
    private void handleBackArrow(ParentAppStyle parentAppStyle){
        // Each call loads and tints the built-in left arrow.
        Drawable arrowDrawable = getResources().getDrawable(R.drawable.arrow_left);
        String backArrowColor = parentAppStyle.getBackArrowColor();
        int colorInt = Color.parseColor(backArrowColor);
        int red = (colorInt & 0xFF0000) / 0xFFFF;
        int green = (colorInt & 0xFF00) / 0xFF;
        int blue = colorInt & 0xFF;

        // Every source colour coefficient is zero and the fifth column carries the offsets, so
        // each pixel takes the derived red, green and blue while its alpha passes through
        // unchanged.
        float[] matrix = { 0, 0, 0, 0, red, 0, 0, 0, 0, green, 0, 0, 0, 0, blue, 0, 0, 0, 1, 0 };


        ColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
        if(arrowDrawable != null) {
            arrowDrawable.setColorFilter(colorFilter);
        }

        String backArr = null;
        if (parentAppStyle.backArrowIcon != null) {
            backArr = parentAppStyle.backArrowIcon.getImg();
        }

        // At the top level both back views are hidden. Deeper down, the style's own icon is shown
        // when there is one, and the tinted arrow otherwise.
        if (pageNo > 0) {
            if (backArr != null) {
                String backArrowPath = parentAppStyle.backArrowIcon.getImg();
                BitmapDrawable backImageDrawable = new BitmapDrawable(AppDetails.appContext.getResources(), backArrowPath);
                questionBackImage.setBackground(backImageDrawable);
                questionBackImage.setVisibility(View.VISIBLE);
                questionBackArrow.setVisibility(View.INVISIBLE);
            } else {
                // setBackgroundDrawable is the call used before API 16; from Jelly Bean on, the
                // arrow is set as the image content.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    questionBackArrow.setBackgroundDrawable(arrowDrawable);
                } else {
                    questionBackArrow.setImageDrawable(arrowDrawable);
                }

                questionBackArrow.setVisibility(View.VISIBLE);
                questionBackImage.setVisibility(View.INVISIBLE);
            }
        } else {
            questionBackArrow.setVisibility(View.INVISIBLE);
            questionBackImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the level shown on entry. When allAnswers is empty it filters the top-level children
     * by topQMapId; otherwise it reuses the saved list at pageNo. The level is then turned into
     * grid items inside a fresh adapter.
     */
    private void createPager(){
        ArrayList<String> names = new ArrayList<>();
        List<Answer> answers = new ArrayList<>();

        // The menu flag chooses the source: Child records from allChildren, or AppListItem records
        // from allAppListItems.
        if (AppDetails.isMenuEnabled) {

            // Each matching record is copied into a new Answer. The level is appended even when
            // nothing matched, so allAnswers gains index 0 either way.
            if (allAnswers.size()<1) {
                for (int j = 0; j < AppDetails.allChildren.size(); j++) {
                    if (AppDetails.allChildren.get(j).parentMapId.contentEquals(topQMapId)) {
                        Answer ans = new Answer();
                        Child child = AppDetails.allChildren.get(j);
                        ans.appId = child.appId;
                        ans.answerText = child.answerText;
                        ans.taglineText = child.additionalText;
                        ans.questionText = child.questionText;
                        ans.mapping = child.mappingId;
                        ans.cellImage = child.cellImage;
                        // Only the Child path marks question cells; answers built from
                        // allAppListItems are never questions, so handleCellClick treats them as
                        // apps or shows the "no items" toast.
                        if (ans.questionText!=null) {ans.isQuestion = true;}
                        if (AppDetails.allChildren.get(j).isApp) {
                            ans.isApp = true;
                        }
                        // A tagline stored as the literal text "null" is shown as an empty string.
                        if (ans.taglineText.contentEquals("null")){ans.taglineText = "";}

                        answers.add(ans);
                        numPerPage++;
                    }

                }
                allAnswers.add(answers);
            }else{
                // When answers were restored from file, the level at pageNo is shown as it was
                // saved.
                answers = allAnswers.get(pageNo);
            }
        }else{
            if (allAnswers.size()<1) {
                for (int j = 0; j < AppDetails.allAppListItems.size(); j++) {
                    if (AppDetails.allAppListItems.get(j).parentMapId.contentEquals(topQMapId)) {
                        Answer ans = new Answer();
                        AppListItem child = AppDetails.allAppListItems.get(j);
                        ans.appId = child.appId;
                        ans.answerText = child.answerText;
                        ans.taglineText = child.additionalText;
                        ans.questionText = child.questionText;
                        ans.mapping = child.mappingId;
                        ans.cellImage = child.cellImage;
                        if (AppDetails.allAppListItems.get(j).isApp) {
                            ans.isApp = true;
                        }
                        if (ans.taglineText.contentEquals("null")){ans.taglineText = "";}
                        answers.add(ans);
                        numPerPage++;
                    }

                }
                allAnswers.add(answers);
            }else{
                answers = allAnswers.get(pageNo);
            }
        }


        // Each pass overwrites the name, so the category ends up named after the last answer; with
        // no answers the name is never set.
        SlidingGridCategory category = new SlidingGridCategory();
            for (int i = 0; i < answers.size(); i++) {
                names.add(i, answers.get(i).answerText);
                category.name = names.get(i);
            }

        codeCategory = new ArrayList<>();
        codeCategory.add(category);

        ArrayList<SlidingGridItem> itemList = new ArrayList<>();

        for (int k=0; k<answers.size(); k++) {
            // The tags mark the list ends for styling. Example: three answers get "first", no new
            // tag, and "last"; a single answer gets "single"; middle answers keep whatever pos
            // they already had.
            if (answers.size() == 1){
                answers.get(k).pos = "single";
            }else if (k == 0){
                answers.get(k).pos = "first";
            }else if(k==answers.size()-1){
                answers.get(k).pos = "last";
            }
            SlidingGridItem itm = new SlidingGridItem(0, answers.get(k).answerText,answers.get(k).taglineText,answers.get(k).isApp,"",answers.get(k).cellImage, answers.get(k).pos, answers.get(k).isQuestion);
            itemList.add(itm);
        }

        // Passing a zero-length array makes toArray allocate a SlidingGridItem array of the right
        // size.
        SlidingGridItem[] emptyPage = new SlidingGridItem[0];
        SlidingGridItem[] gridPage = itemList.toArray(emptyPage);

        // The first build adds the fragment and later builds replace it, so index 0 always holds
        // the current level.
        if (gridFragments.size()==0) {
            gridFragments.add(SlidingGridFragment.newInstance(gridPage));
        }else{
            gridFragments.set(0,SlidingGridFragment.newInstance(gridPage));
        }
        // A new adapter over the shared fragment list; setAdapter makes the pager drop its old
        // pages.
        pm = new PagerAdapter(getSupportFragmentManager(), gridFragments);


        parentMenuPager.setAdapter(pm);
        Log.d("", "");

    }

    /**
     * Descends one level. pNo is pageNo + 1, so the tapped answer is read from the current level,
     * and its children are always taken from allChildren whatever the menu flag says.
     */
    private void nextPage(Activity parentActivity, int posClick, int pNo){
        // Example: at the top level (pageNo 0) tapping row 2 reads allAnswers[0][2]; the new list
        // lands at index 1 and pageNo becomes 1.
        String parentMapId = allAnswers.get(pNo-1).get(posClick).mapping;
        currentId = parentMapId;
        List<Answer> answers = new ArrayList<>();
        for (int j =0; j<AppDetails.allChildren.size(); j++){
            if (AppDetails.allChildren.get(j).parentMapId.contentEquals(parentMapId)){
                Answer ans = new Answer();
                Child child =  AppDetails.allChildren.get(j);
                String menuStyle = child.menuStyle;
                ans.appId = child.appId;
                ans.answerText = child.answerText;
                ans.taglineText = child.additionalText;
                ans.questionText = child.questionText;
                ans.mapping = child.mappingId;
                ans.cellImage = child.cellImage;
                if (ans.questionText!=null) {ans.isQuestion = true;}
                if (AppDetails.allChildren.get(j).isApp){ans.isApp=true;}
                if (ans.taglineText.contentEquals("null")){ans.taglineText = "";}
                answers.add(ans);
                numPerPage++;
            }

        }
        // The names loop below reads allAnswers[pNo], which is this new list only while allAnswers
        // held exactly pageNo + 1 levels before this call.
        allAnswers.add(answers);

        // An empty level is not shown; the else branch below undoes the question and the empty
        // list added for it.
        if (answers.size() > 0) {
            ArrayList<String> names = new ArrayList<>();



            SlidingGridCategory category = new SlidingGridCategory();
            for (int i = 0; i < allAnswers.get(pNo).size(); i++) {
                names.add(i, allAnswers.get(pNo).get(i).answerText);
                category.name = names.get(i);
            }

            codeCategory = new ArrayList<>();
            codeCategory.add(category);

            ArrayList<SlidingGridItem> itemList = new ArrayList<>();

            for (int k = 0; k < answers.size(); k++) {
                if (answers.size() == 1){
                    answers.get(k).pos = "single";
                }else if (k == 0){
                    answers.get(k).pos = "first";
                }else if(k==answers.size()-1){
                    answers.get(k).pos = "last";
                }
                SlidingGridItem itm = new SlidingGridItem(0, answers.get(k).answerText,answers.get(k).taglineText,answers.get(k).isApp,"",answers.get(k).cellImage, answers.get(k).pos, answers.get(k).isQuestion);
                itemList.add(itm);
            }


            SlidingGridItem[] emptyPage = new SlidingGridItem[0];
            SlidingGridItem[] gridPage = itemList.toArray(emptyPage);
            // Replaces the single fragment instead of adding a second one, so the pager keeps
            // showing one page.
            gridFragments.remove(0);
            gridFragments.add(SlidingGridFragment.newInstance(gridPage));

            // pageNo goes up before the styling and topQMapId lookup below, which both depend on
            // the new depth.
            pageNo++;

            // This local style shadows the field. The lookup ignores case and takes the first
            // match, unlike getStyle.
            ParentAppStyle style = findStyleWithMappingId(parentMapId);
            if (style != null){
                // The outgoing style is pushed only when a new one is found, which pairs each push
                // with a pop in gotoPreviousList.
                AppDetails.previousPageStyles.add(this.style);
                setToStyle(style);
            }
            // Styles are indexed by depth here, so parentAppStyles needs at least pageNo + 1
            // entries or get throws IndexOutOfBoundsException.
            topQMapId = AppDetails.parentAppController.parentAppStyles.get(pageNo).id;


            // setFragments swaps the list and notifies, and the adapter is then notified again;
            // POSITION_NONE makes the pager rebuild the page.
            PagerAdapter adapter = (PagerAdapter) parentMenuPager.getAdapter();
            adapter.setFragments(gridFragments);
            parentMenuPager.getAdapter().notifyDataSetChanged();
        }else {
            // pageNo and the fragment stay as they were, so the user remains on the current level
            // after the toast.
            Toast.makeText(AppDetails.appContext, "No items available for this option", Toast.LENGTH_LONG).show();
            Log.d("PAGES", "" + parentMenuPager.getAdapter().getCount());
            // This undoes the question that handleCellClick appended and made current just before
            // calling gotoNext, and the empty level added above.
            questions.remove(questions.size() - 1);
            currentQuestion = AppDetails.previousQuestions.pop();
            allAnswers.remove(allAnswers.size() - 1);
        }
    }

    /**
     * Case-insensitive lookup that stops at the first match; it returns null when the style list
     * is null or nothing matches.
     */
    private ParentAppStyle findStyleWithMappingId(String mappingId){
        ParentAppStyle foundStyle = null;
        if (AppDetails.parentAppController.parentAppStyles != null){
            for (ParentAppStyle style : AppDetails.parentAppController.parentAppStyles){
                if (style.id.equalsIgnoreCase(mappingId)){
                    foundStyle = style;
                    break;
                }
            }
        }
        return foundStyle;
    }

    /**
     * Goes up one level from pNo, undoing what nextPage did to the question, the style, topQMapId,
     * allAnswers and the page count.
     */
    private void gotoPreviousList(Activity parentActivity, int pNo) {
        Answer ans;
        List<Answer> answers = new ArrayList<>();
        // With no levels at all, a level 0 is rebuilt from the children of currentId. allAnswers
        // then has only one entry, so the upward branch below is skipped.
        if (allAnswers.size()<1) {
            for (int j = 0; j < AppDetails.allChildren.size(); j++) {
                if (AppDetails.allChildren.get(j).parentMapId.contentEquals(currentId)) {
                    ans = new Answer();
                    ans.appId = AppDetails.allChildren.get(j).appId;
                    ans.answerText = AppDetails.allChildren.get(j).answerText;
                    ans.taglineText = AppDetails.allChildren.get(j).additionalText;
                    ans.questionText = AppDetails.allChildren.get(j).questionText;
                    ans.mapping = AppDetails.allChildren.get(j).mappingId;
                    ans.cellImage = AppDetails.allChildren.get(j).cellImage;
                    if (ans.questionText!=null) {ans.isQuestion = true;}
                    if (AppDetails.allChildren.get(j).isApp) {
                        ans.isApp = true;
                    }
                    if (ans.taglineText.contentEquals("null")) {
                        ans.taglineText = "";
                    }
                    answers.add(ans);
                    numPerPage++;
                }

            }
            allAnswers.add(answers);
        }

        // answers starts empty here and is filled with the same Answer objects as the parent
        // level, so the position tags set below are written onto the stored answers.
        if (allAnswers.size() > 1) {
            ArrayList<String> names = new ArrayList<>();


            SlidingGridCategory category = new SlidingGridCategory();
            // Example: with pageNo 2 and three levels, level 1 is rendered, pageNo becomes 1 and
            // allAnswers[2] is removed.
            for (int i = 0; i < allAnswers.get(pNo - 1).size(); i++) {
                names.add(i, allAnswers.get(pNo-1).get(i).answerText);
                answers.add(allAnswers.get(pNo-1).get(i));
                category.name = names.get(i);
            }

            codeCategory = new ArrayList<>();
            codeCategory.add(category);

            ArrayList<SlidingGridItem> itemList = new ArrayList<>();

            for (int k = 0; k < answers.size(); k++) {
                if (answers.size() == 1){
                    answers.get(k).pos = "single";
                }else if (k == 0){
                    answers.get(k).pos = "first";
                }else if(k==answers.size()-1){
                    answers.get(k).pos = "last";
                }
                SlidingGridItem itm = new SlidingGridItem(0, answers.get(k).answerText,answers.get(k).taglineText,answers.get(k).isApp,"",answers.get(k).cellImage, answers.get(k).pos, answers.get(k).isQuestion);
                itemList.add(itm);
            }

            SlidingGridItem[] emptyPage = new SlidingGridItem[0];
            SlidingGridItem[] gridPage = itemList.toArray(emptyPage);
            gridFragments.remove(0);
            gridFragments.add(SlidingGridFragment.newInstance(gridPage));

            // pageNo is decremented before the question, style and topQMapId are restored, since
            // those use the new depth.
            pageNo--;

            // The question pushed on the way down is preferred; with an empty stack,
            // questions[pageNo] is used through setQuestion(int), which also pushes the current
            // text.
            if (AppDetails.previousQuestions.size() > 0) {
                setQuestion(AppDetails.previousQuestions.pop());
            }else{
                setQuestion(pageNo);
            }

            ParentAppStyle style = null;
            // The style is restored only when nextPage had pushed one; otherwise the current style
            // stays.
            if (AppDetails.previousPageStyles.size() > 0){
                style = AppDetails.previousPageStyles.pop();
            }

            if (style != null){
                setToStyle(style);
            }
            // As in nextPage, the mapping id is taken from the style at index pageNo.
            topQMapId = AppDetails.parentAppController.parentAppStyles.get(pageNo).id;
            PagerAdapter adapter =  (PagerAdapter) parentMenuPager.getAdapter();
            adapter.setFragments(gridFragments);
            parentMenuPager.getAdapter().notifyDataSetChanged();
            // Mirrors the increment that handleCellClick made on the way down.
            AppDetails.currentListPage = AppDetails.currentListPage-1;

            // Removed last, after the parent level has been read, so the level that was left is
            // dropped; index pageNo + 1 is the old pageNo.
            allAnswers.remove(pageNo+1);
        }else {
            Toast.makeText(AppDetails.appContext, "No items available for this option", Toast.LENGTH_LONG).show();
            Log.d("PAGES", "" + parentMenuPager.getAdapter().getCount());
            // With a single level there is nothing above; the last recorded question is dropped
            // and the level stays.
            questions.remove(questions.size() - 1);
        }

        // Called after pageNo has changed, so reaching the top hides both back views.
        handleBackArrow(this.style);

    }



    /**
     * Finishes the activity stored in the static field, which onCreate sets to the latest
     * instance.
     */
    public void close() {
        activity.finish();
    }

    /**
     * Handles a tap on row pos of the current level. App rows with an id save the menu and open
     * that child, question rows descend one level, and any other row shows a toast; a position
     * outside the level does nothing.
     */
    public void handleCellClick(int pos){

        posClick = pos;
        Log.d("PAGE NO", ""+pageNo);
        if (allAnswers.size()>pageNo) {
            if (allAnswers.get(pageNo).size()>pos) {
                if (allAnswers.get(pageNo).get(pos).isApp) {
                    if (allAnswers.get(pageNo).get(pos).appId != null) {
                        String appCode = allAnswers.get(pageNo).get(pos).appId;
                        // Save, stash the style and clear the lists before loadChildApp, which
                        // closes this activity; the next onCreate then restores from the file and
                        // lastSyle.
                        saveParentApp(AppDetails.appContext);
                        AppDetails.lastSyle = style;
                        resetParentApp(false);
                        loadChildApp(appCode);
                    } else {
                        Log.d("Null", "Option");
                        showNoAppMsg();
                    }
                } else if(allAnswers.get(pageNo).get(pos).isQuestion) {
                    // The old question is pushed and the new one made current before gotoNext;
                    // newQuestion stops the page-change listener from pushing again.
                    if (allAnswers.size() > pageNo) {
                        if (currentQuestion != null) {
                            AppDetails.previousQuestions.add(currentQuestion);
                        }
                        currentQuestion = allAnswers.get(pageNo).get(pos).questionText;
                        newQuestion = true;
                    }
                    // Recorded for the new level; nextPage removes it again if that level turns
                    // out to be empty.
                    questions.add(currentQuestion);
                    gotoNext(posClick);
                    AppDetails.currentListPage = AppDetails.currentListPage+1;
                }else {
                    Toast.makeText(AppDetails.appContext, "No items available for this option", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The dialog cannot be dismissed except with OK, which only closes it.
     */
    private void showNoAppMsg(){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("No items available for this option")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {dialog.dismiss();}
                });
        AlertDialog alert = builder.create();
        alert.show();
    }





    /**
     * Passes the field posClick, which handleCellClick has just set, together with the next page
     * number, then records the adapter count for removePage.
     */
    private void gotoNext(int pos){
        nextPage(activity, posClick, pageNo + 1);
        totalPages = parentMenuPager.getAdapter().getCount();
    }


    /**
     * Drops the fragment at position when position is in the range 0 to totalPages, more than one
     * page exists and that index is within the list. Example: with totalPages 2 and two fragments,
     * removePage(1) leaves one page.
     */
    public void removePage(int position) {
        if (position >=0 && position <=totalPages &&totalPages >1) {
            int fragSize;
            if (position < gridFragments.size()) {
                fragSize = gridFragments.size();
                gridFragments.remove(position);
                PagerAdapter adapter = (PagerAdapter) parentMenuPager.getAdapter();
                adapter.setFragments(gridFragments);
                int noFragments = gridFragments.size();
                Log.d("noFragments: ", "" + noFragments);
                parentMenuPager.getAdapter().notifyDataSetChanged();
                totalPages = parentMenuPager.getAdapter().getCount();


                Log.d("", "");
            }
        }else{
            Log.d("", "");
        }
    }

    /**
     * Serializable because allAnswers is written to "parent_info" with an object stream. Being a
     * static nested class, it carries no reference to the activity into that stream.
     */
    private static class Answer implements Serializable {
        String appId = null;
        String answerText=null;
        String taglineText=null;
        String questionText=null;
        Boolean isApp=false;

        Boolean isQuestion=false;
        String mapping=null;
        String pos =null;
        String cellImage;

    }



    /**
     * Writes the keys onCreate reads, then saves the menu to file and clears freshLoadParent so
     * the next onCreate treats the start as a reload.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("savedOrientation", AppDetails.savedOrientation);
        outState.putString("currentID", currentId);
        if (AppDetails.isMenuEnabled) {
            if (AppDetails.parentAppController != null) {
                if (AppDetails.parentAppController.parentAppStyles.size() > 0) {
                    // With the menu enabled, the saved mapping id is recomputed from the style at
                    // the current depth.
                    topQMapId = AppDetails.parentAppController.parentAppStyles.get(pageNo).id;
                }
            }
        }
        outState.putString("topQMapId", topQMapId);
        outState.putString("currentQuestion", currentQuestion);
        if (style != null){
            outState.putSerializable("lastStyle",style);
        }

        if (AppDetails.previousPageStyles != null) {
            outState.putSerializable("previousPageStyles", AppDetails.previousPageStyles);
        }
        // The file keeps what the bundle cannot hold, such as the answer levels and the question
        // stack.
        saveParentApp(AppDetails.appContext);
        AppDetails.freshLoadParent=false;
        super.onSaveInstanceState(outState); // Always call super class method here
    }


    /**
     * Opens the child profile with this pin. The flags switch the app into child mode before
     * PreviewManager.addProfile, and this activity closes once the load starts.
     */
    public void loadChildApp(String pin) {
        AppDetails.loadingChildApp =true;
        AppDetails.fromParentApp =true;
        AppDetails.loadingParent=false;
        AppDetails.isStandard=false;
        String jsonURL = AppDetails.requestProfile(pin);
        // The string "void" from requestProfile means no profile was found; the toast is shown and
        // the activity stays open.
        if (jsonURL.equalsIgnoreCase("void")) {
            Toast.makeText(baseContext, R.string.could_not_find_app,
                    Toast.LENGTH_LONG).show();
        } else {
            try {
                AppDetails.appLoading=true;
                AppDetails.baseViewController.setShouldShowSplashScreenOnResume();
                AppDetails.clearSplashscreenBackground();
                AppDetails.currentMode ="child";
                // As for a code entered in AppForm: the home screen reloads for the new profile,
                // even when it shows the same hub.
                AppDetails.hubsController = null;
                PreviewManager.addProfile(jsonURL);
                AppDetails.pinID = pin;
                AppDetails.loadedChildApps.add(pin);
                AppDetails.lastTypeOpened = "child";
                AppDetails.lastChildId = AppDetails.pinID;
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            // Runs even when one of the exceptions above was caught and only printed.
            close();
        }
        // Clears the notification flag unless the load was marked as coming from this screen.
        if (!notificationFromHere){AppDetails.loadChildFromNotification = false;}
    }


    /**
     * Fills the drawer's list with one row per loaded app, makes the drawer screen-wide on phones,
     * opens it and records the event when tracking is on.
     */
    public void openParentChooser(View view) throws IOException {


        SlidingDrawer slider = (SlidingDrawer) findViewById(R.id.parent_sliding_drawer);
        listView = (ListView) slider.findViewById(R.id.pfListView);
        final ArrayList<MyData> dataL = getDataForLV();


        if(listView != null){listView.setAdapter(new MyListAdapter(this, R.layout.sliding_menu_row, dataL));}

        if (!AppDetails.isTablet){
            slider.getLayoutParams().width = AppDetails.screenWidth;
        }

        slider.animateOpen();
        if (AppDetails.trackingOn) {
            eventTracker.trackEvent("preview_list_opened", "Preview Action", "");
        }

    }

    /**
     * Each row id is the app's index in AppDetails.allLoadedApps; the rows' click, delete and
     * refresh handlers read it back from view tags.
     */
    private ArrayList<MyData> getDataForLV(){
        ArrayList<MyData> data = new ArrayList<>();
        for (int i =0; i< AppDetails.allLoadedApps.size(); i++){
            MyData temp = new MyData(AppDetails.allLoadedApps.get(i).getName(), i);
            data.add(temp);
        }
        return  data;
    }

    /**
     * Rebuilds the drawer list without opening it, for example after deleteProfile removes an
     * entry.
     */
    public void updateChooser(){
        SlidingDrawer slider = (SlidingDrawer) findViewById(R.id.parent_sliding_drawer);
        listView = (ListView) slider.findViewById(R.id.pfListView);
        ArrayList<MyData> dataL = new ArrayList<>();
        dataL = getDataForLV();
        listView.setAdapter(new MyListAdapter(this, R.layout.sliding_menu_row, dataL));
        if (!AppDetails.isTablet){
            slider.getLayoutParams().width = AppDetails.screenWidth;
        }
    }

    public void openParentSettings(View view) {
        // Preview builds toggle an inline settings panel; other builds open the SettingsPanel
        // activity directly.
        if (AppDetails.isAppPreview()) {
            RelativeLayout settingsButtons = (RelativeLayout) findViewById(R.id.parentSettingsPanelFrame);
            if (settingsButtons.getVisibility() == View.GONE) {
                settingsButtons.setVisibility(View.VISIBLE);
            } else {
                settingsButtons.setVisibility(View.GONE);
            }
        } else {
            Intent intentC = new Intent(getBaseContext(), SettingsPanel.class);
            startActivity(intentC);
        }
    }

    /**
     * Hides the inline panel before opening the full settings screen.
     */
    public void openParentSettingsPanel(View view){
        RelativeLayout settingsButtons = (RelativeLayout) findViewById(R.id.parentSettingsPanelFrame);
        settingsButtons.setVisibility(View.GONE);
        Intent intentC = new Intent(getBaseContext(), SettingsPanel.class);
        startActivity(intentC);
    }

    public void closeParentSettingsFromBlocker(View view){
        RelativeLayout settingsButtons = (RelativeLayout) findViewById(R.id.parentSettingsPanelFrame);
        settingsButtons.setVisibility(View.GONE);
    }

    /**
     * Clears all parent state, shows the app entry form on the base view and closes this menu.
     */
    public void openAddPreview(View view){
        resetParentApp(true);
        SlidingDrawer slider = (SlidingDrawer) findViewById(R.id.parent_sliding_drawer);
        slider.animateOpen();
        resetParentApp(true);
        AppDetails.baseViewController.showAppForm();
        finish();
    }


    /**
     * Empties the lists in place, so every holder of the same list objects sees them emptied. A
     * complete refresh also drops the stashed style, both stacks and the controller; onCreate
     * recreates the stacks.
     */
    public void resetParentApp(Boolean needsCompleteRefresh){
        if (allAnswers != null){
            allAnswers.clear();
        }
        if (AppDetails.allChildren != null){
            AppDetails.allChildren.clear();
        }
        if (AppDetails.allAppListItems != null){
            AppDetails.allAppListItems.clear();
        }
        // Without a complete refresh, the controller and stacks survive so the menu can be
        // restored later.
        if (needsCompleteRefresh) {
            AppDetails.lastSyle=null;
            AppDetails.previousPageStyles = null;
            AppDetails.previousQuestions = null;
            if (AppDetails.parentAppController != null) {
                AppDetails.parentAppController = null;
            }
        }
    }


    public void closeSlidingPanel(View view){
        SlidingDrawer slider = (SlidingDrawer) findViewById(R.id.parent_sliding_drawer);
        slider.animateOpen();
    }

    /**
     * One drawer row: the app name and its index in AppDetails.allLoadedApps.
     */
    private class MyData {
        private String text;
        private int id;
        public MyData(String text,int id) {
            this.text = text;
            this.id = id;
        }
        public String getText() {
            return text;
        }
        public int getId() {
            return id;
        }
    }

    /**
     * Confirms deletion of the tapped row's profile, showing its remaining days, and deletes by
     * list position once OK is pressed.
     */
    public View.OnClickListener deleteClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            String remainingA = AppDetails.appContext.getResources().getString(R.string.time_remaining_a);
            String remainingB = AppDetails.appContext.getResources().getString(R.string.time_remaining_b);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    ParentAppView.this);
            alertDialogBuilder.setTitle(R.string.sure);
            // The tag is the index that getView stored from MyData.getId.
            int pos  = (Integer) v.getTag();
            Log.v("Sample", "Clicked on delete"+v.getTag());
            String clickedId = AppDetails.loadingController.getAppFromPosClicked(pos);
            for (int i =0; i<AppDetails.designProfiles.size(); i++){
                // Every profile whose unique id equals the clicked one gets its own dialog; each
                // non-matching profile only logs.
                if (AppDetails.designProfiles.get(i).uniqueID.contentEquals(clickedId)) {
                    String days = String.valueOf(AppDetails.designProfiles.get(i).p_daysRemaining);
                    // Index into allLoadedApps, which deleteProfile expects, captured for the
                    // dialog's OK handler.
                    final int delPos = pos;

                    alertDialogBuilder
                            .setMessage(remainingA + " " + days + " "+ remainingB);

                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    deleteProfile(delPos);
                                    dialog.cancel();
                                }
                            });
                    alertDialogBuilder.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }else{
                    android.util.Log.d("ID: ", "not found");
                }
            }
        }
    };

    /**
     * Refuses when there is no network; otherwise refreshes the tapped row's profile and spins the
     * button once as feedback.
     */
    public View.OnClickListener refreshClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if(!AppDetails.isNetworkAvailable(getApplicationContext())){
                Toast.makeText(getBaseContext(), R.string.no_internet_for_refresh, Toast.LENGTH_LONG).show();
            }else{
                refreshProfile((Integer)v.getTag());
                v.animate().rotationBy(360f);
            }
        }
    };


    /**
     * Removing the last loaded app leaves nothing to show, so the app form is opened, all parent
     * state is reset and this screen closes; otherwise only the list is rebuilt.
     */
    private void deleteProfile(int pos){
        AppDetails.loadingController.deleteProfile(pos);

        if (AppDetails.allLoadedApps.size()==0){
            SlidingDrawer slider = (SlidingDrawer) findViewById(R.id.parent_sliding_drawer);

            slider.animateOpen();

            AppDetails.activeAppId = "";
            AppDetails.baseViewController.showAppForm();

            resetParentApp(true);
            finish();
        }else{
            updateChooser();
        }

    }

    /**
     * Reloads the profile at list position pos. Parent apps are reset and reloaded by id; standard
     * apps are added again from their original URL.
     */
    private void refreshProfile(int pos){
        String retryURL = "";
        Boolean loadingParent;

        String id = AppDetails.loadingController.getAppFromPosClicked(pos);
        for (int i = 0; i < AppDetails.designProfiles.size(); i++) {
            // Substring match: the last profile whose unique id contains id supplies the URL,
            // which stays empty when none does.
            if (AppDetails.designProfiles.get(i).uniqueID.contains(id)) {
                retryURL = AppDetails.designProfiles.get(i).origURL;
            }
        }

        // Both flags are set from this profile before loading, so the screen that follows is built
        // for its type.
        AppDetails.isStandard=AppDetails.loadingController.isStandardApp(id);
        AppDetails.isMenuEnabled =  AppDetails.loadingController.isMenuEnabled(id);

        if(!AppDetails.isStandard){
            loadingParent = AppDetails.loadingController.isParentApp(id);
            if (loadingParent) {
                resetParentApp(true);
                AppDetails.loadingParent = true;
                SlidingDrawer slider = (SlidingDrawer) findViewById(R.id.parent_sliding_drawer);
                slider.animateClose();
                // The splash screen is shown only when refreshing the parent that was loaded last.
                if (!id.contentEquals("") && AppDetails.lastParentPin.contentEquals(id)) {
                    AppDetails.baseViewController.showSplashScreen(false);
                }
                try {
                    PreviewManager.reloadParentApp(id);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }else {
            // A standard profile is re-added from retryURL, which can be the empty string when no
            // unique id matched.
            AppDetails.loadingParent=false;
            try {
                PreviewManager.addProfile(retryURL);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        if (AppDetails.trackingOn) {
            eventTracker.trackEvent("preview_refreshed", "Preview Action", "Preview Code: " + id);
        }
    }

    /**
     * Binds drawer rows and loads a profile when a row's title is tapped. Each row's index travels
     * in view tags to this adapter and to the shared delete and refresh listeners.
     */
    private class MyListAdapter extends ArrayAdapter<MyData> implements View.OnClickListener {
        private ArrayList<MyData> items;

        public MyListAdapter(Context context, int textViewResourceId, ArrayList<MyData> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Recycled rows are reused as they are, and every field below is reset for the new
            // position.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflating with a null root means the row layout's own root layout parameters are
                // not applied.
                v = vi.inflate(R.layout.sliding_menu_row, null);
            }

            MyData myData = items.get(position);
            RelativeLayout deleteBtn = (RelativeLayout)v.findViewById(R.id.ch_delete);
            RelativeLayout refreshBtn = (RelativeLayout)v.findViewById(R.id.ch_refresh);
            if (myData != null) {
                TextView textViewTwo = (TextView) v.findViewById(R.id.text_view_two);

                //add title to list
                if (textViewTwo != null) {
                    textViewTwo.setText(myData.getText());
                    textViewTwo.setTag(myData.getId());
                    deleteBtn.setTag(myData.getId());
                    refreshBtn.setTag(myData.getId());
                    textViewTwo.setOnClickListener(this);
                }

                // Tags are set only when the row data is present, but both buttons always get
                // their listeners.
                v.setTag(myData.getId());
            }
            deleteBtn.setOnClickListener(deleteClick);
            refreshBtn.setOnClickListener(refreshClick);
            return v;
        }

        /**
         * Loads the tapped app. It shows the splash screen, asks whether the app can load,
         * switches to it and brings the base view forward; a failure in a preview build offers a
         * dialog that deletes the app.
         */
        @Override
        public void onClick(View v) {
            //get the tag(which row id clicked from the list)
            Log.v("Sample", "Clicked on tag: "+v.getTag());

            SlidingDrawer slider = (SlidingDrawer) findViewById(R.id.parent_sliding_drawer);


            AppDetails.appLoading=true;
            slider.animateClose();
            AppDetails.lastLoad = false;
            AppDetails.baseViewController.showSplashScreen(false);




            //retrieve id
            int pos  = (Integer) v.getTag();
            // Filled from the bundle that LoadingController.canAppLoad returns under "canLoad" and
            // "reason".
            Boolean success;
            Bundle info;
            String appId = AppDetails.loadingController.getAppId(pos);
            String id = AppDetails.loadingController.getAppFromPosClicked(pos);

            info = LoadingController.canAppLoad(id);
            success = info.getBoolean("canLoad");

            if(success){
                AppDetails.isStandard=AppDetails.loadingController.isStandardApp(id);

                if(!AppDetails.isStandard){
                    AppDetails.loadingParent = true;
                    AppDetails.isParentApp = true;
                    AppDetails.isMenuEnabled =  AppDetails.loadingController.isMenuEnabled(id);

                    // When the tapped parent is already the last loaded one it is refreshed;
                    // otherwise all parent state is cleared and it is reloaded by id.
                    if (!id.contentEquals("") && AppDetails.lastParentPin.contentEquals(id)) {
                        refreshProfile(pos);
                    } else {
                        try {
                            resetParentApp(true);
                            PreviewManager.reloadParentApp(id);

                            AppDetails.currentNotificationID = appId;

                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                }else{
                    // Standard apps switch profile by list position rather than by id. The home
                    // screen reloads for it, even when it shows the same hub.
                    AppDetails.hubsController = null;
                    PreviewManager.updateToProfile(pos);
                }

                if (AppDetails.trackingOn) {
                    eventTracker.trackEvent("preview_session_end", "", "");
                    eventTracker.trackEvent("preview_loaded_from_list", "Preview Action", "Preview Code: " + id);
                }
                // FLAG_ACTIVITY_REORDER_TO_FRONT reuses a BaseViewActivity already in the task
                // rather than stacking a new one.
                if (AppDetails.baseViewController != null) {
                    Intent i = new Intent(getApplicationContext(), BaseViewActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(i);
                } else {
                    Intent i = new Intent(getApplicationContext(), BaseViewActivity.class);
                    startActivity(i);
                }
            }else{
                // The reason decides the dialog; an expired preview gets its own message and
                // returns before the generic one.
                PreviewManager.AppFailReason reason = (PreviewManager.AppFailReason) info.getSerializable("reason");
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        AppDetails.baseViewController);
                switch (reason){
                    case PREVIEW_EXPIRED:
                        alertDialogBuilder.setTitle(R.string.oops);
                        if (AppDetails.isAppPreview()) {
                            alertDialogBuilder.setMessage(R.string.app_expired);
                            alertDialogBuilder.setCancelable(false);
                            alertDialogBuilder.setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            openAddPreview(null);
                                            deleteProfile(pos);
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                            return;
                        }
                        break;
                    default:
                        break;
                }
                // Any other failure in a preview build gets the generic dialog; outside preview
                // builds nothing is shown.
                if (AppDetails.isAppPreview()) {
                    alertDialogBuilder.setTitle(R.string.oops);
                    alertDialogBuilder.setMessage("Apologies but this app is unable to load due to an unknown error.\n The app data will be deleted from your device to prevent further errors");
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    openAddPreview(null);
                                    deleteProfile(pos);
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
        }
    }

    /**
     * Holds the pager's fragment list. getItemPosition returns POSITION_NONE so that every
     * notifyDataSetChanged rebuilds the page, which is needed because the fragment at index 0 is
     * replaced in place.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {
        private List<SlidingGridFragment> fragments;

        public PagerAdapter(FragmentManager fm, List<SlidingGridFragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        /**
         * Swaps the backing list and notifies in one call.
         */
        public void setFragments(List<SlidingGridFragment> fragmentsIn) {
            this.fragments=fragmentsIn;
            this.notifyDataSetChanged();
        }


        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public int getItemPosition(Object object)
        {
            return POSITION_NONE;
        }

    }

    /**
     * Writes eight objects to "parent_info" in a fixed order: answers, topQMapId, pageNo as text,
     * children, list items, styles stack, questions and current question. restoreSavedParentApp
     * reads them back in the same order and with the same types, so the two have to change
     * together.
     */
    private void saveParentApp(Context ctx) {
        OutputStream out = null;
        ObjectOutput output = null;
        try {
            // MODE_PRIVATE replaces any earlier file instead of appending to it.
            out = ctx.openFileOutput("parent_info",
                    Context.MODE_PRIVATE);
            output = new ObjectOutputStream(out);

            //write info into file
            output.writeObject(allAnswers);
            // This also changes the field: topQMapId becomes "" when the menu is disabled or no
            // styles are loaded.
            if (AppDetails.isMenuEnabled && AppDetails.parentAppController != null
                    && AppDetails.parentAppController.parentAppStyles.size() > 0) {
                topQMapId = AppDetails.parentAppController.parentAppStyles.get(pageNo).id;
            }else{
                topQMapId = "";
            }
            output.writeObject(topQMapId);
            // pageNo is written as a String and read back with Integer.parseInt.
            output.writeObject(String.valueOf(pageNo));
            // Every element must be Serializable, or ObjectOutputStream throws
            // NotSerializableException, which the IOException handler logs.
            output.writeObject(AppDetails.allChildren);
            output.writeObject(AppDetails.allAppListItems);
            output.writeObject(AppDetails.previousPageStyles);
            output.writeObject(questions);
            output.writeObject(currentQuestion);
            // push buffered data to the file before the underlying stream is closed
            output.flush();
            Log.d("","");
        } catch (FileNotFoundException e) {
            Log.e("AppDetails.save",
                    "Error design profile data to file. FileNotFound error."
                            + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("AppDetails.save",
                    "Error design profile data to file. IO error."
                            + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                out.close();
                output.close();
            } catch (IOException e) {
                Log.e("AppDetails.save",
                        "Error closing application file after saving data. IO error."
                                + e.getMessage());
                Log.i("Data Storage", "Save unsuccessful");
            }
        }
        Log.i("Data Storage", "Save successful");
    }

    /**
     * Reads "parent_info" back in the order saveParentApp wrote it. A missing file leaves every
     * field untouched.
     */
    private void restoreSavedParentApp(){
        File file = getApplicationContext().getFileStreamPath(
                "parent_info");

        if (file.exists()){
        InputStream in = null;
        ObjectInput input = null;
        try {
            in = getApplicationContext().openFileInput("parent_info");
            input = new ObjectInputStream(in);


            // The casts are unchecked; a type mismatch throws ClassCastException, which the catch
            // below prints.
            allAnswers = (ArrayList) input.readObject();
            topQMapId = (String) input.readObject();
            // When a read fails partway, the fields already read keep their new values and the
            // rest keep their old ones.
            pageNo = Integer.parseInt((String) input.readObject());
            AppDetails.allChildren= (ArrayList) input.readObject();
            AppDetails.allAppListItems= (ArrayList) input.readObject();
            AppDetails.previousPageStyles = (Stack) input.readObject();
            questions = (ArrayList) input.readObject();
            currentQuestion = (String) input.readObject();
            Log.d("","");

        } catch (Exception e) {
            // Error loading saved parent data
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                Log.e("AppDetails.load",
                        "Error closing application file  after loading data. IO error.");
            }
        }}


    }

    @Override
    protected void onResume(){
        super.onResume();
        // The pending notification is checked after every resume, not only on the first start.
        loadNotificationChild();
    }

    /**
     * Waits one second on a background thread, then runs on the UI thread. A pending child from a
     * notification is opened the way a tapped app row is; otherwise a pending "openUrl" target
     * opens in a web view and the action is marked complete.
     */
    public void loadNotificationChild(){
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    // If interrupted, the wait ends early and the check still runs.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();  // Print out the exception that occurred
                }
                // View and activity calls have to run on the main thread, so the check is posted
                // back with runOnUiThread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (AppDetails.loadingChildFromNotification()) {
                            if (AppDetails.baseViewController.notificationsController != null) {
                                String nId = AppDetails.baseViewController.notificationsController.getChildToOpen();
                                if (nId!=null && !nId.contentEquals("")) {
                                    // The same steps as handleCellClick: save the menu, stash the
                                    // style, clear the lists, then load the child.
                                    saveParentApp(AppDetails.appContext);
                                    AppDetails.lastSyle = style;
                                    resetParentApp(false);
                                    loadChildApp(nId);
                                    AppForm.loadFromNotification();
                                }
                        }
                        }else if (AppDetails.openWebViewTarget!="" && AppDetails.baseViewController.notificationsController.getAction().contentEquals("openUrl")) {
                            // The target is cleared after the web view is shown, so a later resume
                            // does not open it again.
                            AppDetails.baseViewController.showStandaloneWebView(AppDetails.openWebViewTarget);
                            AppDetails.openWebViewTarget = "";
                            AppDetails.baseViewController.notificationsController.setActionAsComplete();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Loads a standard profile by pin: the flags mark it as neither a child nor a parent, and a
     * "void" result shows the not-found toast and keeps this screen open.
     */
    public void loadStandardApp(String pin){
        String jsonURL;
        AppDetails.loadingChildApp =false;
        AppDetails.fromParentApp = false;
        AppDetails.loadingParent=false;

        // requestProfile returns the profile's JSON URL, or the string "void" when there is none.
        jsonURL = AppDetails.requestProfile(pin);
        if (jsonURL.equalsIgnoreCase("void")){
            Toast.makeText(baseContext, R.string.could_not_find_app,
                    Toast.LENGTH_LONG).show();
        }else{
            try {
                AppDetails.appLoading=true;
                // The splash screen is shown before the profile is added, and this activity closes
                // once loading has started.
                AppDetails.baseViewController.showSplashScreen(false);
                PreviewManager.addProfile(jsonURL);
                AppDetails.pinID = pin;
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            close();
        }

    }

}
