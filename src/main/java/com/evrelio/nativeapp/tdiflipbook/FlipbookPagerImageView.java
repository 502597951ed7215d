/*
 * Shows one flipbook page as an image that starts as a smaller bitmap and can be swapped for a
 * larger one decoded from a file on a background thread. The isShowingLargeImage flag and the
 * single LargeImageTask are shared by all paths. Every setter and clear cancels the task first, so
 * a late decode cannot overwrite a newer image, and switching back to the small bitmap recycles
 * the large one. Bitmaps are held through weak references, so getBitmap can return null once the
 * small bitmap is collected.
 */
package com.evrelio.nativeapp.tdiflipbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

public class FlipbookPagerImageView extends ImageView{
	private final String TAG = "FlipbookPagerImageView";
	
	private WeakReference<Bitmap> smallImage;
	private WeakReference<Bitmap> largeImage;
	private boolean isShowingLargeImage = false;
	public String imagePath;
	
	public FlipbookPagerImageView(Context context) {
		super(context);
	}

	public FlipbookPagerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSmallImageBitmap(Bitmap image, String path){
		cancelTask();
		
		this.imagePath = path;
		
		
		
		if(isShowingLargeImage){
			isShowingLargeImage = false;
			setImageBitmap(null);
			recycleLargeImage();
		}
		
		if(smallImage != null){
			smallImage.clear();
		}
		smallImage = new WeakReference<Bitmap>(image);
		
		setBackgroundColor(Color.TRANSPARENT);
		setImageBitmap(image);
	}
	
	/**
	 * Ignored while a large image is shown or already loading, because the flag is set before the
	 * task runs; the decode uses the shared thread pool rather than the serial executor.
	 */
	public void setLargeImageAsyncWithPath(String path){
		if(!isShowingLargeImage){
			cancelTask();
			imageTask = new LargeImageTask();
			isShowingLargeImage = true;
			imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
		}
	}
	
	public void clearImage(){
		// A decode still running would otherwise set its result on the cleared view
		cancelTask();
		setImageBitmap(null);
		
		if(smallImage != null){
			smallImage.clear();
			smallImage = null;
		}
		if(isShowingLargeImage){
			isShowingLargeImage = false;
			recycleLargeImage();
		}
	}
	
	/**
	 * Returns only the small bitmap, or null if none was set or it has been collected.
	 */
	public Bitmap getBitmap(){
		return smallImage != null ? smallImage.get() : null;
	}
	
	private LargeImageTask imageTask;
	
	private class LargeImageTask extends AsyncTask<String, Integer, Bitmap>{

		@Override
		protected void onPreExecute() {
			isShowingLargeImage = true;
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap image = null;
			
			String path = params[0];
			File fileIn = new File(path);
		    
		   
		    if(fileIn.exists()){
			    try {
			    	
		    		BitmapFactory.Options options = new BitmapFactory.Options();
		    		
		    		image = BitmapFactory.decodeFile(path, options);
		    		
		    	}catch(Exception e){
		    		Log.e(TAG, "Failed to set large image: \n" + e.getMessage());
		    	}
		    
		    }else{
		    	Log.e(TAG, "File does not exist");
		    }
			
			return image;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			
			if(result != null){
				setLargeBitmap(result);
			}else{
				Log.v(TAG, "Failed to set large image");
			}
			
			
			
		}
	}
		
		
		
	private void cancelTask(){
		if(imageTask != null) {
			switch(imageTask.getStatus()) {	
				case RUNNING:
				case PENDING:
					// Cancels with interruption; AsyncTask then calls onCancelled instead of
					// onPostExecute, so a cancelled decode never reaches setLargeBitmap.
					imageTask.cancel(true);
					break;
			}
			imageTask = null;
		}
	}
	
	/**
	 * Recycles the large bitmap if it is still reachable, freeing its pixel memory at once; both
	 * callers detach it from the view first, since drawing a recycled bitmap fails.
	 */
	private void recycleLargeImage(){
			
		if(largeImage != null && largeImage.get() != null){
			largeImage.get().recycle();
			largeImage.clear();
			System.gc();
		}else if(largeImage != null){
			largeImage.clear();
			System.gc();
		}
		
		
		
	}
	
	private void setLargeBitmap(Bitmap image){
		largeImage = new WeakReference<Bitmap>(image);
		setImageBitmap(image);
		isShowingLargeImage = true;
	}
}
