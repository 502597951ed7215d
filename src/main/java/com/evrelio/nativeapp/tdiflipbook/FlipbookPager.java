package com.evrelio.nativeapp.tdiflipbook;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * This class is set up with a Delegate and will manage the layout and display of pages from an app.
 * In order to use this you must implement the {@link com.evrelio.nativeapp.tdiflipbook.FlipbookPagerDelegate}
 */
public class FlipbookPager extends ViewPager {

    private final String TAG = "FlipbookPager";
    private boolean LOGGING_ENABLED = false;

    /**
     * Keyed by pager position. Entries are removed in destroyItem.
     */
    private Map<Integer, WeakReference<View>> childReferences;

    /**
     * This is a pager position, not a page number.
     */
    private int lastIndexViewed;
    private int lastPageViewed;

    /**
     * Both thresholds are in pixels of accumulated pan translation.
     */
    private final int verticalSwipeAllowanceX = 15;
    private final int verticalSwipeThresholdY = 60;

    private WeakReference<FlipbookPagerDelegate> delegate;
    private FlipbookPagerAdapter adapter;

    // Padding in pixels allowed beyond the edges of the view when panning while zoomed
    private final float yPadding = 100;
    private final float xPadding = 200;

    // This is pretty arbitrary, but any scale we applied normally happens so quickly that a rebound animation is not necessary.
    // This just represents the smallest amount of scale that warrants a rebound animation.
    private final float  minLevelOfScaleBeforeRebound = 1.3f;
    private final long reboundAnimationDuration = 300;

    // These indicated for certain how many times to multiply the image
    private float MAX_SCALE = 5.0f;
    private float MIN_SCALE = 1.0f;

    private boolean scaleInProgress;

    // These represent the constants for determining what gesture is current
    private static final int NONE = 0;
    private static final int ZOOM = 2;
    private int mode;
    private float mScaleFactor = 1.f;
    private ScaleGestureDetector scaleGestureDetector;
    private float startX = 0.f;
    private float startY = 0.f;

    // These indicate the coordinate space x,y that is determined by the drag actions
    private float translateX = 0.f;
    private float translateY = 0.f;
    private float zoomTranslationX;
    private float zoomTranslationY;

    /**
     * Maps pager position to page number, and is null until the adapter's getCount first runs.
     */
    private int[] pageMap;

    private boolean dragged = false;

    private int viewWidth;
    private int viewHeight;

    // This is used to detect if we should redraw the views once the view size has been entirely measured
    private boolean redrawOnLayoutUpdate = true;

    // These are used to determine the amount of top and left padding we are applying to the view
    private float currentCanvasOffsetX;
    private float currentCanvasOffsetY;

    // Left edge of the canvas clip bounds, added to the zoom focus point
    private float leftOffset;

    // Whether pinch zoom and panning gestures are enabled
    private boolean gesturesSupported;

    public FlipbookPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setClipChildren(true);

        // Set up our offscreen page limit so that we don't have too many views stacked up in memory at any one time
        this.setOffscreenPageLimit(5);

        // This will make all the page changing behavior work as it should and redraw all the correct pages
        this.addOnPageChangeListener(new ChangedPageListener());

