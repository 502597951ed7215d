/*
 * Shows an image gallery in a swipeable pager with a strip of thumbnails beneath it, both filled
 * from string lists passed in the fragment arguments. onCreateView sizes the bitmap lists to the
 * local path lists, decodes files that already exist on disk, and starts an AsyncTask download for
 * each missing one; each task writes its bitmap back by index and asks the main pager's adapter to
 * refresh. CustomPagerAdapter builds each gallery page from the image, title, description and link
 * at that index, while the fragment itself, as delegate of the thumbnail FlipbookPager, supplies
 * one thumbnail cell per entry. Page changes in the main pager move the thumbnail strip, and
 * tapping a thumbnail moves the main pager. In embedded mode the thumbnails are hidden, swiping is
 * turned off, and forward and back buttons step through the images instead.
 */
package com.evrelio.nativeapp.tdiflipbook.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.FlipbookPager;
import com.evrelio.nativeapp.tdiflipbook.FlipbookPagerDelegate;
import com.evrelio.nativeapp.tdiflipbook.ImageGalleryPager;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.FlipbookUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class ImgFrag extends Fragment implements FlipbookPagerDelegate {

    /**
     * Main gallery pager; its disabledForEmbedded flag is switched by the forward and back buttons
     * and by the scroll-state listener.
     */
    ImageGalleryPager mViewPager;
    ArrayList<String> paths = null;
    ArrayList<String> localPaths = null;
    ArrayList<String> localThumbs = null;
    ArrayList<String> thumbs = null;

    /**
     * Decoded thumbnails by index, sized to LocalThumbs in onCreateView; a null slot means not yet
     * downloaded or failed. Its size is the thumbnail count.
     */
    ArrayList<Bitmap> thumbsToLoad = new ArrayList<Bitmap>();
    /**
     * Decoded full images by index, sized to LocalPaths; its size is the gallery page count and
     * the forward button's upper limit.
     */
    ArrayList<Bitmap> imagesToLoad = new ArrayList<Bitmap>();

    /**
     * These three start empty but are replaced by the argument lists in onCreateView.
     */
    ArrayList<String> titlesToLoad = new ArrayList<String>();
    ArrayList<String> descsToLoad = new ArrayList<String>();
    ArrayList<String> imageLinks = new ArrayList<String>();

    FlipbookPager thumbnailsPager;

    Button prevBtn;
    Button fwdBtn;

    Boolean isEmbedded = false;

    /**
     * One flag for every page: any page's title or close button flips it, and the other pages read
     * that same value.
     */
    Boolean isTextPanelOpen = false;

    public ImgFrag() {
    }

    /**
     * Last scroll state the listener saw, compared with the next one to spot the settling-to-idle
     * transition.
     */
    int previousState = ViewPager.SCROLL_STATE_IDLE;

    /**
     * Set after a button moves the pager, and cleared on every scroll-state change.
     */
    Boolean buttonScoll = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The fragment must be created with arguments. LocalPaths and LocalThumbs must be
        // non-null; ImagePaths must be at least as long as LocalPaths, and ImageThumbs as
        // LocalThumbs, since each pair is read by the same index.
        Bundle bundle = this.getArguments();
        bundle.getString("Target");
        paths = bundle.getStringArrayList("ImagePaths");
        localPaths = bundle.getStringArrayList("LocalPaths");
        titlesToLoad = bundle.getStringArrayList("ImageTitles");
        descsToLoad = bundle.getStringArrayList("ImageDescriptions");
        thumbs = bundle.getStringArrayList("ImageThumbs");
        localThumbs = bundle.getStringArrayList("LocalThumbs");
        imageLinks = bundle.getStringArrayList("ImageLinks");

        isEmbedded = bundle.getBoolean("IsEmbedded");

        // Pads with nulls so local decodes and later downloads can both set(i, ...) at their own
        // index; set past the end of the list would throw.
        while (!(imagesToLoad.size() == localPaths.size())) {
            imagesToLoad.add(null);
        }

        for (int i = 0; i < localPaths.size(); i++) {
            File file = new File(localPaths.get(i));

            // An existing local file wins; otherwise the remote path at the same index is fetched.
            // Example: if the file for index 2 is missing and ImagePaths[2] is "img/p2.jpg", it
            // has no "http", so the flipbook files URL is put in front and a task fills slot 2
            // later.
            if(file.exists()) {
                Bitmap myBitmap;
                // Local gallery images are decoded through FlipbookUtils.decodeScaledBitmap with
                // 500 and 600 passed in.
                myBitmap = FlipbookUtils.decodeScaledBitmap(localPaths.get(i), 500, 600);
                imagesToLoad.set(i, myBitmap);
            } else {
                String url = paths.get(i);
                if(!url.contains("http")) {
                    BookInfo bk = BookInfo.getSavedInstance();
                    String fbp = bk.getFlipbookFilesUrl();
                    url = fbp + url;
                }
                // onPostExecute runs on the main thread, which is busy in onCreateView right now,
                // so the result can only be stored after mViewPager below has been assigned.
                new LazyLoadImage(url, i).execute();
            }

        }

        while (!(thumbsToLoad.size() == localThumbs.size())) {
            thumbsToLoad.add(null);
        }

        for (int i = 0; i < localThumbs.size(); i++) {

            File file = new File(localThumbs.get(i));

            if (file.exists()) {
                // Thumbnails are decoded straight from the file with no scaling, unlike the
                // gallery images.
                Bitmap tBitmap = BitmapFactory.decodeFile(localThumbs.get(i));
                thumbsToLoad.set(i, tBitmap);
            } else {
                String url = thumbs.get(i);
                if(!url.contains("http")) {
                    String fbp = BookInfo.getSavedInstance().getFlipbookFilesUrl();
                    url = fbp + url;
                }
                new LazyLoadThumb(url, i).execute();
            }
        }

        View viewLayout = inflater.inflate(R.layout.interactive_gallery_panel, container, false);

        CustomPagerAdapter mCustomPagerAdapter = new CustomPagerAdapter(getContext());
        prevBtn = (Button) viewLayout.findViewById(R.id.ig_backButton);
        fwdBtn = (Button) viewLayout.findViewById(R.id.ig_fwdButton);

        mViewPager = (ImageGalleryPager) viewLayout.findViewById(R.id.ig_pager);
        // The adapter reads imagesToLoad, so the page count is fixed by LocalPaths length.
        mViewPager.setAdapter(mCustomPagerAdapter);

        if(isEmbedded) {
            //To disable swipe if embedded
            mViewPager.disabledForEmbedded = true;
        }

        thumbnailsPager = (FlipbookPager) viewLayout.findViewById(R.id.ig_thumbnails_pager);

        // Keeps the thumbnail strip in step with the main pager; the size checks skip setPage for
        // pages that have no thumbnail.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if(thumbsToLoad.size() > position) {
                    thumbnailsPager.setPage(position);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if(thumbsToLoad.size() > position) {
                    thumbnailsPager.setPage(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Only the settling-to-idle transition is acted on; dragging into settling means a
                // user swipe and does nothing.
                if (previousState == ViewPager.SCROLL_STATE_DRAGGING && state == ViewPager.SCROLL_STATE_SETTLING) {

                } else {
                    if (previousState == ViewPager.SCROLL_STATE_SETTLING && state == ViewPager.SCROLL_STATE_IDLE) {

                        //Lock swiping again once a button-triggered scroll has settled
                        if(buttonScoll)
                        {
                            mViewPager.disabledForEmbedded = true;
                            Log.d("","");
                        }
                    }
                }

                // Stored for the next comparison, and the button flag is cleared whichever branch
                // ran.
                previousState = state;
                buttonScoll = false;
            }
        });

        if (isEmbedded) {
            //Make the thumbnails invisible
            thumbnailsPager.setVisibility(View.GONE);

            //Show the embedded control versions
            fwdBtn.setVisibility(View.VISIBLE);
            prevBtn.setVisibility(View.VISIBLE);
        }

        // add an onClickListeners for your forward and backward buttons
        fwdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps forward while the next index is below the image count; example: with 5
                // images on index 4, newItem 5 fails the check and nothing moves.
                final int currentItem = mViewPager.getCurrentItem();
                final int newItem = currentItem + 1;
                if (newItem < imagesToLoad.size()) {
                    // Swiping is allowed just for this move; the scroll-state listener sets the
                    // lock again once the pager settles to idle.
                    mViewPager.disabledForEmbedded = false;
                    mViewPager.setCurrentItem(newItem);
                    buttonScoll = true;
                }
            }
        });

        prevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int currentItem = mViewPager.getCurrentItem();
                final int newItem = currentItem - 1;
                // Back stops at index 0.
                if (newItem >= 0) {
                    mViewPager.disabledForEmbedded = false;
                    mViewPager.setCurrentItem(newItem);
                    buttonScoll = true;
                }
            }
        });


        return viewLayout;
    }

    /**
     * Downloads one thumbnail off the main thread and gives it to addThumbToIndex for slot
     * imagePos; the URL and slot come from the constructor, and arguments to execute() are
     * ignored.
     */
    public class LazyLoadThumb extends AsyncTask<String, Void, Bitmap> {

        String imageUrl;
        int imagePos;

        @Override
        protected Bitmap doInBackground(String... strings) {
            // Actual download method, run in the task thread
            return downloadImage(imageUrl);
        }

        public LazyLoadThumb(String url, int pos) {
            super();

            imagePos = pos;
            imageUrl = url;
        }

        // Once the image is downloaded, stores it at its index
        @Override
        protected void onPostExecute(Bitmap result) {
            addThumbToIndex(result, imagePos);

        }

        /**
         * An IOException is logged and leaves the result null, and that null is stored as is, so
         * the slot stays empty.
         */
        private Bitmap downloadImage(String url) {
            Bitmap bitmap = null;
            InputStream stream = null;
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inSampleSize = 1;

            try {
                stream = getHttpConnection(url);
                bitmap = BitmapFactory.
                        decodeStream(stream, null, bmOptions);
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        // Makes HttpURLConnection and returns InputStream
        private InputStream getHttpConnection(String urlString)
                throws IOException {
            // The stream stays null unless the server answers HTTP 200; other exceptions while
            // connecting are logged and also leave it null. The cast to HttpURLConnection needs an
            // http or https URL.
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
     * Same download path as LazyLoadThumb, but the result fills a gallery page slot through
     * addImageToIndex.
     */
    public class LazyLoadImage extends AsyncTask<String, Void, Bitmap> {

        String imageUrl;
        int imagePos;

        @Override
        protected Bitmap doInBackground(String... strings) {
            // Actual download method, run in the task thread
            return downloadImage(imageUrl);
        }

        public LazyLoadImage(String url, int pos) {
            super();

            imagePos = pos;
            imageUrl = url;
        }

        // Once the image is downloaded, stores it at its index
        @Override
        protected void onPostExecute(Bitmap result) {
            addImageToIndex(result, imagePos);

        }

        private Bitmap downloadImage(String url) {
            Bitmap bitmap = null;
            InputStream stream = null;
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inSampleSize = 1;

            try {
                stream = getHttpConnection(url);
                bitmap = BitmapFactory.
                        decodeStream(stream, null, bmOptions);
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        // Makes HttpURLConnection and returns InputStream
        private InputStream getHttpConnection(String urlString)
                throws IOException {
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
     * Called from onPostExecute on the main thread; posIn is within bounds because imagesToLoad
     * was padded to LocalPaths length before any task was started.
     */
    public void addImageToIndex(Bitmap bp, int posIn) {
        imagesToLoad.set(posIn, bp);
        mViewPager.getAdapter().notifyDataSetChanged();
    }

    /**
     * Stores a thumbnail for viewForPageAtIndex to read; the refresh call goes to the main pager's
     * adapter.
     */
    public void addThumbToIndex(Bitmap bp, int posIn) {
        thumbsToLoad.set(posIn, bp);
        mViewPager.getAdapter().notifyDataSetChanged();
    }

    /**
     * The gallery has no panels, auto-runs or videos, so these delegate hooks do nothing.
     */
    @Override
    public void closeOpenPanels() {
    }

    @Override
    public void startAutoRuns(ArrayList<Integer> wantedPages) {

    }

    @Override
    public void stopPlayingVids(ArrayList<Integer> indexes) {

    }

    class CustomPagerAdapter extends PagerAdapter {

        Context mContext;
        LayoutInflater mLayoutInflater;

        public CustomPagerAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // One page per LocalPaths entry, including slots whose bitmap is still null.
            return imagesToLoad.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the inflated item view that instantiateItem returns.
            return view == object;
        }

        View.OnLongClickListener picListener = new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                Log.d("LONG CLICK", "YES");
                return true;
            }
        };

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {

            View itemView = mLayoutInflater.inflate(R.layout.interactive_gallery_item, container, false);
            final TextView tView = (TextView) itemView.findViewById(R.id.gallery_item_text);
            final RelativeLayout imgHolder = (RelativeLayout)itemView.findViewById(R.id.gallery_image_container);

            ProgressBar darkSpinner = (ProgressBar)itemView.findViewById(R.id.imageSpinnerDark);
            ProgressBar lightSpinner = (ProgressBar)itemView.findViewById(R.id.imageSpinnerWhite);

            // The skin theme picks which spinner shows and the image area's background colour.
            if(BookInfo.getSavedInstance().getSkinTheme().equals(BookInfo.SkinTheme.DARK_THEME))
            {
                lightSpinner.setVisibility(View.GONE);
                darkSpinner.setVisibility(View.VISIBLE);

                imgHolder.setBackgroundColor(Color.parseColor("#000000"));
            }else{
                lightSpinner.setVisibility(View.VISIBLE);
                darkSpinner.setVisibility(View.GONE);

                imgHolder.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }


            final ViewHolder vHolder = new ViewHolder();
            vHolder.imageView = (ImageView) itemView.findViewById(R.id.gallery_item_image);

            // The image is set only once its bitmap is loaded; until then the spinner stays
            // visible. When it is loaded, imageLinks must reach this index.
            if(imagesToLoad.size() > position && imagesToLoad.get(position) != null) {
                vHolder.imageView.setImageBitmap(imagesToLoad.get(position));

                //Set the link value of the image item
                vHolder.link = imageLinks.get(position);
                itemView.setTag(vHolder);

                if(!(imageLinks.get(position) == null || imageLinks.get(position).contentEquals(""))) {
                }
            }

            final Button titleButton = (Button) itemView.findViewById(R.id.gallery_item_title);
            final Button closeTextButton = (Button) itemView.findViewById(R.id.gallery_text_close);

            closeTextButton.setVisibility(View.GONE);
            titleButton.setVisibility(View.GONE);

            // Title button and text are set up only for a non-empty description, so a title with
            // no description stays hidden; titlesToLoad is read at this index with no size check.
            if(descsToLoad.size() > position && descsToLoad.get(position) != null && !descsToLoad.get(position).contentEquals("")) {

                if(titlesToLoad.get(position) != null) {
                    String titleText = titlesToLoad.get(position);
                    titleButton.setText(titleText);
                    closeTextButton.setText(titleText);

                    titleButton.setVisibility(View.VISIBLE);
                }

                // Wrapped in an HTML document so Html.fromHtml renders markup in the description;
                // ScrollingMovementMethod lets long text scroll inside the view.
                final String mainText = "<html><head></head><br/><body>" + descsToLoad.get(position) + "</body></html>";
                tView.setText(Html.fromHtml(mainText));
                tView.setMovementMethod(new ScrollingMovementMethod());
            }

            // The description always starts hidden; the title button shows it.
            tView.setVisibility(View.GONE);

            // The title and close buttons run the same toggle, so either one opens or closes this
            // page's text panel according to the shared flag.
            titleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isTextPanelOpen) {
                        tView.setVisibility(View.GONE);
                        closeTextButton.setVisibility(View.GONE);
                        isTextPanelOpen = false;
                    } else {
                        isTextPanelOpen = true;
                        tView.setVisibility(View.VISIBLE);
                        closeTextButton.setVisibility(View.VISIBLE);
                    }
                }
            });

            closeTextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isTextPanelOpen) {
                        tView.setVisibility(View.GONE);
                        closeTextButton.setVisibility(View.GONE);
                        isTextPanelOpen = false;
                    } else {
                        isTextPanelOpen = true;
                        tView.setVisibility(View.VISIBLE);
                        closeTextButton.setVisibility(View.VISIBLE);
                    }
                }
            });

            container.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast needs the root of interactive_gallery_item to be a RelativeLayout.
            container.removeView((RelativeLayout) object);
        }

        /**
         * Attached as the item view's tag, and only when the image was loaded.
         */
        class ViewHolder{
            ImageView imageView;
            String link = "";
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // onCreateView has already run by onStart, so thumbnailsPager is set; registering here
        // makes this fragment supply the strip's cells.
        thumbnailsPager.setDelegate(this);
    }

    @Override
    public FlipbookPagerDelegate.FlipbookReadDirection readDirectionForFlipbookPager(FlipbookPager flipbookPager) {
        return FlipbookPagerDelegate.FlipbookReadDirection.READ_LEFT_RIGHT;
    }

    @Override
    public void flipbookPagerDidDisplayPageWithIndex(int index, FlipbookPager flipbookPager) {

    }

    @Override
    public void flipbookPagerWillFinishDisplayingPageWithIndex(int index, View view, FlipbookPager flipbookPager) {

    }

    @Override
    public View viewForPageAtIndex(int pageIndex, Object container, FlipbookPager flipbookPager, boolean pageOnRight) {
        // container is a view inflated from thumbnailpager_cell, as chosen in
        // resourceIdForPagesInFlipbookPager.
        final View v = (View) container;
        RelativeLayout thumbCellHolder = (RelativeLayout) v.findViewById(R.id.thumbnailCellHolder);
        final int clickPage = pageIndex;

        if (BookInfo.getSavedInstance().getSkinTheme().equals(BookInfo.SkinTheme.DARK_THEME)) {
            thumbCellHolder.setBackgroundColor(Color.parseColor("#000000"));
        } else {
            thumbCellHolder.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

        ImageView thumbImgView = (ImageView) v.findViewById(R.id.thumbnailImageView);

        // Tapping a thumbnail jumps the main gallery to the same index.
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(clickPage);
            }
        });

        // May be null until the thumbnail download finishes, which leaves the cell's image empty.
        thumbImgView.setImageBitmap(thumbsToLoad.get(pageIndex));

        return v;
    }

    @Override
    public int numberOfPagesForFlipbookPager(FlipbookPager flipbookPager) {
        // One thumbnail cell per LocalThumbs entry.
        return thumbsToLoad.size();
    }

    @Override
    public int resourceIdForPagesInFlipbookPager(FlipbookPager flipbookPager) {
        return R.layout.thumbnailpager_cell;
    }

    @Override
    public int numberOfPagesToDisplay(FlipbookPager flipbookPager) {
        float height = flipbookPager.getAccurateHeight();
        float width = flipbookPager.getAccurateWidth();
        float thumbHeight = 80f;
        float thumbWidth = 100f;
        float mult = height / thumbHeight;
        thumbWidth *= mult;
        int numPages = Math.round(width / thumbWidth);

        // The thumbnail strip is told to show 4 cells at a time.
        return 4;
    }

    @Override
    public void pagerDetectedVerticalUpSwipe(FlipbookPager flipbookPager) {

    }

    @Override
    public void pagerDetectedVerticalDownSwipe(FlipbookPager flipbookPager) {

    }

    @Override
    public void pagerDidZoomToLevelWithView(float zoomLevel, View view, int pageNumber, FlipbookPager flipbookPager) {

    }

    @Override
    public float maxZoomLevelForPagerView(FlipbookPager flipbookPager) {
        // The thumbnail strip gets no zoom and no gesture handling.
        return 0;
    }

    @Override
    public boolean flipbookPagerSupportsGestures(FlipbookPager flipbookPager) {
        return false;
    }
}
