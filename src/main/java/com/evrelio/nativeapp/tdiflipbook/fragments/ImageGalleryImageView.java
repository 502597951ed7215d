/*
 * An ImageView that loads one gallery image in the background and shows it when ready. setImageUrl
 * starts a DownloadTask, which reuses a copy already stored at the given local path or else
 * fetches a width-scaled version of the remote image over HTTP. On the UI thread it shows the
 * result, saving a downloaded image as JPEG at that path first and hiding an optional progress
 * bar. Only one task is tied to the view at a time: each call cancels the previous task before
 * starting a new one. lastImageUrl is written by the task on its worker thread and read by
 * isSameImage.
 */
package com.evrelio.nativeapp.tdiflipbook.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public class ImageGalleryImageView extends ImageView {

    /**
     * The task most recently started by setImageUrl; every later call cancels it and replaces it.
     */
    private DownloadTask task = null;
    private Drawable placeholder;
    private Drawable image;
    private boolean isThumb;
    /**
     * Holds the composed scaler URL, with its width parameter, built in doInBackground, not the
     * url given to setImageUrl. isSameImage only matches a string in that composed form.
     */
    private String lastImageUrl;

    /**
     * Copied from onSizeChanged; both stay 0 until the view gets its first size.
     */
    public int height;
    public int width;

    /**
     * Case-insensitive match against the last requested URL. Returns false before any task has
     * reached doInBackground, and false for a null newUrl because equalsIgnoreCase(null) is false.
     */
    public boolean isSameImage(String newUrl) {
        if (lastImageUrl == null) {
            return false;
        } else if (lastImageUrl.equalsIgnoreCase(newUrl)) {
            return true;
        } else {
            return false;
        }
    }

    public ImageGalleryImageView(Context context) {
        super(context);
    }

    public ImageGalleryImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageGalleryImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        height = h;
        width = w;
    }

    /**
     * The placeholder is shown, stretched with FIT_XY, only while the image field is null;
     * otherwise it is just stored.
     */
    public void setPlaceholderImage(Drawable newImage) {
        placeholder = newImage;
        if (image == null) {
            this.setImageDrawable(placeholder);
            this.setScaleType(ScaleType.FIT_XY);
        }
    }

    public void setPlaceholderImage(int resourceId) {
        placeholder = this.getResources().getDrawable(resourceId);
        if (image == null) {
            this.setImageDrawable(placeholder);
            this.setScaleType(ScaleType.FIT_XY);
        }
    }

    /**
     * Looks at the image field, unlike isImageSet below, which also counts a placeholder being
     * shown.
     */
    public Boolean imageSet() {
        return image != null ? true : false;
    }

    /**
     * url is the remote source and location the local file path; thumb picks a requested width of
     * 150 instead of 400; barToHide may be null.
     */
    public void setImageUrl(String url, String location, boolean thumb, ProgressBar barToHide) {
        isThumb = thumb;
        if (task == null) {
            task = new DownloadTask(barToHide);
            // From API 11, plain execute runs tasks one after another on a serial executor, so the
            // thread pool is asked for explicitly to let many cells load at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, location);
            } else {
                task.execute(url, location);
            }
        } else {
            // The earlier task is cancelled before being replaced, whatever its status, so a
            // RUNNING one cannot show its image over the new one when it finishes later.
            switch (task.getStatus()) {
                case PENDING:

                    task.cancel(true);
                    task = new DownloadTask(barToHide);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, location);
                    } else {
                        task.execute(url, location);
                    }


                    break;
                case RUNNING:
                    task.cancel(true);
                    task = new DownloadTask(barToHide);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, location);
                    } else {
                        task.execute(url, location);
                    }
                    break;
                case FINISHED:

                    task.cancel(true);
                    task = new DownloadTask(barToHide);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, location);
                    } else {
                        task.execute(url, location);
                    }

                    break;
            }
        }
    }

    /**
     * Takes the remote URL and the local path as params[0] and params[1], and hands a TaskData, or
     * null, to onPostExecute.
     */
    private class DownloadTask extends AsyncTask<String, Void, TaskData> {

        /**
         * A weak reference, so a pending task does not keep the progress bar alive; stays null
         * when no bar was given.
         */
        WeakReference<ProgressBar> progressRef;
        String imageUrl;
        Resources resources;

        public DownloadTask(ProgressBar prog) {
            if (prog != null) {
                progressRef = new WeakReference<ProgressBar>(prog);
            }
        }

        //images to scale at
        public static final int specifiedThumbImageWidth = 150;
        /**
         * Widths sent to the scaler: 150 for thumbnails and 400 otherwise. 400 is also used as
         * both bounds when decoding a local copy.
         */
        public static final int specifiedViewImageWidth = 400;

        //image scaling formulas
        public int calculateInSampleSize(
                BitmapFactory.Options options, int reqWidth, int reqHeight) {

            // Calculate inSampleSize
            int inSampleSize = 1;

            // The sample size is the smaller of the rounded height and width ratios. For a
            // 1600x1200 file and a 400x400 target: round(1200/400)=3 and round(1600/400)=4, giving
            // 3, which the decoder rounds down to a power of two (2). An image no larger than the
            // target in either dimension, or one whose bounds could not be read (-1), gets 1.
            int height = options.outHeight;
            int width = options.outWidth;

            if (height > reqHeight || width > reqWidth) {

                final int halfHeight = Math.round((float) height / (float) reqHeight);
                final int halfWidth = Math.round((float) width / (float) reqWidth);

                inSampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;
            }

            return inSampleSize;
        }

        public Bitmap decodeScaledBitmap(String imgPath, int destWidth, int destHeight) {

            // Initialize the Bitmap Factory Options
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // The bounds-only pass fills outWidth and outHeight without allocating pixels, so the
            // sample size can be chosen before the real decode.
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imgPath, bmOptions);

            // Calculate the inSampleSize
            int sampleSize = calculateInSampleSize(bmOptions, destWidth, destHeight);
            bmOptions.inSampleSize = sampleSize;
            bmOptions.inJustDecodeBounds = false;

            // Returns null if the file cannot be decoded as an image.
            return BitmapFactory.decodeFile(imgPath, bmOptions);
        }


        @Override
        protected void onPreExecute() {
            // Runs on the UI thread, so the view's Resources are captured here for building
            // drawables in doInBackground.
            resources = getResources();
        }

        @Override
        protected TaskData doInBackground(String... params) {
            // A task cancelled before it started returns null straight away.
            if (!isCancelled()) {
                String loadUrl = params[0];
                String locationUrl = params[1];
                BitmapDrawable cachedImage = null;

                // The original URL is appended as the src parameter as it stands, without
                // encoding, followed by the requested width.
                loadUrl = "http://img-scaler.example/imagescaler.php?src=" + loadUrl + (isThumb ? "&w=" + specifiedThumbImageWidth : "&w=" + specifiedViewImageWidth);

                imageUrl = loadUrl;
                // Set on the worker thread as soon as the URL is composed, even if the load later
                // fails.
                lastImageUrl = loadUrl;
                if (cachedImage != null) {
                    TaskData data = new TaskData(imageUrl, cachedImage, locationUrl, false);
                    return data;
                } else {

                    //check to see if it exists locally
                    File outputFile = new File(locationUrl);
                    // Local copies are always decoded against 400x400, whether or not this is a
                    // thumbnail. downloaded=false means onPostExecute shows them without writing.
                    // A copy that does not decode is deleted and downloaded again below.
                    if (outputFile.exists()) {

                        //scale to view image height
                        Bitmap myBitmap = decodeScaledBitmap(locationUrl, specifiedViewImageWidth, specifiedViewImageWidth);
                        // The drawable is built before the null check but is only returned when
                        // decoding succeeded.
                        BitmapDrawable localImage = new BitmapDrawable(resources, myBitmap);

                        if (myBitmap != null) {
                            TaskData data = new TaskData(imageUrl, localImage, locationUrl, false);
                            return data;
                        }
                        // A file that exists but does not decode is removed, so the download below
                        // can store a fresh copy.
                        outputFile.delete();
                    }

                    //it does *not* exist locally, so download it
                    try {
                        // The response stream is decoded straight into a BitmapDrawable; nothing
                        // is written to disk on this thread.
                        InputStream is = new URL(loadUrl).openConnection().getInputStream();

                        TaskData data;
                        // Checked again after the connection opens, so a task cancelled during the
                        // request returns null instead of an image.
                        if (!isCancelled()) {
                            BitmapDrawable image = new BitmapDrawable(resources, is);
                            data = new TaskData(imageUrl, image, locationUrl, true);
                        } else {
                            data = null;
                        }
                        is.close();

                        return data;
                    } catch (Exception e) {
                        // Any network or decode exception is only logged, and the method falls
                        // through to return null.
                        Log.e("TdiWeb Image View", "failed to load image at: " + imageUrl + "With error: " + e.toString());
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(TaskData data) {
            // Null arrives after cancellation, after a failed load, or when the task was cancelled
            // before starting.
            if (data == null) {
                Log.e("TdiWeb Image View", "Data returned was null");
            } else {
                BitmapDrawable image = data.image;
                String url = data.url;
                String locationUrl = data.localPath;

                // The result is dropped unless the view is on screen and the task was not
                // cancelled. A dropped download is also not saved.
                if ((image != null) && ImageGalleryImageView.this.isShown() && !isCancelled() && url != null) {
                    // Local copies are already on disk, so they are shown without writing.
                    if (!data.downloaded) {

                        ImageGalleryImageView.this.setImageDrawable(image);

                        //if a progress bar was set, hide it
                        if (progressRef != null) {
                            if (progressRef.get() != null) {
                                progressRef.get().setVisibility(View.GONE);
                            }
                        }
                    } else if (url != null && image != null) {
                        File outputFile = new File(locationUrl);
                        // Only written when nothing exists at the path yet; if a file appeared in
                        // the meantime, the download is neither saved nor shown.
                        if (!outputFile.exists()) {

                            try {
                                //create dirs
                                int ind = locationUrl.lastIndexOf("/");
                                // The parent directory is the text before the last '/'. A path
                                // with no '/' makes substring throw, which the catch below
                                // swallows, so nothing is shown.
                                String dirTo = locationUrl.substring(0, ind);
                                new File(dirTo).mkdirs();

                                //create file
                                outputFile.createNewFile();

                                //write file
                                OutputStream output = new FileOutputStream(outputFile);
                                // Saved as JPEG at quality 90. The image is shown only after the
                                // file is written, so any failure before that leaves the view
                                // unchanged.
                                image.getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, output);
                                output.close();

                                ImageGalleryImageView.this.setImageDrawable(image);

                                //if a progress bar was set, hide it
                                if (progressRef != null && progressRef.get() != null) {
                                    progressRef.get().setVisibility(View.GONE);
                                }


                            } catch (Exception e) {

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Carries the result from the worker thread to onPostExecute; downloaded=true means the image
     * came from the network and still has to be saved to localPath.
     */
    private class TaskData {

        public TaskData(String newUrl, BitmapDrawable newImage, String newLocalPath, boolean wasDownloaded) {
            url = newUrl;
            image = newImage;
            localPath = newLocalPath;
            downloaded = wasDownloaded;
        }

        public BitmapDrawable image;
        public String url;
        public String localPath;
        public boolean downloaded;
    }

    /**
     * True whenever any drawable is shown, the placeholder included.
     */
    public boolean isImageSet() {
        return this.getDrawable() != null;
    }
}