        // Set up our canvas offsets for later
        currentCanvasOffsetX = 0;
        currentCanvasOffsetY = 0;


    }

    /**
     * Reloads all of the data from the delegate. Also sets up the adapter and gesture
     * detector if it is necessary.
     */
    public void reloadData() {

        if (getDelegate() == null) {
            if (LOGGING_ENABLED) {
                Log.e(TAG, "Delegate must be set before reload data can be called");
            }
        } else {

            // The adapter and scale detector are created only once. Later calls only refresh the
            // zoom limit, gesture support and data.
            if (this.adapter == null) {
                if (this.childReferences != null) {
                    this.childReferences.clear();
                }
                this.childReferences = new HashMap<Integer, WeakReference<View>>();
                this.adapter = new FlipbookPagerAdapter();
                super.setAdapter(this.adapter);
                this.scaleGestureDetector = new ScaleGestureDetector(getContext(), new OnPinchListener());
            }

            // Read the maximum zoom level from the delegate
            MAX_SCALE = getDelegate().maxZoomLevelForPagerView(this);

            // Check to see if we should support gestures
            gesturesSupported = getDelegate().flipbookPagerSupportsGestures(this);

            // Update the adapter
            this.adapter.notifyDataSetChanged();

            // Force a redrawing of the views
            redrawVisiblePages();

        }

    }

    public void resetAdapter() {

        // Unlike reloadData, this leaves MAX_SCALE, gesture support and childReferences as they
        // were.
        this.adapter = this.new FlipbookPagerAdapter();
        super.setAdapter(this.adapter);
        this.scaleGestureDetector = new ScaleGestureDetector(getContext(), new OnPinchListener());

    }

    public void redrawPageAtNumber(int pageNumber) {

        // Converts a page number to a pager position. pageMap must already be built by getCount.
        redrawPageAtPosition(this.pageMap[pageNumber]);

    }

    /**
     * This allows the pager to have one single delegate, which controls
     * it's contents.
     *
     * @param delegate an object of a class that implements the {@link FlipbookPagerDelegate}
     */
    public void setDelegate(FlipbookPagerDelegate delegate) {

        // A null delegate is ignored and the previous one stays in place.
        if (delegate != null) { // The delegate cannot be null
            // First, set up the delegate, then reload the data from it
            this.delegate = new WeakReference<FlipbookPagerDelegate>(delegate);

            reloadData();

        } else {

            if (LOGGING_ENABLED) {
                Log.e(TAG, "Pager Delegate must implement the FlipbookPagerDelegate Interface and cannot be null");
            }

        }

    }

    private FlipbookPagerDelegate getDelegate() {

        if (delegate != null) {
            return this.delegate.get();
        } else {
            return null;
        }

    }

    /**
     * Once the delegate is set, this will effectively switch to a specific page's view when it is
     * available.
     *
     * @param pageNumber the number that you designated when you set up the view names.
     */
    public void setPage(int pageNumber) {

        if (delegate != null && pageMap != null && pageMap.length != 0) {
            Log.i(TAG, "Setting page index " + pageNumber);
            if (pageMap != null && pageNumber < pageMap.length) {
                int index = pageMap[pageNumber];
                // Positions outside the delegate's current page count are ignored without logging.
                if (index > -1 && index < getDelegate().numberOfPagesForFlipbookPager(this)) {
                    this.setCurrentItem(index);
                }
            }

        } else {
            if (LOGGING_ENABLED) {
                Log.e(TAG, "Delegate must be set before setPage can be called");
            }
        }

    }

    /**
     * Fetches the view from the internal map. The map will only have non-null views for views that are currently being displayed
     * or have been displayed until the system is forced to flush the memory in those views.
     * <p/>
     * Key lesson here is that not every page is always available to fetch.
     *
     * @param index The number of the page that you are trying to retrieve
     * @return Returns the view or null if it is not available.
     */
    public View getPage(int index) {

        // This returns null when pageMap is not built, the index is out of range, there is no
        // entry, or the weak reference was cleared.
        return (this.pageMap != null && index > -1 && index < pageMap.length && childReferences.containsKey(this.pageMap[index])) ? this.childReferences.get(this.pageMap[index]).get() : null;

    }

    /**
     * @return The number of the current page being viewed
     */
    public int numberOfCurrentPage() {

        // Example: pageMap {0, 1, 2, 3} with lastIndexViewed 1 gives 2, and at the last position
        // 4. It returns 1 before pageMap exists.
        return (this.pageMap != null) ? this.pageMap[lastIndexViewed] + 1 : 1;

    }

    public int getAccurateWidth() {

        return this.viewWidth;

    }

    public int getAccurateHeight() {

        return this.viewHeight;

    }

    public void setLoggingEnabled(boolean enabled) {

        this.LOGGING_ENABLED = enabled;

    }

    /**
     * Resets the zoom controls
     */
    public void restore() {

        // Only the scale is reset. Translations and canvas offsets keep their values.
        mScaleFactor = 1f;
        invalidate();
    }

    /**
     * Animates the zoom back to the natural scale. The requested level is currently ignored.
     *
     * @param scaleLevel The level to which to apply the scale.
     */
    public void animateScale(final float scaleLevel) {

        // Reset the translations so we can zoom to a new position
        this.currentCanvasOffsetY = 0;
        this.currentCanvasOffsetX = 0;
        this.translateY = 0;
        this.translateX = 0;

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Each frame moves the scale a fraction of the remaining distance toward 1.0. For
                // example, 1.2 at interpolatedTime 0.5 becomes 1.1. Because interpolatedTime
                // reaches 1 on the last frame, the scale ends at exactly 1.0.
                mScaleFactor += (1.0f - mScaleFactor) * interpolatedTime;
                invalidate();
            }
        };
        a.setDuration(reboundAnimationDuration);
        startAnimation(a);

    }

    /**
     * @return The width of the current page assuming that all pages have been setup equally and
     *         that there is no spacing between them. This is needed to calculate things like how far to translate down
     *         the page so that two pages do not combine to form one image.
     */
    public float pixelWidthOfPage() {

        // Both operands are ints, so the division truncates before the float conversion. Example:
        // 1081 / 2 gives 540.
        return this.viewWidth / getDelegate().numberOfPagesToDisplay(this);

    }

    public float pixelWidthOfPageAtIndex(int position) {

        float width = this.viewWidth;

        // The first and last page numbers span the full width, and others share it. Example:
        // 1080px with two pages gives 540.
        if (this.pageMap[position] != 0 && this.pageMap[position] != getDelegate().numberOfPagesForFlipbookPager(this) - 1) {
            width /= getDelegate().numberOfPagesToDisplay(this);
        }

        return width;


    }

    /**
     * @return true if only one page is displayed at a time, so the pages should be centered
     */
    public boolean shouldCenterPages() {

        return getDelegate().numberOfPagesToDisplay(this) == 1;

    }

    /**
     * Redraws all of the currently drawn pages
     */
    public void requireRedraw() {

        redrawVisiblePages();

    }

    public void setAdapter(ListAdapter adapter) {

        // A ListAdapter is always rejected. Pages come only from the delegate, through the
        // internal adapter.
        throw new NullPointerException("DO NOT SET AN ADAPTER ON THIS VIEW PAGER, PLEASE IMPLEMENT THE INTERFACE AND SET YOUR CLASS AS A DELEGATE");

    }

    private void scale(float scaleFactor, float pivotX, float pivotY) {

        mScaleFactor = scaleFactor;
        zoomTranslationX = pivotX;
        zoomTranslationY = pivotY;
        invalidate();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Spec sizes can differ from the final size for AT_MOST or UNSPECIFIED specs.
        // onSizeChanged overwrites them with the actual size.
        this.viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        this.viewHeight = MeasureSpec.getSize(heightMeasureSpec);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);

        this.viewWidth = w;
        this.viewHeight = h;

        if (redrawOnLayoutUpdate) {
            redrawVisiblePages();
        }



    }

    // Clip bounds of the canvas from the last draw
    private Rect rect;

    @Override
    protected void dispatchDraw(Canvas canvas) {

        if (gesturesSupported) {
            // Must be paired with the restore after super.dispatchDraw, or the zoom matrix would
            // leak into later drawing.
            canvas.save(Canvas.MATRIX_SAVE_FLAG);

            // Get the current dimensions of our canvas on which we are drawing the image
            this.rect = canvas.getClipBounds();

            // Adding this to the pinch focus converts the focus from view coordinates into the
            // canvas coordinates used by canvas.scale.
            this.leftOffset = rect.left;


            // Below the rebound level the offsets are dropped, so clamping never uses offsets
            // recorded at a barely noticeable zoom.
            if (this.mScaleFactor < minLevelOfScaleBeforeRebound) {
                this.currentCanvasOffsetY = 0;
                this.currentCanvasOffsetX = 0;
            }

            if (LOGGING_ENABLED) {
                Log.i(TAG, "\n\n******************************************\n************** BEFORE BOUNDING ***********\n******************************************");
                Log.i(TAG, "currentCanvasOffsetX: " + this.currentCanvasOffsetX);
                Log.i(TAG, "currentCanvasOffsetY: " + this.currentCanvasOffsetY);

                Log.i(TAG, "TranslateX: " + translateX + " ViewWidth: " + this.viewWidth + " Scaled View Width: " + (this.viewWidth * this.mScaleFactor));
                Log.i(TAG, "TranslateY: " + translateY + " ViewHeight: " + this.viewHeight + " Scaled View Height: " + (this.viewHeight * this.mScaleFactor));
            }


            // Clamping is skipped while a pinch is active and at scales up to 1.3, where the
            // offsets were just cleared.
            if ((this.mScaleFactor > minLevelOfScaleBeforeRebound) && !scaleInProgress) {

                float heightDiff = (this.viewHeight * this.mScaleFactor) - this.viewHeight;

                // Check our X  boundaries
                if (this.translateX > 0) {

                    if (this.translateX > (this.currentCanvasOffsetX + xPadding)) {
                        this.translateX = (this.currentCanvasOffsetX + xPadding);
                    }

                } else if (((this.translateX + (this.viewWidth * this.mScaleFactor)) - this.currentCanvasOffsetX) < (this.viewWidth - xPadding)) {
                    // The amount of space the image takes up in the view after translation for the left side.
                    // The amount of space from the translation to the end of the view on the right side.
                    // Subtract those values from the amount of space needed by our view so each edge of the view is retained.
                    // We do NOT actually subtract the pagerView.LEFT because at this point we are SPECIFYING the offset of
                    // the viewRemaining size in terms of it's view space which is local to the view. If we were to draw beyond
                    // the bounds of pagerView in the X axis we WOULD need to subtract the left side of pagerView.
                    float viewRemaining = (this.viewWidth - this.xPadding) - ((this.viewWidth * this.mScaleFactor) - this.currentCanvasOffsetX);
                    // With width 1000, scale 2 and zero offset, this is 800 - 2000 = -1200. That
                    // leaves the scaled right edge 200px short of the view's right edge.
                    this.translateX = viewRemaining;
                }

                // Once we've looked at our translation on the horizontal, check the vertical direction

                if (this.translateY > 0) {

                    if (this.translateY > (this.currentCanvasOffsetY + yPadding)) {
                        this.translateY = (this.currentCanvasOffsetY + yPadding);
                    }


                } else if (this.translateY < (-this.currentCanvasOffsetY - heightDiff - this.yPadding)) {

                    // With height 1500, scale 2 and zero offset, heightDiff is 1500, so translateY
                    // is floored at -1600.
                    this.translateY = (-this.currentCanvasOffsetY - heightDiff - this.yPadding);
                }



            }

            if (LOGGING_ENABLED) {
                Log.i(TAG, "\n\n******************************************\n*************** AFTER BOUNDING ***********\n******************************************");
                Log.i(TAG, "Translate amount X: " + translateX);
                Log.i(TAG, "Translate amount Y: " + translateY);
                Log.i(TAG, "Pager view is " + this.viewWidth + "px wide");
                Log.i(TAG, this.rect.toString());
                Log.i(TAG, "Zoom level: " + this.mScaleFactor);
                Log.i(TAG, "\n\n");
            }

            // During a pinch the pan is not applied, so the content scales about the focus point
            // alone. Translation is applied before the scale, so it is in unscaled screen pixels.
            if (!scaleInProgress) {
                canvas.translate(translateX, translateY);
            }

            canvas.scale(mScaleFactor, mScaleFactor, zoomTranslationX, zoomTranslationY);
            super.dispatchDraw(canvas);
            canvas.restore();
        } else {
            // Gestures are disabled, draw normally
            super.dispatchDraw(canvas);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        boolean returnValue = true;

        if (gesturesSupported) {

            switch (ev.getAction() & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN:
                    startX = ev.getX();
                    startY = ev.getY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    float x = ev.getX();
                    float y = ev.getY();
                    // Panning works only when zoomed. At scale 1 or below the pan is zeroed on
                    // every move.
                    if (mScaleFactor > 1) {
                        float dx = x - startX;
                        float dy = y - startY;

                        translateX += dx;
                        translateY += dy;

                        // Moving the start point each time makes dx and dy incremental. Otherwise
                        // the whole displacement since touch down would be added again on every
                        // move.
                        startX = x;
                        startY = y;

                        dragged = ((translateY != 0) || (translateX != 0)) && mScaleFactor > 1;
                    } else {
                        translateX = 0f;
                        translateY = 0f;
                        dragged = false;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    mode = NONE;
                    // Check to see if we have to reset to the natural boundaries
                    if (this.mScaleFactor < minLevelOfScaleBeforeRebound && this.mScaleFactor > MIN_SCALE) {
                        // Reset it to the minimum scale
                        this.animateScale(MIN_SCALE);
                    }

                    break;

            }

            // The ViewPager sees touches only at exactly the minimum scale, so paging is disabled
            // while zoomed. Exceptions thrown by it are swallowed.
            if (mScaleFactor == MIN_SCALE) {

                try {
                    super.onTouchEvent(ev);
                } catch (Exception e) {
                }
            }

            // The scale detector receives every event, including those already passed to the
            // ViewPager.
            if (scaleGestureDetector != null) {
                scaleGestureDetector.onTouchEvent(ev);
            }

            if (dragged || mode == ZOOM) {
                invalidate();
                // Clearing this lets the next draw apply the pan translation and the bounds
                // clamping again.
                scaleInProgress = false;

            } else {

                if (mScaleFactor == MIN_SCALE && (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {

                    // A vertical swipe needs more than 60px of vertical travel with under 15px of
                    // horizontal travel, and the delegate is told only at the minimum scale, once
                    // the finger lifts. The pan stays zero at this scale, so the travel is measured
                    // from where the touch went down.
                    float swipeX = ev.getX() - startX;
                    float swipeY = ev.getY() - startY;
                    if ((swipeY > verticalSwipeThresholdY || swipeY < -verticalSwipeThresholdY)) {
                        if (swipeX < verticalSwipeAllowanceX && swipeX > -verticalSwipeAllowanceX) {
                            if (swipeY < 0) {
                                // UP
                                getDelegate().pagerDetectedVerticalUpSwipe(this);

                            } else {
                                // DOWN
                                getDelegate().pagerDetectedVerticalDownSwipe(this);
                            }
                        }
                    }

                }

            }
        } else {

            returnValue = super.onTouchEvent(ev);

        }

        return returnValue;
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {

        // While zoomed, no child is reported as scrollable, so the pager never hands a horizontal
        // drag to a scrollable child.
        if (mScaleFactor > 1.0) {
            return false;
        }

        return super.canScroll(v, checkV, dx, x, y);
    }

    private class OnPinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // The detector reports the change since the last event, so factors multiply. Example:
            // 2.0 * 1.1 = 2.2, while 4.8 * 1.1 = 5.28 is clamped to MAX_SCALE 5.0.
            mScaleFactor *= detector.getScaleFactor();
            mScaleFactor = Math.max(MIN_SCALE, Math.min(mScaleFactor, MAX_SCALE));

            int index = lastIndexViewed;
            int originalId = FlipbookPager.this.pageMap[index];

            /* Find a view to scale changed in all cases */
            View first;

            if (getDelegate().numberOfPagesToDisplay(FlipbookPager.this) == 2) {
                first = getPage(originalId);
                if (LOGGING_ENABLED) {
                    Log.i(TAG, "index is: " + index);
                }
                if (first != null) {

                    getDelegate().pagerDidZoomToLevelWithView(mScaleFactor, first, originalId,
                            FlipbookPager.this);
                } else {
                    if (LOGGING_ENABLED) {
                        Log.i(TAG, "First view was null");
                    }
                }

                if (index != getDelegate().numberOfPagesForFlipbookPager(FlipbookPager.this) - 1) {

                    int index2;
                    if (index % 2 == 0) {
                        //even (left)
                        index2 = index - 1;
                    } else {
                        //odd (right)
                        index2 = index + 1;
                    }

                    try {
                        if (index2 >= 0 && index2 < FlipbookPager.this.pageMap.length) {
                            int originalSecId = FlipbookPager.this.pageMap[index2];
                            View second;
                            second = getPage(originalSecId);
                            if (LOGGING_ENABLED) {
                                Log.d(TAG, "second index is: " + index2);
                            }
                            if (second != null) {
                                getDelegate().pagerDidZoomToLevelWithView(
                                        mScaleFactor, second, originalSecId,
                                        FlipbookPager.this);

                            } else {
                                if (LOGGING_ENABLED) {
                                    Log.e(TAG, "Second view was null");
                                }
                            }

                        }
                    } catch (Exception e) {
                    }

                }

            } else {

                if (LOGGING_ENABLED) {
                    Log.i(TAG, "index is: " + index);
                }

                View v = getPage(FlipbookPager.this.pageMap[index]);

                if (v != null) {
                    getDelegate().pagerDidZoomToLevelWithView(mScaleFactor, v, originalId, FlipbookPager.this);
                }

            }

            FlipbookPager.this.zoomTranslationX = detector.getFocusX() + leftOffset;
            FlipbookPager.this.zoomTranslationY = detector.getFocusY();

            // Check the completely fabricated variable that attempts to indicate an appreciable level of scaling before we do any actual adjusting to the currentOffset
            // variables. This prevents the situation where the zoom level drops below 1.0 for a single frame and then bumps up again, refreshing the currentOffset variable
            // with a very small amount of scale which will cause this condition to constantly be true.
            if (FlipbookPager.this.mScaleFactor > minLevelOfScaleBeforeRebound) {

                // Calculate offset from the edges of the view separated into the currentCanvasOffsetX and
                // currentCanvasOffsetY variables. This will keep track of the current amount of translation we are undergoing
                // in order to keep track of the left side of the view. It takes the amount of translation up to this point and then
                // converts that value into the current scale. Once it has done that, it offsets the value from the origin so that it is
                // once again in the original coordinate system which is the values of the edges of the image at a scale level of 1.0x
                FlipbookPager.this.currentCanvasOffsetX = (startX / FlipbookPager.this.mScaleFactor) - FlipbookPager.this.zoomTranslationX;

                // We need an adjustment for the left offset of the view into the view group because the canvas translation will offset the view
                // but we want the control picture for that translation to indicate the TRUE ZERO for the image. If there is a left offset,
                // we need to compensate for that in the view offset because a scale will apply to it equally to how the view is scaled
                currentCanvasOffsetX += leftOffset;

                // Shift the coordinate system by the amount that the scale is at the current page so that we can retain
                // a relative representation within the scale. This enables the rebound animation coordinate system.
                currentCanvasOffsetX *= FlipbookPager.this.mScaleFactor;

                // If the view is actually scaled beyond it's origin on the left side, we need to take the negative of it's value so that
                // we reduce from the right side.
                if (currentCanvasOffsetX < 0) {
                    // Example: startX 600, focus 500, no left offset and scale 2 give (300 - 500)
                    // * 2 = -400, stored as 400.
                    currentCanvasOffsetX *= -1;
                }

                FlipbookPager.this.currentCanvasOffsetY = (startY / FlipbookPager.this.mScaleFactor) - FlipbookPager.this.zoomTranslationY;
                currentCanvasOffsetY *= FlipbookPager.this.mScaleFactor;

                if (currentCanvasOffsetY < 0) {
                    currentCanvasOffsetY *= -1;
                }


            } else {

                // We are reset, no need to continue tracking offset
                FlipbookPager.this.currentCanvasOffsetY = 0;
                FlipbookPager.this.currentCanvasOffsetX = 0;

            }

            // This stays set until the next drag or zoom touch event. Until then, dispatchDraw
            // neither applies the pan nor clamps it.
            scaleInProgress = true;
            invalidate();

            return true;
        }
    }

    // This will trigger redraws of the x and y views that are currently in view
    private void redrawVisiblePages() {

        if (getDelegate() != null) {
            int index = lastIndexViewed;
            if (getDelegate().numberOfPagesToDisplay(FlipbookPager.this) == 2) {
                // 2 pages on screen is basically a spread
                redrawPageAtPosition(index);
                if (index != getDelegate().numberOfPagesForFlipbookPager(FlipbookPager.this) - 1) {

                    int index2;
                    if (index % 2 == 0) {
                        //even (left)
                        index2 = index - 1;
                    } else {
                        //odd (right)
                        index2 = index + 1;
                    }

                    try {
                        redrawPageAtPosition(index2);
                    } catch (Exception e) {
                    }

                }

            } else {

                redrawPageAtPosition(index);

            }
        }


    }

    /**
     * This will redraw the view at a specific index.
     *
     * @param index The index of the page view you would like to redraw.
     */
    private void redrawPageAtPosition(final int index) {

        // Make sure we have a delegate and views are available
        if (getDelegate() != null && this.pageMap.length > 0) {

            int originalIndex = index;
            // index must lie within pageMap, since it is read before the view lookup.
            int pageNumber = this.pageMap[originalIndex];

            if (LOGGING_ENABLED) {
                Log.i(TAG, "index is: " + originalIndex);
            }

            // This finds nothing for a position that is not currently instantiated, and then the
            // redraw is skipped.
            View view = findViewWithTag("flipbookpage" + originalIndex);

            if (view != null) {

                boolean alignTheImageToTheLeft = isPageOnRight(pageNumber);
                getDelegate().viewForPageAtIndex(pageNumber, view, this, alignTheImageToTheLeft);

            }


        }

    }

    private boolean isPageOnRight(int pageNubmer) {
        // Two-page view, left to right: page 2 gives true and page 3 gives false. Right to left
        // flips every page but 0, which gives true. In single-page right-to-left view every page
        // gives true.
        boolean alignTheImageToTheLeft = false;

        if (pageNubmer % 2 == 0 && getDelegate().numberOfPagesToDisplay(FlipbookPager.this) == 2) {
            //even (left)
            // set the y view alignment to the right
            alignTheImageToTheLeft = true;
        } else {
            //odd (right)
            // set the x view alignment to the left
            alignTheImageToTheLeft = false;
        }
        if (pageNubmer == 0) {
            // if the first page, align according to this
            alignTheImageToTheLeft = false;
            if (getDelegate().readDirectionForFlipbookPager(this) ==
                    FlipbookPagerDelegate.FlipbookReadDirection.READ_RIGHT_LEFT) {
                alignTheImageToTheLeft = true;
            }
        }else {
            if (getDelegate().readDirectionForFlipbookPager(this) ==
                    FlipbookPagerDelegate.FlipbookReadDirection.READ_RIGHT_LEFT) {
                alignTheImageToTheLeft = !alignTheImageToTheLeft;
            }
        }
        return alignTheImageToTheLeft;
    }

    private class FlipbookPagerAdapter extends PagerAdapter {

        private LayoutInflater viewInflator;

        private Stack<View> pageStack = new Stack<View>();

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            // Grab the current number of pages to display in case it was updated
            int numPages = getDelegate().numberOfPagesForFlipbookPager(FlipbookPager.this);
            FlipbookPagerDelegate.FlipbookReadDirection dir = getDelegate().readDirectionForFlipbookPager(FlipbookPager.this);
            switch(dir){
                case READ_LEFT_RIGHT:
                    // getCount rebuilds pageMap on every call, so any call that changes the
                    // delegate's page count or read direction is reflected here. pageMap maps
                    // pager position to page number. With 4 pages read right to left it becomes
                    // {3, 2, 1, 0}. An unrecognised direction keeps the previous map.
                    pageMap = new int[numPages];
                    for(int i=0; i<numPages; i++){
                        pageMap[i] = i;
                    }
                    break;
                case READ_RIGHT_LEFT:
                    pageMap = new int[numPages];
                    for(int i=0; i<numPages; i++){
                        pageMap[i] = (numPages - (i+1));
                    }
                    break;
                default:
                    break;
            }

            return numPages;
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View view = getRecycledView(container.getContext(), pageMap[position]);
            // redrawPageAtPosition finds pages by this exact tag, built from the pager position
            // rather than the page number.
            view.setTag("flipbookpage" + position);
            // Weak references keep this map from holding pages alive after the pager drops them.
            // Keys are pager positions.
            childReferences.put(position, new WeakReference<View>(view));
            boolean alignTheImageToTheLeft;
            // This is set for every instantiated page, including offscreen ones, so it is the last
            // page built rather than the one on screen.
            lastPageViewed = pageMap[position];

            container.addView(view);

            alignTheImageToTheLeft = isPageOnRight(lastPageViewed);

            // The returned object is the page's key, and isViewFromObject compares by identity.
            // The delegate must therefore return the same view it was handed, which is the one
            // just added to the container.
            return getDelegate().viewForPageAtIndex(pageMap[position], view, FlipbookPager.this, alignTheImageToTheLeft);

        }

        private View getRecycledView(Context context, int index) {

            // inflate the view in order to display the result
            viewInflator = LayoutInflater.from(context);

            boolean ignore_recycled = false;

            // Edge pages never take a view from pageStack.
            if(index == 0
                    || index == getDelegate().numberOfPagesForFlipbookPager(FlipbookPager.this)-1)
            {
                // The first and last pages always get a freshly inflated view
                ignore_recycled = true;
            }

            View rv;
            if (!pageStack.isEmpty() && !ignore_recycled) {

                // if a view is available on the stack, use that view.
                rv = pageStack.pop();

                if (LOGGING_ENABLED) {
                    Log.i(TAG, "FlipbookPager " + getId() + " Recycled a view");
                }

            } else {

                // Inflating with a null root leaves the view unattached; instantiateItem adds it
                // to the container afterwards.
                rv = viewInflator.inflate(getDelegate()
                        .resourceIdForPagesInFlipbookPager(FlipbookPager.this), null, false);

                if (LOGGING_ENABLED) {
                    Log.i(TAG, "FlipbookPager " + getId() + " inflated a view from resource");
                }

            }

            return rv;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
            childReferences.remove(position);

            boolean ignore_recycled = false;

            // These are positions, not page numbers. In either read direction, positions 0 and
            // last hold the first and last pages.
            if(position == 0
                    || position == getDelegate().numberOfPagesForFlipbookPager(FlipbookPager.this)-1)
            {
                // The first and last pages are not reported to the delegate
                ignore_recycled = true;
            }

            if(!ignore_recycled)
            {
                // The delegate is given the page number, not the pager position.
                getDelegate().flipbookPagerWillFinishDisplayingPageWithIndex(pageMap[position], view, FlipbookPager.this);
            }
        }


        @Override
        public float getPageWidth(int position) {

            float returnWidth = 1f;

            if (getDelegate().flipbookPagerSupportsGestures(FlipbookPager.this)) {


                int numPages = getDelegate().numberOfPagesToDisplay(FlipbookPager.this);

                // Edge pages take the full width. Other pages take a fraction, for example 0.5
                // each with two pages displayed.
                if (pageMap[position] == 0 || pageMap[position] == pageMap.length - 1) {
                    // we are on one of the edges of the pager
                    returnWidth = (1f);

                } else {
                    returnWidth = (1f / numPages);
                }
            } else {

                if (getDelegate() != null) {

                    int numPages = getDelegate().numberOfPagesToDisplay(FlipbookPager.this);

                    Log.i(TAG, "Pager cell % getWidth for pos: " + position);

                    // A delegate reporting zero pages to display is treated as one to avoid
                    // dividing by zero.
                    if (numPages == 0) {
                        numPages = 1;
                    }

                    returnWidth = 1f / numPages;

                    Log.i(TAG, "Pager cell % width is: " + returnWidth + " from num pages: " + numPages);

                } else {
                    // Without a delegate, pages default to half width.
                    returnWidth = 0.5f;
                }

            }

            return returnWidth;

        }

    }

    private class ChangedPageListener extends SimpleOnPageChangeListener {

        private int lastPage;

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int pageIndex,
                                   float positionOffset, int positionOffsetPixels) {

            // Reset the zoom while the pages are scrolling
            if (mScaleFactor > 1.0f) {

                // Reset it to the minimum scale
                restore();

            }

        }

        /**
         * Closes any open panels and tells the delegate which pages are now visible so it can
         * stop playing videos and start auto runs.
         */
        private void handlePages() {

            if (getDelegate() != null) {
                // Make sure every panel but this one is closed
                getDelegate().closeOpenPanels();

                ArrayList<Integer> uniquePageIndexes = new ArrayList<Integer>();

                if (getDelegate() != null) {
                    int index = lastIndexViewed;
                    if (getDelegate().numberOfPagesToDisplay(FlipbookPager.this) == 2) {
                        // 2 pages on screen is basically a spread. The delegate is given page
                        // numbers, so positions go through pageMap (right to left they differ)
                        uniquePageIndexes.add(pageMap[index]);
                        if (index != getDelegate().numberOfPagesForFlipbookPager(FlipbookPager.this) - 1) {

                            int index2;
                            if (index % 2 == 0) {
                                //even (left)
                                index2 = index - 1;
                            } else {
                                //odd (right)
                                index2 = index + 1;
                            }

                            try {
                                // The page at position 0 (the cover, or right to left the last
                                // page) has no page beside it
                                if (index2 > -1) {
                                    uniquePageIndexes.add(pageMap[index2]);
                                }
                            } catch (Exception e) {
                            }

                        }

                    } else {

                        uniquePageIndexes.add(pageMap[index]);

                    }
                }

                // Videos are stopped before auto runs start, both for the same list of page
                // numbers.
                getDelegate().stopPlayingVids(uniquePageIndexes);
                getDelegate().startAutoRuns(uniquePageIndexes);

            }
        }

        @Override
        public void onPageSelected(int pageIndex) {

            lastIndexViewed = pageIndex;

            if (getDelegate().flipbookPagerSupportsGestures(FlipbookPager.this)) {

                if (getDelegate().readDirectionForFlipbookPager(FlipbookPager.this) == FlipbookPagerDelegate.FlipbookReadDirection.READ_LEFT_RIGHT) {
                    // With two pages showing, the current item is not left on an even position
                    // other than 0. Landing on one moves one further back when coming from the
                    // next position, and one forward otherwise. Example: 5 to 4 jumps to 3, and 3
                    // to 4 jumps to 5.
                    if (pageIndex == (lastPage - 1) && pageIndex != 0 && pageIndex % 2 == 0 && getDelegate().numberOfPagesToDisplay(FlipbookPager.this) == 2) {
                        // the user just swiped from right to left

                        // force swipe to the next left page

                        setPage(pageIndex - 1);
                        redrawPageAtPosition(pageIndex - 1);

                        lastPage = pageIndex - 1;

                    } else if (pageIndex != 0 && pageIndex % 2 == 0 && getDelegate().numberOfPagesForFlipbookPager(FlipbookPager.this) > pageIndex + 1 && getDelegate().numberOfPagesToDisplay(FlipbookPager.this) == 2) {
                        // the user just swiped from left to right

                        // force swipe to the next right page

                        setPage(pageIndex + 1);
                        redrawPageAtPosition(pageIndex + 1);

                        lastPage = pageIndex + 1;

                    } else {
                        // normal swipe behavior

                        lastPage = pageIndex;

                        redrawPageAtPosition(pageIndex);

                        getDelegate().flipbookPagerDidDisplayPageWithIndex(pageIndex, FlipbookPager.this);

                        handlePages();

                    }
                }
                else {
                    // first check, is pagemap reversed?
                    int idx = pageMap[pageIndex];
                    boolean isLeft = (idx % 2 == 0);
                    boolean twopages = getDelegate().numberOfPagesToDisplay(FlipbookPager.this) == 2; // it is spread
                    boolean hasnext = getDelegate().numberOfPagesForFlipbookPager(FlipbookPager.this) > idx + 1;
                    if (idx == (lastPage - 1) && idx != 0 && !isLeft && twopages) {
                        // the user just swiped from right to left

                        // force swipe to the next left page

                        setPage(idx - 1);
                        redrawPageAtPosition(idx - 1);

                        lastPage = idx - 1;

                    } else if (idx != 0 && !isLeft && hasnext && twopages) {
                        // the user just swiped from left to right

                        // force swipe to the next right page

                        setPage(idx + 1) ;
                        redrawPageAtPosition(idx + 1);

                        lastPage = idx + 1;

                    } else {
                        // normal swipe behavior

                        lastPage = idx;

                        redrawPageAtPosition(pageIndex);

                        getDelegate().flipbookPagerDidDisplayPageWithIndex(idx, FlipbookPager.this);

                        handlePages();

                    }
                }


            }
            else {

                // Normal swipe behavior

                lastPage = pageIndex;

                redrawPageAtPosition(pageIndex);

                getDelegate().flipbookPagerDidDisplayPageWithIndex(FlipbookPager.this.pageMap[pageIndex], FlipbookPager.this);

                handlePages();

            }

            // We have switched to a new page, reset the drag translation
            translateX = 0.f;
            translateY = 0.f;
            startX = 0.f;
            startY = 0.f;

        }


    }

}
