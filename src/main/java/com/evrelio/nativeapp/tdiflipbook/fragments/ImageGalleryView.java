/*
 * A FrameLayout gallery made of two FlipbookPagers: a main pager with one image per page and,
 * unless embedded, a strip of thumbnails along the bottom, plus left and right arrow buttons over
 * the main pager. The view is the delegate for both pagers and tells them apart by identity when
 * they ask for page counts, layouts and page contents. setUp supplies parallel lists indexed by
 * page position and reloads the pagers. onLayout sizes and places every child whenever the bounds
 * change and reloads again. setEmbedded and setDarkTheme are only read at those points and while
 * pages are built, so they need to be called before setUp or a layout change.
 */
package com.evrelio.nativeapp.tdiflipbook.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.FlipbookPager;
import com.evrelio.nativeapp.tdiflipbook.FlipbookPagerDelegate;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.FlipbookUtils;

import java.util.ArrayList;

public class ImageGalleryView extends FrameLayout implements FlipbookPagerDelegate {

    /**
     * The size of localImages sets the page count for both pagers. The other lists are read at the
     * same positions, so the image, thumbnail, title and link lists need at least that many
     * entries; only descriptions is bounds-checked.
     */
    private ArrayList<String> localImages;
    private ArrayList<String> remoteImages;
    private ArrayList<String> localThumbs;
    private ArrayList<String> remoteThumbs;
    private ArrayList<String> imageLinks;
    private ArrayList<String> imageDescriptions;
    private ArrayList<String> imageTitles;
    /**
     * Prefix joined directly in front of each remote image and thumbnail name.
     */
    private String flipbookFilesUrl;
    private FlipbookPager galleryPager;
    private FlipbookPager thumbnailsPager;
    private ImageButton backButton;
    private ImageButton forwardButton;
    /**
     * Pixel size of this view, taken from onMeasure and onSizeChanged and read by onLayout.
     */
    private float viewWidth;
    private float viewHeight;
    /**
     * Height of the thumbnail strip: 110dp, or 0 when embedded.
     */
    private float thumbHeight;
    private boolean isEmbedded;
    private boolean darkTheme;

    public ImageGalleryView(Context context) {
        super(context);
        initCommon(context);
    }

