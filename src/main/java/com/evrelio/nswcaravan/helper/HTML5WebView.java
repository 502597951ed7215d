package com.evrelio.nswcaravan.helper;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Web view whose HTML5 fullscreen video is shown over the hosting activity's window and removed
 * again when the page leaves fullscreen.
 */
public class HTML5WebView extends WebView {

    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    public HTML5WebView(Context context) {
        super(context);
        init();
    }

    public HTML5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HTML5WebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setWebChromeClient(new HTML5WebChromeClient());

        WebSettings s = getSettings();
        s.setJavaScriptEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(false);
        s.setDatabaseEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
    }

    /**
     * The activity behind the (possibly wrapped) context, or null.
     */
    private Activity findActivity() {
        Context c = getContext();
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    private class HTML5WebChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            Activity activity = findActivity();
            // Only one custom view at a time; a second one is ended at once.
            if (mCustomView != null || activity == null) {
                callback.onCustomViewHidden();
                return;
            }
            // The window's decor view is a FrameLayout, so the video covers the whole screen.
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            view.setBackgroundColor(Color.BLACK);
            decor.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mCustomView = view;
            mCustomViewCallback = callback;
        }

        @Override
        public void onHideCustomView() {
            if (mCustomView == null) {
                return;
            }
            if (mCustomView.getParent() != null) {
                ((ViewGroup) mCustomView.getParent()).removeView(mCustomView);
            }
            mCustomView = null;
            mCustomViewCallback.onCustomViewHidden();
        }
    }
}
