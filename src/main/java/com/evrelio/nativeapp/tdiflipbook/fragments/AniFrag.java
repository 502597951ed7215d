/*
 * Shows an HTML animation in a WebView, optionally behind a tappable poster image, with the
 * background following the book's skin theme. The fragment reads three arguments: "Target" is the
 * page to load, "LocalPoster" is a poster file path and "Poster" is a remote or relative poster
 * path. With a LocalPoster argument the poster is shown, read from that file if it exists or
 * otherwise downloaded by LazyLoadImage, and the WebView loads Target only when the poster is
 * tapped. Without it, the poster and play button are hidden and Target loads at once.
 */
package com.evrelio.nativeapp.tdiflipbook.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class AniFrag extends Fragment {
    WebView mWebView;
    ImageView animPoster, playButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // getArguments() must be non-null here, so the fragment has to be created with an
        // arguments Bundle.
        Bundle bundle = getArguments();
        final String target = bundle.getString("Target");
        final String posterImage = bundle.getString("Poster");
        String localPoster = bundle.getString("LocalPoster");
        View viewLayout = inflater.inflate(R.layout.interactive_animation_panel, container, false);
        BookInfo bookInfo = BookInfo.getSavedInstance();
        if (bookInfo.getSkinTheme().equals(BookInfo.SkinTheme.DARK_THEME)) {
            viewLayout.setBackgroundColor(Color.parseColor("#000000"));
        } else {
            viewLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

        mWebView = (WebView) viewLayout.findViewById(R.id.ani_webview);
        animPoster = (ImageView) viewLayout.findViewById(R.id.ani_poster);
        playButton = (ImageView) viewLayout.findViewById(R.id.ani_poster_play);

        WebSettings settings = mWebView.getSettings();
        settings.setDefaultTextEncodingName("utf-8");
        settings.setJavaScriptEnabled(true);
        // Pages are always fetched fresh, while DOM storage, database and app cache stay enabled
        // for the page's scripts.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // A non-null LocalPoster argument is what decides that the animation waits for a tap on
        // the poster.
        if (localPoster != null) {
            File file = new File(localPoster);
            if (file.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(localPoster);
                animPoster.setImageBitmap(myBitmap);
                animPoster.setScaleType(ImageView.ScaleType.FIT_XY);
            } else {
                String url = posterImage;
                if (!url.contains("http")) {
                    bookInfo = BookInfo.getSavedInstance();
                    String flipbookUrl = bookInfo.getFlipbookFilesUrl();
                    url = flipbookUrl + url;
                }
                // The download runs off the UI thread, and the poster stays empty until
                // onPostExecute sets the bitmap.
                new LazyLoadImage(url).execute();
            }
        } else {
            animPoster.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            mWebView.loadUrl(target);
        }

        // Only the poster gets a click listener, and tapping it loads Target and hides both the
        // poster and the play button.
        animPoster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.loadUrl(target);
                animPoster.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
            }
        });
        return viewLayout;
    }

    /**
     * Fetches one image over HTTP in the background and puts it into animPoster, taking the URL
     * from the constructor and ignoring the execute() arguments.
     */
    public class LazyLoadImage extends AsyncTask<String, Void, Bitmap> {
        String imageUrl;
        int intValue;

        public LazyLoadImage(String url) {
            imageUrl = url;
        }

        @Override
        protected Bitmap doInBackground(String... stringURL) {
            return downloadImage(imageUrl);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // result is null when the download failed, which leaves the poster without an image.
            animPoster.setImageBitmap(result);
        }

        private Bitmap downloadImage(String URL) {
            Bitmap bitmap = null;
            final BitmapFactory.Options bmOptions;
            bmOptions = new BitmapFactory.Options();
            // A sample size of 1 decodes the image at full resolution.
            bmOptions.inSampleSize = 1;
            InputStream in = null;
            try {
                in = getHttpConnection(URL);
                // A null stream means the server did not answer 200 or the connection failed, and
                // in both cases null is returned.
                if (in != null) {
                    bitmap = BitmapFactory.decodeStream(in, null, bmOptions);
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        private InputStream getHttpConnection(String urlString)
                throws IOException {
            InputStream stream = null;
            URL url = new URL(urlString);
            URLConnection connection = url.openConnection();
            try {
                // If the URL is not HTTP, this cast throws, the catch below handles it, and null
                // is returned.
                HttpURLConnection httpConnection = (HttpURLConnection) connection;
                httpConnection.setRequestMethod("GET");
                httpConnection.connect();
                // Only an HTTP 200 response yields a stream, so a redirect or an error status
                // leaves the result null.
                if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    stream = httpConnection.getInputStream();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return stream;
        }
    }
}
