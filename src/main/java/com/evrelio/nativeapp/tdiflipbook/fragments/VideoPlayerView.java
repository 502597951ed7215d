/*
 * A self-contained video player view that stacks a VideoView, a loading spinner, an HTML5-capable
 * WebView, a poster image and a play button in one FrameLayout. Callers must call configure first
 * to set the source and type, then optionally configurePosterImage, which reads the type configure
 * stored; play, pause and stopPlayback dispatch on that type. File videos play in the VideoView
 * from a local copy when present, otherwise from the remote URL, with the spinner shown until the
 * prepared callback hides it. YouTube and Vimeo videos are rendered as iframe pages in the
 * WebView, and onLayout decides which overlay sits on top after each size change.
 */
package com.evrelio.nativeapp.tdiflipbook.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.evrelio.nativeapp.FullScreenViewActivity;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.FlipbookUtils;

import java.io.File;

/**
 * All child views are created in code here, so any layout XML using this class only supplies size
 * and position.
 */
public class VideoPlayerView extends FrameLayout {

    public enum VideoType {
        YOUTUBE, VIMEO, FILE
    }

    // views
    private TrackableVideoView videoView;
    private ProgressBar spinner;
    private HTML5WebView webView;
    private MediaController mediaController;
    private ImageGalleryImageView imageView;
    private ImageView playButton;

    // video information
    private String localUrl;
    private String remoteUrl;
    private VideoType videoType;
    private boolean posterImageEnabled;
    private String remotePosterUrl;
    private String localPosterUrl;

    // view sizes
    private int viewHeight;
    private int viewWidth;

