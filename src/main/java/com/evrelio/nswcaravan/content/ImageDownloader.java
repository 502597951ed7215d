/*
 * Downloads images through the Volley queue held by BaseViewActivity and stores the decoded
 * bitmaps in the app's cache directory. downloadImages names the file after the MD5 of the URL and
 * saves it as JPEG. downloadAppImages names it after a caller-supplied string and saves it as PNG.
 * Each path checks the URL, queues an ImageRequest and, on success, hands the bitmap to an
 * AsyncTask that writes the file off the main thread. The context is a static field shared by
 * every instance, so the tasks use the most recent caller's context.
 */
package com.evrelio.nswcaravan.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.evrelio.nswcaravan.activity.BaseViewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageDownloader implements Serializable {

    private String imgURL;
    /**
     * Static and overwritten by each download call. Tasks read it when they run, not when their
     * request was queued.
     */
    public static Context imgContext;
    private static final long serialVersionUID = 5471256509612025387L;
    /**
     * Read by the JPEG task when it runs, so it reflects the latest downloadImages call on this
     * instance.
     */
    private String imgName;

    public void downloadImages(String imgURLIn, Context context, Boolean force) {

        imgURL = imgURLIn;
        imgContext = context;

        String newName = imgURL.toString();
        if (newName == null || newName.length() <= 0) {
            newName = "";
        }
        // The MD5 of the URL exactly as passed in, before any scheme is added, becomes the file
        // name, so the same input always maps to the same file.
        imgName = AppDetails.getMd5(newName);

        // Make sure that we have a viable URL - try to re-write links that we know breaks to what they should actually be
        if ((!imgURL.contains("http:")) && (!imgURL.contains("https:"))) {
            // The check looks for a scheme anywhere in the string. A scheme-relative value
            // starting with two slashes becomes "https:" followed by that value.
            imgURL = "https:" + imgURL;
        }
        if (isValidURL(imgURL)) {
            makeImageRequest(imgURL);
        }
    }

    /**
     * Valid here means only that java.net.URL accepts the string. Null or unparseable input
     * returns false, and no request is queued.
     */
    private boolean isValidURL(String url) {
        boolean valid = false;
        if (url != null) {
            try {
                new URL(url);
                valid = true;
            } catch (MalformedURLException e) {
            }
        }
        return valid;
    }

    private void makeImageRequest(String imgURLIn) {

        // Passing 0 for both maximum width and height means Volley does not scale the decoded
        // image down.
        ImageRequest imgRequest = new ImageRequest(imgURLIn,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        // Volley delivers responses on the main thread, so the file write is moved
                        // onto an AsyncTask.
                        new ImageJpegSaver().execute(bitmap);
                    }
                },
                0,
                0,
                null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("ImageDownloader", "" + error);
                    }
                }
        );
        BaseViewActivity.addToImgRequestQueue(imgRequest);
    }

    private class ImageSaver extends AsyncTask<Bitmap, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Bitmap... params) {

            if (params.length > 0) {

                String imageFileName = imgName.replace(":", "");
                Bitmap bitmap = params[0];
                File imageFile = new File(imgContext.getCacheDir(), imageFileName);

                try {
                    FileOutputStream fos = new FileOutputStream(imageFile);
                    fos.close();
                } catch (Exception e) {
                    Log.d("ImageDownloader", "" + e);
                    e.printStackTrace();
                }
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

        }
    }

    private class ImageJpegSaver extends AsyncTask<Bitmap, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Bitmap... params) {

            if (params.length > 0) {

                // Colons are stripped from the name, and the file is saved as that name plus
                // ".jpg" in the cache directory.
                String imageFileName = imgName.replace(":", "");
                Bitmap bitmap = params[0];
                File imageFile = new File(imgContext.getCacheDir(), imageFileName + ".jpg");

                try {
                    FileOutputStream fos = new FileOutputStream(imageFile);
                    // JPEG at quality 100 still drops any alpha channel. A failure is only logged,
                    // and the task returns true either way.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();
                } catch (Exception e) {
                    Log.d("ImageDownloader", "" + e);
                    e.printStackTrace();
                }
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

        }
    }

    /**-------------------------------------------------------
     * App Image Downloader
     ---------------------------------------------------------*/


    public void downloadAppImages(String imgURLIn, String addStr, Context context, Boolean force) {

        imgURL = imgURLIn;
        imgContext = context;

        // Only request URLs that are well formed
        if (isValidURL(imgURL)) {
            // Unlike downloadImages, the URL is used unchanged with no scheme added, and the file
            // name comes from addStr rather than a hash.
            makeAppImageRequest(imgURL, addStr);
        }
    }

    private void makeAppImageRequest(String imgURLIn, final String addStr) {

        // ARGB_8888 keeps full colour and alpha, which the PNG write in ImageResponderTask
        // preserves.
        ImageRequest imgRequest = new ImageRequest(imgURLIn,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        ImageResponderTask ir = new ImageResponderTask(bitmap, addStr);
                        ir.execute(bitmap);
                    }
                },
                0,
                0,
                Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    // Failures are dropped without logging, so no file is written and the caller
                    // is not told.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );
        BaseViewActivity.addToImgRequestQueue(imgRequest);
    }

    /**
     * Writes the bitmap given to its constructor, not the one passed to execute, to the cache
     * directory as addId plus ".png".
     */
    private class ImageResponderTask extends AsyncTask<Bitmap, Void, String> {

        private String addId = "";
        private String p = "fail";
        private Bitmap bm = null;

        public ImageResponderTask(Bitmap bpIn, String idIn) {

            addId = idIn;
            bm = bpIn;
        }

        @Override
        protected String doInBackground(Bitmap... params) {

            File imageFile = new File(imgContext.getCacheDir(), addId + ".png");

            try {
                FileOutputStream fos = new FileOutputStream(imageFile);
                // PNG is lossless, so the quality argument 100 has no effect on the output.
                bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                Log.d("VOLLEY FOS ERROR", "" + e);
                e.printStackTrace();
            }
            return p;
        }

        @Override
        protected void onPostExecute(String result) {
            /// completed after object returned
            p = "success";
        }
    }
}