    public ImageGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCommon(context);
    }

    private void initCommon(Context context) {
        thumbHeight = FlipbookUtils.dipToPixels(context, 110);

        isEmbedded = false;

        forwardButton = new ImageButton(context);
        backButton = new ImageButton(context);
        // Built with null attributes, so both pagers rely on onLayout for their size and position.
        galleryPager = new FlipbookPager(context, null);
        thumbnailsPager = new FlipbookPager(context, null);

        forwardButton.setImageResource(R.drawable.dk_arrow_right);
        backButton.setImageResource(R.drawable.dk_arrow_left);
        forwardButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        backButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

        backButton.setOnClickListener(backListener);
        forwardButton.setOnClickListener(forwardListener);

        // Children are added in this order, but onLayout later brings the buttons, then the
        // thumbnails pager, to the front.
        this.addView(forwardButton);
        this.addView(backButton);
        this.addView(galleryPager);
        this.addView(thumbnailsPager);
    }

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Asks the pager for numberOfCurrentPage() - 2 and does nothing when that would be
            // below 0.
            if (galleryPager.numberOfCurrentPage() - 2 > -1) {
                galleryPager.setPage(galleryPager.numberOfCurrentPage() - 2);
            }
        }
    };

    private View.OnClickListener forwardListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Asks for numberOfCurrentPage() itself, and only while that number is below the image
            // count.
            if (galleryPager.numberOfCurrentPage() < localImages.size()) {
                galleryPager.setPage(galleryPager.numberOfCurrentPage());
            }
        }
    };

    /**
     * The lists are kept by reference, not copied. The thumbnails pager is only wired up when not
     * embedded, so setEmbedded must come first to keep it off.
     */
    public void setUp(String baseUrl, ArrayList<String> thmbs, ArrayList<String> localThmbs, ArrayList<String> images, ArrayList<String> localimages, ArrayList<String> titles, ArrayList<String> descriptions, ArrayList<String> links) {
        this.remoteThumbs = thmbs;
        this.localThumbs = localThmbs;
        this.remoteImages = images;
        this.localImages = localimages;

        this.flipbookFilesUrl = baseUrl;
        this.imageTitles = titles;
        this.imageDescriptions = descriptions;
        this.imageLinks = links;

        // Setting the delegate before reloadData lets the pager query page counts and views from
        // this object.
        galleryPager.setDelegate(this);
        galleryPager.reloadData();
        if (!isEmbedded) {
            thumbnailsPager.setDelegate(this);
            thumbnailsPager.reloadData();
        }
    }

    public void setEmbedded(boolean newEmbedded) {
        isEmbedded = newEmbedded;
    }

    public void setDarkTheme(boolean newDarkTheme) {
        darkTheme = newDarkTheme;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // These pixel sizes replace the measured ones stored in onMeasure.
        viewWidth = w;
        viewHeight = h;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Everything below runs only when the bounds changed, so a theme or embed change alone is
        // not applied until the next resize.
        if (changed) {
            if (isEmbedded)
                thumbHeight = 0;
            else
                thumbHeight = FlipbookUtils.dipToPixels(this.getContext(), 110);

            //first place the normal pager
            galleryPager.setX(0);
            galleryPager.setY(0);
            galleryPager.getLayoutParams().width = Math.round(this.viewWidth);
            // The main pager takes the height left above the strip. For example, a 1000 px tall
            // view with a 220 px strip gives a 780 px pager, and the strip starts at y=780.
            galleryPager.getLayoutParams().height = Math.round(this.viewHeight - thumbHeight);

            //then place the thumbnail pager
            if (!isEmbedded) {
                thumbnailsPager.setX(0);
                thumbnailsPager.setY(viewHeight - thumbHeight);
                thumbnailsPager.getLayoutParams().width = Math.round(this.viewWidth);
                thumbnailsPager.getLayoutParams().height = Math.round(thumbHeight);
                // Re-adds the strip if an earlier embedded layout removed it.
                if (thumbnailsPager.getParent() == null) {
                    this.addView(thumbnailsPager);
                }
            } else {
                try {
                    // Removing a view that is not a child has no effect; any exception is ignored.
                    this.removeView(thumbnailsPager);
                } catch (Exception ex) {
                }
            }

            //now the paging buttons (left/right)
            float pagerButtonWidth = FlipbookUtils.dipToPixels(getContext(), 30);
            forwardButton.getLayoutParams().width = Math.round(pagerButtonWidth);
            forwardButton.getLayoutParams().height = Math.round(pagerButtonWidth);
            backButton.getLayoutParams().width = Math.round(pagerButtonWidth);
            backButton.getLayoutParams().height = Math.round(pagerButtonWidth);

            // Each button's top edge sits at half the main pager's height, so the arrows sit just
            // below its centre.
            float leftRightPagerY = (viewHeight - thumbHeight) / 2;
            forwardButton.setY(leftRightPagerY);
            backButton.setY(leftRightPagerY);

            backButton.setX(0);
            forwardButton.setX(viewWidth - pagerButtonWidth);

            ColorMatrix cm;
            if (darkTheme) {
                this.setBackgroundColor(Color.BLACK);
                forwardButton.setBackgroundColor(Color.BLACK);
                backButton.setBackgroundColor(Color.BLACK);
                galleryPager.setBackgroundColor(Color.BLACK);
                thumbnailsPager.setBackgroundColor(Color.BLACK);

                //transform arrows to white
                int iColor = Color.WHITE;
                // The matrix zeroes the source colour columns and uses the last column as constant
                // offsets, so every arrow pixel takes one flat colour while keeping its own alpha.
                // For Color.WHITE the integer math gives red 255, green 256 and blue 255, and the
                // filter clamps the result to 255. For Color.BLACK all three offsets are 0.
                int red = (65536 * ((iColor >> 16) & 0xFF)) / 65535;
                int green = (256 * ((iColor >> 8) & 0xFF)) / 255;
                int blue = iColor & 0x000000FF;
                cm = new ColorMatrix(new float[]
                        {0, 0, 0, 0, red,
                                0, 0, 0, 0, green,
                                0, 0, 0, 0, blue,
                                0, 0, 0, 1, 0});
            } else {
                this.setBackgroundColor(Color.parseColor("#fbfbfb"));
                forwardButton.setBackgroundColor(Color.parseColor("#fbfbfb"));
                backButton.setBackgroundColor(Color.parseColor("#fbfbfb"));
                galleryPager.setBackgroundColor(Color.WHITE);
                thumbnailsPager.setBackgroundColor(Color.WHITE);

                //transform arrows to black
                int iColor = Color.BLACK;
                int red = (65536 * ((iColor >> 16) & 0xFF)) / 65535;
                int green = (256 * ((iColor >> 8) & 0xFF)) / 255;
                int blue = iColor & 0x000000FF;
                cm = new ColorMatrix(new float[]
                        {0, 0, 0, 0, red,
                                0, 0, 0, 0, green,
                                0, 0, 0, 0, blue,
                                0, 0, 0, 1, 0});
            }

            forwardButton.setColorFilter(new ColorMatrixColorFilter(cm));
            backButton.setColorFilter(new ColorMatrixColorFilter(cm));
            // Brought to front so the arrows draw over the pagers, which were added after them.
            forwardButton.bringToFront();
            backButton.bringToFront();

            //update the pagers being added
            galleryPager.setDelegate(this);
            // Reloaded after the new sizes are set, so the pages are rebuilt at the new
            // dimensions.
            galleryPager.reloadData();

            if (!isEmbedded) {
                thumbnailsPager.bringToFront();
                thumbnailsPager.setDelegate(this);
                thumbnailsPager.reloadData();
            }
        }
    }

    @Override
    public FlipbookReadDirection readDirectionForFlipbookPager(FlipbookPager flipbookPager) {
        // Both pagers always read left to right.
        return FlipbookReadDirection.READ_LEFT_RIGHT;
    }

    @Override
    public View viewForPageAtIndex(final int pagePosition, Object reusingView, FlipbookPager flipbookPager, boolean pageOnRight) {
        // The reused view is cast and searched for ids of the layout that
        // resourceIdForPagesInFlipbookPager names for the same pager.
        View v = (View) reusingView;

        if (flipbookPager == this.galleryPager) {
            final TextView tView = (TextView) v.findViewById(R.id.gallery_item_text);
            final RelativeLayout imgHolder = (RelativeLayout) v.findViewById(R.id.gallery_image_container);

            //create a loading spinner and make it available to the image in the pager
            ProgressBar immageLoadingSpinnerDark = (ProgressBar) v.findViewById(R.id.imageSpinnerDark);
            ProgressBar immageLoadingSpinnerWhite = (ProgressBar) v.findViewById(R.id.imageSpinnerWhite);
            // Only the spinner matching the theme is shown, and that same one is handed to the
            // image view to hide once the image is shown.
            if (darkTheme) {
                immageLoadingSpinnerWhite.setVisibility(View.GONE);
                immageLoadingSpinnerDark.setVisibility(View.VISIBLE);
                imgHolder.setBackgroundColor(Color.parseColor("#000000"));
            } else {
                immageLoadingSpinnerWhite.setVisibility(View.VISIBLE);
                immageLoadingSpinnerDark.setVisibility(View.GONE);
                imgHolder.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }

            //get the image view
            ImageGalleryImageView mainImgView = (ImageGalleryImageView) v.findViewById(R.id.gallery_item_image);
            // Main images are requested with thumb=false, so the scaler is asked for width 400.
            mainImgView.setImageUrl(flipbookFilesUrl + remoteImages.get(pagePosition), localImages.get(pagePosition), false, darkTheme ? immageLoadingSpinnerDark : immageLoadingSpinnerWhite);

            //if embedded, stretch the image to the view width and height
            if (isEmbedded) {
                mainImgView.setScaleType(ImageView.ScaleType.FIT_XY);
            }

            Button titleButton = (Button) v.findViewById(R.id.gallery_item_title);
            final Button closeTextButton = (Button) v.findViewById(R.id.gallery_text_close);
            // Title and close buttons start hidden. The title appears only when there is a
            // non-empty description and a non-null title.
            closeTextButton.setVisibility(View.GONE);
            titleButton.setVisibility(View.GONE);

            // The description list may be shorter than the image list; the title list is read
            // without a size check.
            if (imageDescriptions.size() > pagePosition && imageDescriptions.get(pagePosition) != null && !imageDescriptions.get(pagePosition).contentEquals("")) {
                if (imageTitles.get(pagePosition) != null) {
                    String titleText = imageTitles.get(pagePosition);

                    titleButton.setText(titleText);
                    closeTextButton.setText(titleText);
                    titleButton.setVisibility(View.VISIBLE);
                }

                // The description is treated as HTML and wrapped in a body, so its markup is
                // rendered by Html.fromHtml.
                String mainText = "<html><head></head><br/><body>" + imageDescriptions.get(pagePosition) + "</body></html>";
                tView.setText(Html.fromHtml(mainText));
                tView.setMovementMethod(new ScrollingMovementMethod());
            }

            // Text is hidden on every bind, so a reused page always starts collapsed.
            tView.setVisibility(View.GONE);
            titleButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both buttons read whether the text shows from the text itself, so they stay
                    // in step with each other.
                    boolean showingText = tView.getVisibility() == View.VISIBLE;

                    if (showingText) {
                        //hide the text
                        tView.setVisibility(View.GONE);
                        closeTextButton.setVisibility(View.GONE);
                    } else {
                        //show the text
                        tView.setVisibility(View.VISIBLE);
                        closeTextButton.setVisibility(View.VISIBLE);
                    }

                }
            });

            // Runs the same toggle as the title button. Since this button is only visible while
            // the text shows, tapping it hides both.
            closeTextButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean showingText = tView.getVisibility() == View.VISIBLE;

                    if (showingText) {
                        //hide the text
                        tView.setVisibility(View.GONE);
                        closeTextButton.setVisibility(View.GONE);
                    } else {
                        //show the text
                        tView.setVisibility(View.VISIBLE);
                        closeTextButton.setVisibility(View.VISIBLE);
                    }

                }
            });

            // Images with a non-empty link open it with ACTION_VIEW when tapped.
            if (imageLinks.get(pagePosition) != null && !imageLinks.get(pagePosition).equalsIgnoreCase("")) {
                final String link = imageLinks.get(pagePosition);
                mainImgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(link));
                        view.getContext().startActivity(i);
                    }
                });
            }
        } else if (flipbookPager == this.thumbnailsPager) {
            ImageGalleryImageView thumbImgView = (ImageGalleryImageView) v.findViewById(R.id.thumbnailImageView);
            // Thumbnails are requested at width 150 with no spinner, then centred inside their
            // cell.
            thumbImgView.setImageUrl(flipbookFilesUrl + remoteThumbs.get(pagePosition), localThumbs.get(pagePosition), true, null);
            thumbImgView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping a thumbnail moves the main pager to the same position, so both
                    // pagers share one index space.
                    galleryPager.setCurrentItem(pagePosition);
                }
            });
        }

        return v;
    }

    @Override
    public int numberOfPagesForFlipbookPager(FlipbookPager flipbookPager) {
        // Both pagers report the same count; it is 0 until setUp provides the lists.
        return localImages != null ? localImages.size() : 0;
    }

    @Override
    public void flipbookPagerDidDisplayPageWithIndex(int pageIndex, FlipbookPager flipbookPager) {

    }

    @Override
    public void flipbookPagerWillFinishDisplayingPageWithIndex(int pageIndex, View pageView, FlipbookPager flipbookPager) {

    }

    @Override
    public int resourceIdForPagesInFlipbookPager(FlipbookPager flipbookPager) {
        // The main pager uses the gallery item layout; any other pager gets the thumbnail cell.
        return flipbookPager == this.galleryPager ? R.layout.interactive_gallery_item : R.layout.imagegallerythumb_cell;
    }

    @Override
    public int numberOfPagesToDisplay(FlipbookPager flipbookPager) {
        // The thumbnails pager is always told to show 5 pages at once and the main pager 1; the
        // values computed first do not change this result.
        if (flipbookPager == this.thumbnailsPager) {
            float viewHeight = flipbookPager.getAccurateHeight();
            float viewWidth = flipbookPager.getAccurateWidth();
            float idealHeight = viewHeight / 80;
            int numRows = (int) (viewWidth / (double) thumbHeight);
            return 5;
        } else {
            return 1;
        }
    }

    @Override
    public void pagerDetectedVerticalUpSwipe(FlipbookPager flipbookPager) {

    }

    @Override
    public void pagerDetectedVerticalDownSwipe(FlipbookPager flipbookPager) {

    }

    @Override
    public void pagerDidZoomToLevelWithView(float newZoomLevel, View pageView, int currentPageIndex, FlipbookPager flipbookPager) {

    }

    @Override
    public float maxZoomLevelForPagerView(FlipbookPager flipbookPager) {
        // Zoom is capped at 1.0 and gestures are turned off, so pages only change by swiping or
        // through the buttons.
        return 1.0f;
    }

    @Override
    public boolean flipbookPagerSupportsGestures(FlipbookPager flipbookPager){
        return false;
    }

    @Override
    public void startAutoRuns(ArrayList<Integer> viewIndexs) {
        // Used here only to dim the arrows when exactly one page index is reported: index 0 dims
        // back, the last index dims forward, and any other index shows both fully. In a one-image
        // gallery the index-0 case is checked first, so only back is dimmed.
        if (viewIndexs.size() == 1) {
            int pageNum = viewIndexs.get(0);

            if (pageNum == 0) {
                backButton.setAlpha(0.5f);
                forwardButton.setAlpha(1.0f);
            } else if (pageNum == localImages.size() - 1) {
                forwardButton.setAlpha(0.5f);
                backButton.setAlpha(1.0f);
            } else {
                forwardButton.setAlpha(1.0f);
                backButton.setAlpha(1.0f);
            }
        }
    }

    @Override
    public void stopPlayingVids(ArrayList<Integer> viewIndexs) {

    }

    @Override
    public void closeOpenPanels() {

    }
}
