/*
 * Shows an image fetched from a url in an ImageView, checking shared caches first and downloading
 * on a background task otherwise. setImageUrl looks the image up in the shared memory cache under
 * a scaled-url key. On a miss it cancels any previous DownloadTask and starts a new one. The task
 * snapshots the view's size and flags on the UI thread, tries the memory, disk or background-image
 * caches, then fetches over HTTP. onPostExecute sets the bitmap only if the view is shown and the
 * task was not cancelled, then caches it; when offline, urls are read as local file paths.
 */
package com.evrelio.nswcaravan.hubs.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.evrelio.nswcaravan.content.AppDetails;
import com.evrelio.nswcaravan.content.SimpleDiskCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HubsWebImageView extends ImageView {
	
	/**
	 * Assigned only by the offline branch of DownloadTask.doInBackground, so imageSet and the
	 * placeholder check depend on that path alone.
	 */
	private Bitmap image;
	private Bitmap placeholder;
	/**
	 * Chooses the cache: background images go to AppDetails.hubExtraImages, others to
	 * AppDetails.cache. onPostExecute reads this live field, not the task's snapshot.
	 */
	private Boolean isBackground;
	/**
	 * When non-empty, a downloaded image is also written to this file path.
	 */
	private String localSavePath;
	private String ref;
	private String packageName;
	/**
	 * The most recent download; replaced by each setImageUrl miss and stopped by cancel().
	 */
	private DownloadTask task = null;

	public HubsWebImageView(Context context) {
		super(context);		
		this.packageName = context.getPackageName();
	}


    public HubsWebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.packageName = context.getPackageName();
    }
    
    public HubsWebImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.packageName = context.getPackageName();
    }
    
    /**
     * The placeholder is shown right away only while no image has been set, so a later placeholder
     * never hides a loaded image.
     */
    public void setPlaceholderImage(Bitmap placeholderBitmap) {
    	this.placeholder = placeholderBitmap;
		if(image == null) {
          setImageBitmap(placeholder);
		}
    }

    /**
     * Decodes the file at full size on the calling thread; a missing file leaves the view
     * unchanged, and the image field is not updated.
     */
    public void setCachedImage(String localSavePath) {
    	File image = new File(localSavePath);
    	if(image.exists()) {
    		Bitmap bitmap;
    		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
    		bitmap = BitmapFactory.decodeFile(image.getAbsolutePath(), bmOptions);
    		setImageBitmap(bitmap);
    	}
    }
    
    public Boolean imageSet() {
    	if (image != null)
    		return true;
    	else
    		return false;
    }
    
    /**
     * Cancelling means AsyncTask skips onPostExecute, so the cancelled download never sets the
     * bitmap.
     */
    public void cancel() {
    	if(task != null) {
          task.cancel(true);
    	}
    }
    
	@SuppressLint("NewApi")
	public void setImageUrl(String imageUrl, Boolean isBackground, String ref) {
		this.localSavePath = null;
		this.isBackground = isBackground;
		this.ref = ref;
		Bitmap image = null;
		// Background images skip the memory cache. The key is the scaled url for the view's
		// current size, matching what DownloadTask stores when the size has not changed since.
		if(AppDetails.cache != null && !isBackground) {
		   image = AppDetails.cache.get(genScaledImageUrl(imageUrl, packageName, isBackground, this.getWidth(), this.getHeight()));
		} 
		
		if(image != null) {
			setImageBitmap(image);
			// On a cache hit an unfinished download is cancelled so its later result cannot
			// replace the image just shown.
			if(task != null) {
				if(task.getStatus() != AsyncTask.Status.FINISHED) {
					task.cancel(true);
				}
			}
		} else {
			// A running task is cancelled before it is replaced, so it can't show its image over
			// the new one.
			if(task == null) {
				task = new DownloadTask();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl); 
			} else if(task.getStatus() == AsyncTask.Status.FINISHED || task.getStatus() == AsyncTask.Status.PENDING) {
				task.cancel(true);
		    	task = new DownloadTask();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl); 
			} else if(task.getStatus() == AsyncTask.Status.RUNNING) {
				task.cancel(true);
				task = new DownloadTask();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);
			}
		}
	}
	
	/**
	 * Same as the three-argument form, but the path is handed to the task so a download is saved
	 * there. It also works offline by reading a local copy.
	 */
	public void setImageUrl(String imageUrl, Boolean isBackground, String ref, String localSavePath) {
		this.localSavePath = localSavePath;
		this.isBackground = isBackground;
		this.ref = ref;
		Bitmap image = null;
		
		// Offline with loadOfflineApp false, or with a null, empty or non-background path, nothing
		// is shown and no task starts.
		if(!AppDetails.isNetworkAvailable(AppDetails.appContext)) {
			// Offline: only background images are loaded from the local copy
			if(AppDetails.loadOfflineApp) {
				if(localSavePath != null) {
					if(!localSavePath.contentEquals("") && isBackground) {
			    	  File f = new File(localSavePath);
			    	  if(f.exists()) {
			    		  Bitmap bitmap;
			    		  BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			    		  bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), bmOptions);
			    		  setImageBitmap(bitmap);
			    	  }
					} 
				} 
			} 
		} else {

			if(AppDetails.cache != null && !isBackground) {
			   image = AppDetails.cache.get(genScaledImageUrl(imageUrl, packageName, isBackground, this.getWidth(), this.getHeight()));
			} 
			
			if(image != null) {
				Log.d("SET IMAGE URL","IMAGE WAS NULL");
				setImageBitmap(image);
				if(task != null) {
					if(task.getStatus() != AsyncTask.Status.FINISHED) {
						task.cancel(true);
					}
				}
			} else {
				if(task == null) {
					task = new DownloadTask();
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl); 
				} else if(task.getStatus() == AsyncTask.Status.FINISHED || task.getStatus() == AsyncTask.Status.PENDING ) {
					task.cancel(true);
			    	task = new DownloadTask();
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl); 
				} else if (task.getStatus() == AsyncTask.Status.RUNNING ){
					task.cancel(true);
					task = new DownloadTask();
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);
				}
			}
		}
	}
	
	public void setBackgroundColorAsync(String bkColor) {
		new ColorTask().execute(bkColor);
	}
	
	 /**
	  * Decodes at full resolution (sample size 1); returns null if the stream holds no decodable
	  * image.
	  */
	 public static Bitmap decodeSampledBitmapFromStream(InputStream is) {
	      
		 	Bitmap b = null;
	        final BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inSampleSize = 1;
	        options.inJustDecodeBounds = false;
			b = BitmapFactory.decodeStream(is, null, options);
	        return b;
	    }
	 
	/**
	 * Runs one load: onPreExecute snapshots view state on the UI thread, doInBackground resolves
	 * the bitmap, and onPostExecute applies and caches it.
	 */
	private class DownloadTask extends AsyncTask<String, Void, TaskData> {

		private boolean isImageBackground;
		private int width;
		private int height;
		private String appPackageName;
		private String savePath;
		String imageUrl;
		HttpURLConnection connection = null;
		
		@Override
		protected void onPreExecute() {
			// LruCache's default size counts entries, so this cache keeps at most 10 background
			// bitmaps.
			if(AppDetails.hubExtraImages == null && isBackground) {
			   AppDetails.hubExtraImages = new LruCache<String, Bitmap>(10);
			}
			
			// Size and flags are copied here, on the UI thread, so the background thread works
			// from fixed values even if the view changes meanwhile.
			this.width  = HubsWebImageView.this.getWidth();
			this.height = HubsWebImageView.this.getHeight();
			this.appPackageName = packageName;
			this.isImageBackground = HubsWebImageView.this.isBackground;
			this.savePath = localSavePath;
 		}

		@Override
		protected TaskData doInBackground(String... params) {	
			TaskData data = null;
			
	    		  Bitmap image = null;
	    		  
	    		  if(!isCancelled()) {
	    			  
	    			  String url = params[0];
	    			  // With loadOfflineApp set, the url is treated as a file path even when the
	    			  // network is up.
	    			  if(AppDetails.loadOfflineApp || !AppDetails.isNetworkAvailable(AppDetails.appContext)) {
	    			    // Offline: the url is a local file path
	    			    imageUrl = url;	    				  
	    				Bitmap bitmap;
		    		    bitmap = BitmapFactory.decodeFile(imageUrl);
		    		    HubsWebImageView.this.image = bitmap;
						data = new TaskData(imageUrl, HubsWebImageView.this.image);
	    			  } else {

	    				  // A url already containing the scaler host is used as is, so it is not
	    				  // wrapped a second time.
	    				  if(url.contains("image-scaler.hubvendor")) {
	    					  imageUrl = url;
	    				  } else {
	    					  imageUrl = HubsWebImageView.genScaledImageUrl(url, appPackageName, isImageBackground, width, height);
	    				  }
	    				  
					      // Lookup order: the memory cache if it exists, else the disk cache, both
					      // only for non-background images; background images use hubExtraImages.
					      // The disk cache is not consulted when the memory cache exists.
					      if(AppDetails.cache != null && !isImageBackground) {
					    	image = AppDetails.cache.get(imageUrl);
					      } else if (AppDetails.diskCache != null && !isImageBackground) {
					    	  try {
					              SimpleDiskCache.BitmapEntry b = AppDetails.diskCache.getBitmap(imageUrl);
					              if(b != null) {
								    image = b.getBitmap();
					              }
					    	  } catch (IOException e) {

					    	  }
					      } else if (AppDetails.hubExtraImages != null && isImageBackground) {
					    	  image = AppDetails.hubExtraImages.get(imageUrl);
					      }
					      
						  if(image!=null) {
							  Log.d("Cache check", "Loaded image from cache");
							  data = new TaskData(imageUrl, image);
						  } else {
							  try {
								  
								  if(!isCancelled()) {
									  if( imageUrl.length()>0 ) {
										  if(imageUrl.charAt(0)=='/' ) {
											  imageUrl="http:"+ imageUrl;
										  }		    
										  URL completeURL = null;
										  try {
											  completeURL = new URL(imageUrl);
										  } catch (MalformedURLException e) {
											  e.printStackTrace();
										  }
										  connection = (HttpURLConnection) completeURL.openConnection();
										  connection.setRequestProperty("User-Agent", "hubvendor-hubs-app");
										  connection.setRequestProperty("Accept-Encoding", "");
										  
										  connection.setRequestMethod("GET");
										  connection.setDoInput(true);
										  connection.connect();
										  
										  Log.v("Loading image: ", url);
										  int statusCode = connection.getResponseCode();
										  // Only a 301 is followed, and only once. Any final
										  // status other than 200 leaves data null, so
										  // onPostExecute changes nothing.
										  if(statusCode == 301) { // redirect
											  String newUrl = "";
											  String location = connection.getHeaderField("Location");
											  if(location != null && !location.contentEquals("") ) {
												  newUrl = location;
											  }
											  Log.d("Downloader", "New URL: " + newUrl);
											  try {
												  connection.disconnect();
												  completeURL = new URL(newUrl);
											  } catch (MalformedURLException e) {
												  e.printStackTrace();
											  }
											  connection = (HttpURLConnection) completeURL.openConnection();
											  connection.setRequestProperty("User-Agent", "hubvendor-hubs-app");
											  connection.setRequestMethod("GET");
											  connection.setDoInput(true);
											  connection.connect();
											  statusCode = connection.getResponseCode();
										  }

										  if(statusCode==200)
										  {
											  InputStream is = connection.getInputStream();
											  if(is != null) {	
												  try {
													  
													  // The decoded bitmap is re-encoded as JPEG and
													  // stored in the disk cache under imageUrl. Any
													  // exception here is logged and the save and result
													  // still proceed.
													  image = decodeSampledBitmapFromStream(is);
													  if(image != null) {
														  ByteArrayOutputStream bos = new ByteArrayOutputStream();
														  image.compress(Bitmap.CompressFormat.JPEG, 1, bos);
														  byte[] bitmapdata = bos.toByteArray();
														  ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);
														  if(bs != null && imageUrl != null)
														    AppDetails.diskCache.put(imageUrl, bs);
														  else
															Log.e("HubsWebImageView", "Did not cache image as somthing was null");
													  }
												  } catch(Exception e) {
													  Log.e("Failedcache", e.toString());
												  }
							    	     	}
											  connection.disconnect();
											  // Save a local copy of the image when a save path is set
										        if (savePath==null || savePath.equalsIgnoreCase("")) {
										        } else {
											        FileOutputStream out = null;
											        try {
											            out = new FileOutputStream(savePath);
											            // A path containing ".png" is saved losslessly as
											            // PNG; anything else as JPEG at quality 90. The
											            // stream is closed in finally even if compress
											            // fails.
											            if(savePath.contains(".png"))
											               image.compress(Bitmap.CompressFormat.PNG, 100, out); 
											            else {
											               image.compress(Bitmap.CompressFormat.JPEG, 90, out);
											            }
											        } catch (Exception e) {
											            e.printStackTrace();
											        } finally {
											            try {
											            	if(out != null) {
											            		out.close();
											            	}
											            } catch (IOException e) {
											                e.printStackTrace();
											            }
											        }					        	
										        }
										        
									      		data = new TaskData(imageUrl, image);
										  } else {
											  connection.disconnect();
										  } 
									  }
								  }  
							  } catch (Exception e) {
								  Log.d("Hubs Web image view", "An exception occurred");
								  e.printStackTrace();
							  }
							  
						  }   
	    			  }
				  
				  } else {
					  Log.d("Hubs Web image view", "might be cancelled");
				  }
	        	return data;
		}	
		
		@Override
		protected void onPostExecute(TaskData data) {
			// Results are dropped when the view is not shown, which also keeps them out of the
			// caches.
			if(data != null && data.image != null) {
			    Bitmap image = data.image;
			    String url = data.url;
				if (image != null && HubsWebImageView.this.isShown() && !isCancelled() && url != null)
				{						
					HubsWebImageView.this.setImageBitmap(image);
					  if(AppDetails.cache != null && url!=null && image != null && !HubsWebImageView.this.isBackground) {
						 AppDetails.cache.put(url, image);		
					  }
					  if (url != null && image != null && HubsWebImageView.this.isBackground)
						  AppDetails.hubExtraImages.put(url, image);
				}
			}
		}
	}
	
	/**
	 * Builds the scaler url used both to download and as the cache key. For width 300 and height
	 * 200 the suffix is "&w=300". For width 100 and height 400 it is "&h=400". When both are zero
	 * or less, it falls back to the fixed width 400.
	 */
	private static String genScaledImageUrl(String url, String packageName, Boolean isBackground, int width, int height) {
		
		if(!url.contentEquals("")) {
            String firstChar = url.substring(0, 1);
            
			// A leading "/" gains "http:" unless the url contains the package name, which marks it
			// as a local path.
			if (firstChar.equalsIgnoreCase("/") && !url.contains(packageName)) {
				url = "http:" + url;
			}
			
			// Scale along the larger dimension
			String dimen = "";
			
			if (height > width) {
				dimen = "&h=" + height;
			} else {
				dimen = "&w=" + width;
			}

			if (width <= 0 && height <= 0) {
				dimen = "&w=400  ";
			}
                
			// Images from these sources and https links are not scaled
	    	if (!isBackground && !url.contains("img.newswhip.com") && !url.contains("twimg.com") && !url.contains("https://"))
	    	{ 
                url = "http://img-scaler.hubvendor.example/imagescaler.php?src="+url + dimen;
			}
		}
		return url;
    }
	
	/**
	 * Pairs a bitmap with the url it is cached under, so onPostExecute stores it under the same
	 * key that lookups use.
	 */
	private class TaskData {
		  public String url;
		  public Bitmap image;
		 
		  public TaskData(String url, Bitmap image) {
		    this.url = url;
		    this.image = image;
		  }
	}
	
	/**
	 * Parses a color string such as "#FF0000" off the UI thread and applies it as the background.
	 * A null string leaves the background unchanged.
	 */
	private class ColorTask extends AsyncTask<String, Void, Integer> {
		
		@Override
		protected Integer doInBackground(String... params) {
			if(params[0] == null)
				return null;
			else 
				return Color.parseColor(params[0]);
		}
		
		@Override
		protected void onPostExecute(Integer color) {
			if(color != null) {
				HubsWebImageView.this.setBackgroundColor(color);
			}
		}
	}
}
