/*
 * Shows a full-screen black loading panel with an uppercase title, a white horizontal progress bar
 * and a status line, and reports the end of loading to a delegate. startLoadingWithDelegate starts
 * a chain of one-second animations that moves the bar to 14, 28, 42 and 56 percent, and the end of
 * each animation starts the next. At 70 the chain stops, and a delayed task shows the
 * extended-load text twelve seconds later. endLoading either reports at once as forced or, once no
 * step is running, fills the bar to 100 and then reports success. The flags allowedToEnd and
 * stillRunning carry state between these calls and the animation listeners, and reset restores the
 * bar before another start.
 */
package com.evrelio.nswcaravan.enterprise;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SplashScreenView extends RelativeLayout{

    //* Constants
    private static final int timeBeforeLongLoad = 5;
    /**
     * Step targets below this value are animated; the first target that reaches it (70, after 14,
     * 28, 42 and 56) stops the chain and begins the long load.
     */
    private static final int percentBeforeLongLoad = 70;
    /**
     * Seconds after the chain stops before the status line changes to extendedLoadText, unless an
     * end has been asked for by then.
     */
    private static final int timeBeforeExtendedLoad = 12;
    /**
     * Seconds each progress step animates for; incrementProgress multiplies it by 1000 for the
     * animator.
     */
    private static final int iterationTime = 1;

    //* Properties
    public boolean endAnimationBeingPerformed;

    //* State properties
    private String loadText = "Please Wait ...";
    private String extendedLoadText = "This is taking longer than usual";
    /**
     * Set by endLoading and cleared by didEndLoading or reset. While it is true a new start is
     * ignored, and the progress chain turns its next step into the fill animation.
     */
    private Boolean allowedToEnd = false;
    /**
     * True while a progress step is animating. A non-forced endLoading starts the fill only when
     * this is false; otherwise the running step's listener calls endLoading again.
     */
    private Boolean stillRunning = false;
    private Boolean isEnding = false;
    /**
     * When true, startLoadingWithDelegate hides the title, bar and label, so only the black
     * background shows while the steps still run.
     */
    private Boolean parentMode = false;

    //*UI Elements
    private ProgressBar progressBar;
    private TextView loadingTitle;
    private TextView updateLabel;

    private SplashScreenViewDelegate delegate;

    //Thread Task Elements
    private Handler mainHandler;
    /**
     * The pending extended-load runnable posted by beginLongLoad; endLoading removes it from
     * mainHandler so the text no longer changes after an end.
     */
    private Runnable task;
    // The step animation last started; its end starts the next step.
    private ObjectAnimator stepAnimation;
    private int viewWidth;
    private int viewHeight;


    //Initialisation of View.
    public SplashScreenView(Context context) {
        super(context);
        initCommon(context);
    }

    public SplashScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCommon(context);
    }

    public SplashScreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCommon(context);

    }

    public void setParentMode(Boolean parentModeIn){parentMode = parentModeIn;}

    private void initCommon(Context context) {

        // Holds the delayed extended-load task on the main looper so that endLoading can cancel it
        // by reference.
        mainHandler = new Handler(context.getMainLooper());

        final Boolean hasLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        // Black background for the Splash Screen.
        this.setBackgroundColor(Color.parseColor("#000000"));


        int titleId = 0;
        int progId = 0;
        int updateId = 0;

        // Ids let the RelativeLayout rules below place the bar and label against their siblings;
        // on API 21 and above they are generated, and below it fixed values are used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if(hasLollipop){titleId = View.generateViewId();}
            else{titleId = 12534245;}
        }
        if (hasLollipop){progId = View.generateViewId();}
        else{progId = 87390223;}
        if (hasLollipop){updateId = View.generateViewId();}
        else{updateId = 12414456;}

        // Create views from code with ids
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // SRC_IN tints the bar's drawable white against the black background.
        progressBar.getProgressDrawable().setColorFilter(Color.rgb(255, 255, 255), PorterDuff.Mode.SRC_IN);
        loadingTitle = new TextView(context);
        updateLabel = new TextView(context);

        // Set properties
        progressBar.setMax(100);

        LayoutParams paramsT = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsT.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);


        loadingTitle.setLayoutParams(paramsT);
        loadingTitle.setId(titleId);
        loadingTitle.setTextSize(14);
        loadingTitle.setTypeface(null, Typeface.BOLD);

        LayoutParams paramsP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The bar sits under the title and spans its left and right edges; onLayout also sets its
        // width to the title's measured width.
        paramsP.addRule(RelativeLayout.BELOW, titleId);

        paramsP.setMargins(20,10,20,10);
        paramsP.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        paramsP.addRule(RelativeLayout.ALIGN_LEFT, titleId);
        paramsP.addRule(RelativeLayout.ALIGN_RIGHT, titleId);
        progressBar.setLayoutParams(paramsP);
        progressBar.setId(progId);

        LayoutParams paramsU = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsU.addRule(RelativeLayout.BELOW, progId);
        paramsU.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        updateLabel.setLayoutParams(paramsU);
        updateLabel.setId(updateId);
        updateLabel.setTextSize(14);

        //Add views to SplashScreenView
        this.addView(loadingTitle);
        this.addView(progressBar);
        this.addView(updateLabel);
        loadingTitle.setTextColor(Color.WHITE);
        updateLabel.setTextColor(Color.WHITE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Letter spacing is only set on API 21 and above.
            loadingTitle.setLetterSpacing(0.8f);
        }

    }

    /**
     * Does nothing while allowedToEnd is true, that is between endLoading and the end report. A
     * null delegate throws, and the title must be non-null because it is upper-cased. The first
     * step animates the bar to 14 percent over one second, and the delegate's long-load callback
     * is called straight after that step is posted.
     */
    public void startLoadingWithDelegate(SplashScreenViewDelegate delegate, String title) {
        if (!allowedToEnd) {
            if (delegate == null) {
                throw new NullPointerException("Delegate for splash screen cannot be null");
            } else {
                this.delegate = delegate;
                this.allowedToEnd = false;
                this.stillRunning = true;
                this.isEnding = true;

                loadingTitle.setText(title.toUpperCase());
                updateLabel.setText(loadText);
                incrementProgress(14, iterationTime);
                delegate.splashScreenProgressLongLoadStarted(this);

                if (parentMode){
                    progressBar.setVisibility(View.INVISIBLE);
                    loadingTitle.setVisibility(View.INVISIBLE);
                    updateLabel.setVisibility(View.INVISIBLE);
                }
                else{
                    progressBar.setVisibility(View.VISIBLE);
                    loadingTitle.setVisibility(View.VISIBLE);
                    updateLabel.setVisibility(View.VISIBLE);
                }


            }


        }
    }

    /**
     * End loading with animations on progress bar
     *
     * @param force - Immediate termination of Animation & Loading
     */
    public void endLoading(Boolean force) {

        // Removing the pending task keeps the extended-load text from appearing once an end has
        // been asked for.
        if (mainHandler != null && task != null){
            mainHandler.removeCallbacks(task);
            task = null;
        }

        // Set before either branch, so a step that is still animating sees it in incrementProgress
        // and hands over to the fill instead of continuing.
        allowedToEnd = true;
        Log.i("Splash ScreenView","End called");

        // Forced ends report at once without the fill animation, and the delegate receives
        // successful = false. A running step no longer starts the next one.
        if (force) {

            if (stepAnimation != null) {
                stepAnimation.removeAllListeners();
            }
            didEndLoading(true);
            isEnding = false;
        } else {

            // While a step is animating nothing more happens here: when that step ends,
            // incrementProgress sees allowedToEnd and calls endLoading(false) again with
            // stillRunning false. Example: an end during the 28 percent step waits up to one
            // second, then the bar fills from 28 to 100.
            if (!stillRunning) {

                isEnding = true;

                Log.i("Splash ScreenView","End animation setup");

                // Animates from the current progress to 100 over one second; on end or cancel the
                // delegate receives successful = true through didEndLoading(false).
                final ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", 100);

                animation.setDuration(1000);
                animation.setInterpolator(new DecelerateInterpolator());
                animation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        Log.i("SplashScreenView","End animation started");
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        didEndLoading(false);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        didEndLoading(false);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                // Posting to the main looper starts the animator on the main thread, whichever
                // thread called endLoading.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        animation.start();
                    }
                });
            }
        }
    }

    /**
     * Clears the end flags and sets the bar to zero, which a restart needs: with the bar left at
     * 100, the first step's check 14 >= 100 fails and the chain stops at once.
     */
    public void reset(){

        isEnding = false;
        allowedToEnd = false;
        this.progressBar.setProgress(0);
        this.updateLabel.setText(loadText);
        endAnimationBeingPerformed = false;

    }

    public void setProgress(int progress){progressBar.setProgress(progress);}

    /**
     * Ending loading
     * @param wasForced - Checks whether loading ended due to algorithm or forced
     */
    private void didEndLoading(Boolean wasForced) {

        Log.i("SplashScreenView","Finished loading");

        if (delegate != null) {

            Log.i("SplashScreenView","Finished loading with delegate");

            // The delegate receives the inverse of wasForced, so the fill animation reports
            // successful = true.
            delegate.splashScreenProgressEnded(this, !wasForced);
            isEnding = false;
        } else {
            Log.i("Splash Screen Error","Null pointer exception");
        }

        // Clearing allowedToEnd lets startLoadingWithDelegate run again, and it is cleared even
        // when no delegate was set.
        allowedToEnd = false;
    }

    /**
     * Animates the bar to amount over the given seconds, then recurses with amount + 14. If the
     * bar is already past amount, for example after setProgress(50) while amount is 28, nothing is
     * scheduled and the chain stops there, no longer running.
     */
    private void incrementProgress(final int amount, final int seconds) {

        if (!allowedToEnd) {
            if (amount < percentBeforeLongLoad && !allowedToEnd){

                if (amount >= progressBar.getProgress()) {
                    Log.i("SplashScreenView","Setting progress " + amount + "%");

                    stillRunning = true;
                    // Target of the next step: 14 gives 28, then 42 and 56, and at 70 the long
                    // load begins.
                    final int usuableAmount = amount +14;
                    final ObjectAnimator animation = ObjectAnimator.ofInt(this.progressBar, "progress", amount);

                    animation.setDuration(seconds * 1000);
                    animation.setInterpolator(new DecelerateInterpolator());
                    // Kept so that a forced endLoading can remove its listeners and keep the chain
                    // from going on.
                    stepAnimation = animation;
                    animation.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            Log.i("SplashScreenView","Progress incrementation started");
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            incrementProgress(usuableAmount, seconds);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            incrementProgress(usuableAmount, seconds);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            animation.start();
                        }
                    });
                } else {
                    // The bar is already past this step: the chain stops, and an end may run.
                    stillRunning = false;
                }
            } else {

                Log.i("SplashScreenView","Starting long load");
                // Reaching 70 leaves stillRunning false, so a later non-forced endLoading fills
                // the bar at once.
                stillRunning = false;
                beginLongLoad();

            }

        } else {

            // endLoading was called while this step ran; with stillRunning now false, the call
            // here starts the fill animation.
            Log.i("SplashScreenView","Ending loading");
            stillRunning = false;
            isEnding = false;
            endLoading(false);

        }

    }

    /**
     * Schedules the extended-load text twelve seconds after the chain stops. The runnable checks
     * allowedToEnd again because an end may come in between.
     */
    private void beginLongLoad() {
        stillRunning = false;
        task = new Runnable() {
            @Override
            public void run() {
                if (!allowedToEnd){
                    beginExtendedLoad();
                }

            }
        };

        mainHandler.postDelayed(task,1000 * timeBeforeExtendedLoad);

    }

    private void beginExtendedLoad() {
        Log.i("SplashScreenView","Starting extended load");
        stillRunning = false;
        updateLabel.setText(extendedLoadText);
    }

    // Override Functions

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        Log.i("SplashScreenView","Visibility set");
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Matches the bar's width to the title's measured width after each layout pass.
        progressBar.getLayoutParams().width = loadingTitle.getMeasuredWidth();

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = widthMeasureSpec;
        viewHeight = heightMeasureSpec;

    }
}