    /**
     * Shared by the poster and placeholder image so that tapping either starts the configured
     * video.
     */
    private OnClickListener posterClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            play();
        }
    };

    public VideoPlayerView(Context context) {
        super(context);
        initCommon(context);
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCommon(context);
    }

    /**
     * Children are added in a fixed order, and onLayout later reorders them with bringToFront; the
     * spinner, poster and play button start hidden until playback or layout shows them.
     */
    private void initCommon(Context context) {
        setBackgroundColor(Color.BLACK);
        posterImageEnabled = false;
        videoView = new TrackableVideoView(context);
        spinner = new ProgressBar(context);
        spinner.getIndeterminateDrawable().setColorFilter(
                android.graphics.Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
        webView = new HTML5WebView(context);
        mediaController = new MediaController(context);
        imageView = new ImageGalleryImageView(context);
        playButton = new ImageView(context);
        spinner.setIndeterminate(true);
        // Anchoring the controller to the video view keeps its playback bar over the video rather
        // than the whole container.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        spinner.setVisibility(GONE);
        imageView.setVisibility(GONE);
        playButton.setVisibility(GONE);
        //noinspection ResourceType
        imageView.setOnClickListener(posterClickListener);

        addView(videoView);
        addView(spinner);
        addView(webView);
        addView(imageView);
        addView(playButton);

        // The layout params exist here because addView assigned default FrameLayout params;
        // gravity centres the video when it is smaller than the view.
        FrameLayout.LayoutParams p = (LayoutParams)videoView.getLayoutParams();
        p.gravity = Gravity.CENTER;
        videoView.setLayoutParams(p);

    }

    /**
     * Requires configure to have run first: the switch reads videoType, and switching on a null
     * enum throws a NullPointerException.
     */
    public void play() {
        switch(videoType){
            case YOUTUBE:
                playYoutube();
                break;
            case VIMEO:
                playVidemo();
                break;
            case FILE:
                playFile();
                break;
        }
    }

    /**
     * Web players cannot be paused from outside the page, so their page is replaced with
     * about:blank; resuming means calling play again to rebuild the player page.
     */
    public void pause() {
        switch(videoType){
            case YOUTUBE:
                webView.loadUrl("about:blank");
                break;
            case VIMEO:
                webView.loadUrl("about:blank");
                break;
            case FILE:
                videoView.pause();
                break;
        }
    }

    public void stopPlayback() {
        switch(videoType){
            case YOUTUBE:
                webView.loadUrl("about:blank");
                break;
            case VIMEO:
                webView.loadUrl("about:blank");
                break;
            case FILE:
                videoView.stopPlayback();
                break;
        }
    }

    /**
     * The type and URLs are stored before validation, so a rejected call still overwrites them;
     * FILE needs both paths because playFile prefers the local copy and falls back to the remote
     * one.
     */
    public void configure(String remotePath, String localPath, VideoType type) {
        remoteUrl = remotePath;
        localUrl = localPath;
        videoType = type;
        if (remoteUrl == null) {
            throw new NullPointerException("Remote video must be valid and not null");
        }
        if (type == VideoType.FILE) {
            if (localPath == null) {
                throw new NullPointerException("Local video path must be valid and not null");
            }
            videoView.setVisibility(VISIBLE);
            webView.setVisibility(GONE);
        } else {
            videoView.setVisibility(GONE);
            webView.setVisibility(VISIBLE);
        }
    }

    /**
     * Must follow configure because it branches on videoType. A poster is used only when both URLs
     * are non-null and non-empty; otherwise a FILE video gets the play drawable as a placeholder
     * that onLayout shrinks and centres.
     */
    public void configurePosterImage(String remotePosterImage, String localPosterImage) {
        if(remotePosterImage == null || localPosterImage == null
            || remotePosterImage.equalsIgnoreCase("") || localPosterImage.equalsIgnoreCase("")){
            if(videoType == VideoType.FILE){
                posterImageEnabled = false;
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setPlaceholderImage(R.drawable.video_play);
            }else{
                posterImageEnabled = false;
            }
        } else {
            remotePosterUrl = remotePosterImage;
            localPosterUrl = localPosterImage;
            posterImageEnabled = true;
            imageView.setImageUrl(remotePosterImage, localPosterImage, false, null);
            if(videoType == VideoType.FILE){
                playButton.setImageDrawable(getResources().getDrawable(R.drawable.video_play));
                playButton.setVisibility(VISIBLE);
                // The play button is a fixed 50dp square centred over the poster.
                LayoutParams layoutParams = new LayoutParams(FlipbookUtils.dpToPx(getContext(), 50),FlipbookUtils.dpToPx(getContext(), 50));
                layoutParams.gravity = Gravity.CENTER;
                playButton.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * A local file is preferred when it exists; an exception from the remote URI aborts silently
     * so no spinner appears. The spinner is shown here and hidden by TrackableVideoView's prepared
     * listener once playback can start.
     */
    private void playFile() {
        File video = new File(localUrl);
        if (video.exists()) {
            videoView.setVideoPath(localUrl);
        } else {
            try {
                videoView.setVideoURI(Uri.parse(remoteUrl));
            } catch (Exception e) {
                return;
            }
        }
        spinner.setVisibility(VISIBLE);
        imageView.setVisibility(GONE);
        playButton.setVisibility(GONE);
        spinner.bringToFront();
        videoView.start();

    }

    /**
     * The remote URL holds the YouTube video identifier, which is HTML-escaped and appended to the
     * embed path.
     */
    private void playYoutube() {
        String playVideo = "<html><body style='background-color:#000000;position: absolute;\n" +
                "    top: 0;\n" +
                "    left: 0;\n" +
                "    width: 100%;\n" +
                "    height: 100%; ''> <iframe class=\"youtube-player\""
                +" type=\"text/html\" width=\"1\" height=\"1\" src=\"http://www.youtube.com/embed/"
                + TextUtils.htmlEncode(remoteUrl) +"\" frameborder=\"0\""
                +"style=\"float: none; clear: both;width: 100%; height: 100%; position: relative;\"></body></html>";
        // base64, so that '#' and '%' in the page are not read as a URL's fragment and escapes
        webView.loadData(Base64.encodeToString(playVideo.getBytes(), Base64.NO_PADDING), "text/html", "base64");
        imageView.setVisibility(GONE);
    }

    /**
     * Same page structure as the YouTube player, with the escaped remote URL used as the Vimeo
     * video id and player options added as a query string.
     */
    private void playVidemo() {
        // it's a vimeo video
        String playVideo = "<html><body style='background-color:#000000;position: absolute;\n" +
                "    top: 0;\n" +
                "    left: 0;\n" +
                "    width: 100%;\n" +
                "    height: 100%; ''><iframe class=\"vimeo-player\"" + " type=\"text/html\""
                + "width=\"1\" height=\"1\" "
                + " src=\"http://player.vimeo.com/video/"
                + TextUtils.htmlEncode(remoteUrl) + "?portrait=0&amp;color=333" + "\" frameborder=\"0\""
                + "style=\"float: none; clear: both;width: 100%; height: 100%; position: relative;\"></body></html>";
        // base64, so that '#' and '%' in the page are not read as a URL's fragment and escapes
        webView.loadData(Base64.encodeToString(playVideo.getBytes(), Base64.NO_PADDING), "text/html", "base64");
        imageView.setVisibility(GONE);
    }

    /**
     * The measured size is cached for onLayout, which uses it to centre the spinner and the
     * placeholder image.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }

    /**
     * Runs its repositioning only when the bounds changed. Centring uses the cached size: for a
     * 1080x600 view and a 150px spinner, x = (1080-150)/2 = 465 and y = (600-150)/2 = 225. For web
     * types each layout change reloads the player page, so a resize restarts an embedded video.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            videoView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            videoView.getLayoutParams().height = LayoutParams.MATCH_PARENT;
            imageView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            imageView.getLayoutParams().height = LayoutParams.MATCH_PARENT;
            float spinnerSize = FlipbookUtils.dipToPixels(getContext(), 50); // 50dp
            spinner.setX((viewWidth - spinnerSize) / 2);
            spinner.setY((viewHeight - spinnerSize) / 2);
            spinner.getLayoutParams().width = Math.round(spinnerSize);
            spinner.getLayoutParams().height = Math.round(spinnerSize);
            spinner.bringToFront();
            // With a poster the image fills the view and the play button sits above it, both over
            // the spinner and video.
            if (posterImageEnabled) { // self hosted video has a poster frame
                imageView.setVisibility(VISIBLE);
                imageView.bringToFront();
                playButton.bringToFront();
            } else if (videoType == VideoType.FILE) { // self hosted video has no poster frame, use a placeholder
                imageView.setVisibility(VISIBLE);
                imageView.bringToFront();
                float imageSize = FlipbookUtils.dipToPixels(getContext(), 50); // 50dp
                imageView.setX((viewWidth - imageSize) / 2);
                imageView.setY((viewHeight - imageSize) / 2);
                imageView.getLayoutParams().width = Math.round(imageSize);
                imageView.getLayoutParams().height = Math.round(imageSize);
                playButton.bringToFront();
            } else if(videoType == VideoType.YOUTUBE) { // contains only a youtube video
                if (remoteUrl != null) {
                    playYoutube();
                }
            } else if(videoType == VideoType.VIMEO) { // contains only a vimeo video
                if (remoteUrl != null) {
                    playVidemo();
                }
            } else {
                imageView.setVisibility(GONE);
            }
        }
    }

    /**
     * Stopping playback on detach keeps a VideoView from playing after the view has left the
     * screen, and the web view is given a new load so the embedded player stops too.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(videoView != null) {
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
        }
        if(webView != null){
            webView.getOriginalUrl();
            webView.loadUrl("");
        }

    }

    /**
     * The prepared listener is installed in both constructors, so every instance hides the poster
     * and spinner as soon as the media is ready, whichever play path set the source.
     */
    private class TrackableVideoView extends VideoView {

        private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                imageView.setVisibility(GONE);
                spinner.setVisibility(GONE);
            }
        };

        public TrackableVideoView(Context context) {
            super(context);
            setOnPreparedListener(preparedListener);
        }

        public TrackableVideoView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setOnPreparedListener(preparedListener);
        }

        @Override
        public void pause() {
            super.pause();
        }

        @Override
        public void start() {
            super.start();
        }
    }

    /**
     * Holds the fullscreen state for HTML5 video: mCustomView is non-null exactly while the page's
     * fullscreen view is shown in the activity container.
     */
    private class HTML5WebView extends WebView {

        private View mCustomView;
        private FrameLayout mCustomViewContainer;
        private WebChromeClient.CustomViewCallback mCustomViewCallback;
        private FrameLayout mLayout;
        final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        private HTML5WebChromeClient mWebChromeClient;

        /**
         * JavaScript and DOM storage are needed by the embedded iframe players; the chrome client
         * handles their fullscreen requests.
         */
        private void init(Context context) {
            mWebChromeClient = new HTML5WebChromeClient();
            setWebChromeClient(mWebChromeClient);

            WebSettings s = getSettings();
            s.setJavaScriptEnabled(true);
            s.setSupportMultipleWindows(true);
            s.setLoadWithOverviewMode(true);
            s.setUseWideViewPort(false);
            s.setBlockNetworkImage(false);
            s.setBlockNetworkLoads(false);
            s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            s.setDatabaseEnabled(true);
            s.setDomStorageEnabled(true);
            s.setAppCacheEnabled(true);
            s.setAllowFileAccess(true);
            s.setDomStorageEnabled(true);

        }
        public HTML5WebView(Context context) {
            super(context);
            init(context);
        }

        public HTML5WebView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        public HTML5WebView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init(context);
        }

        public FrameLayout getLayout() {
            return mLayout;
        }

        public boolean inCustomView() {
            return (mCustomView != null);
        }

        public void hideCustomView() {
            mWebChromeClient.onHideCustomView();
        }

        /**
         * Back navigates the web history only when no fullscreen view is shown and history exists;
         * otherwise the key goes to the default WebView handling.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            boolean ret = true;
            if ((keyCode == KeyEvent.KEYCODE_BACK) && mCustomView == null && canGoBack()) {
                goBack();
            } else {
                ret = super.onKeyDown(keyCode, event);
            }

            return ret;
        }

        public class HTML5WebChromeClient extends WebChromeClient {
            private Bitmap mDefaultVideoPoster;

            /**
             * The hosting context must be a FullScreenViewActivity containing a
             * fullscreen_custom_content frame, or the cast or the lookup fails. The page's
             * fullscreen view is moved into that frame while this web view is hidden.
             */
            @Override
            public void onShowCustomView(View view,
                                         WebChromeClient.CustomViewCallback callback) {
                HTML5WebView.this.setVisibility(View.GONE);

                // if a view already exists then immediately terminate the new one
                if (mCustomView != null) {
                    callback.onCustomViewHidden();
                    return;
                }

                FullScreenViewActivity activity = (FullScreenViewActivity) HTML5WebView.this.getContext();
                mCustomViewContainer = (FrameLayout) activity.findViewById(R.id.fullscreen_custom_content);
                mCustomViewContainer.addView(view);
                mCustomView = view;
                mCustomViewCallback = callback;
                mCustomViewContainer.setVisibility(View.VISIBLE);

            }

            /**
             * Reverses onShowCustomView: the fullscreen view is removed, the container hidden, the
             * page told through its callback, and this web view shown again; nothing happens when
             * no fullscreen view is active.
             */
            @Override
            public void onHideCustomView() {

                if (mCustomView == null)
                    return;

                // Hide the custom view.
                mCustomView.setVisibility(View.GONE);

                // Remove the custom view from its container.
                mCustomViewContainer.removeView(mCustomView);
                mCustomView = null;
                mCustomViewContainer.setVisibility(View.GONE);
                mCustomViewCallback.onCustomViewHidden();

                HTML5WebView.this.setVisibility(View.VISIBLE);
            }

            /**
             * Decoded once on first request and cached, so later poster requests reuse the same
             * bitmap.
             */
            @Override
            public Bitmap getDefaultVideoPoster() {
                if (mDefaultVideoPoster == null) {
                    mDefaultVideoPoster = BitmapFactory.decodeResource(
                            HTML5WebView.this.getResources(), R.drawable.default_video_poster);
                }
                return mDefaultVideoPoster;
            }
        }
    }
}
