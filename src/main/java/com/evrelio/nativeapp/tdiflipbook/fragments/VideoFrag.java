/*
 * Shows one flipbook video in a fragment, driven entirely by its arguments bundle: a "relative"
 * video plays in a VideoView, while "youtube" and "vimeo" videos are wrapped in an iframe page
 * loaded into a WebView. A poster image covers the player until it is tapped or the video
 * autostarts; it comes from a local file when that exists, otherwise LazyLoadImage downloads it on
 * a background thread and posts it back to the poster view. For relative videos that are not
 * embedded, a buffering dialog stays up until the player reports it is prepared.
 */
package com.evrelio.nativeapp.tdiflipbook.fragments;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class VideoFrag extends Fragment {
	VideoView videoView;
	WebView webView;
	FrameLayout vidAnchor;
	ImageView poster;
	ImageView playButton;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Background colour written into the body style of both web player pages.
		final String bkCol = "#000000";
		
        // The fragment must be created with an arguments bundle; getBoolean yields false when
        // IsEmbedded or AutoStart is absent, so those default to embedded off and no autostart.
        Bundle bundle = this.getArguments();
        String trg = bundle.getString("Target");

        final String vType = bundle.getString("VideoType");
        final String posterImage = bundle.getString("Poster");
        String localPoster = bundle.getString("LocalPoster");
        final Boolean isEmbedded = bundle.getBoolean("IsEmbedded");
        final Boolean autoStart = bundle.getBoolean("AutoStart");
	     View viewLayout = inflater.inflate(R.layout.interactive_video_panel, container, false);
	     
	     videoView =(VideoView)  viewLayout.findViewById(R.id.videoView);
	     webView = (WebView) viewLayout.findViewById(R.id.video_webView);
	     vidAnchor = (FrameLayout) viewLayout.findViewById(R.id.video_anchor);
	     poster = (ImageView) viewLayout.findViewById(R.id.video_poster);
	     playButton = (ImageView) viewLayout.findViewById(R.id.video_poster_play);
	     // LocalPoster decides whether any poster is shown: with no local path the poster is
	     // hidden at once, and the remote Poster URL is only consulted when the local path is
	     // given but the file is missing.
	     if(localPoster != null){
		     File file = new File(localPoster);
		     if(file.exists()){
		    	 
		    	    Bitmap myBitmap = BitmapFactory.decodeFile(localPoster);
		    	    poster.setImageBitmap(myBitmap);
		    	    poster.setScaleType(ImageView.ScaleType.FIT_XY);
		     }else{
		    	 String url = posterImage;
		    	 // a relative poster path is resolved against the flipbook files url
		    	 if(!posterImage.contains("http")){
		    		 String fbp = BookInfo.getSavedInstance().getFlipbookFilesUrl();
		    		 url = fbp + posterImage;
		    	 }
		    	 // The download finishes asynchronously; onPostExecute fills the poster and
		    	 // reveals the play button, so the button is shown only on this path.
		    	 new LazyLoadImage(url).execute();
		     }
	     }else{
	    	 poster.setVisibility(View.GONE);
	     }
	     // For relative videos a tap starts the VideoView and removes the overlay; for web videos
	     // it only removes the overlay, leaving the user to start the embedded player inside the
	     // page.
	     poster.setOnClickListener(new View.OnClickListener() {
				
	 			public void onClick(View v) {
	 				if(vType.contentEquals("relative")){
	 					videoView.start();
	 					poster.setVisibility(View.GONE);
	 					playButton.setVisibility(View.GONE);
	 				}else{
	 					poster.setVisibility(View.GONE);
	 					playButton.setVisibility(View.GONE);
	 				}
	 				
	 			}
	 		});
	     playButton.setOnClickListener(new View.OnClickListener() {
				
	 			public void onClick(View v) {
	 				if(vType.contentEquals("relative")){
	 					videoView.start();
	 					poster.setVisibility(View.GONE);
	 					playButton.setVisibility(View.GONE);
	 				}else{
	 					poster.setVisibility(View.GONE);
	 					playButton.setVisibility(View.GONE);
	 				}
	 				
	 			}
	 		});
	     // Created for every type but shown only for non-embedded relative videos; the prepared
	     // and completion listeners below are the only places that dismiss it.
	     final ProgressDialog pDialog = new ProgressDialog(getActivity());
	     if(vType.contentEquals("relative")){
	    	webView.setVisibility(View.GONE);
	 		if(!isEmbedded){
				pDialog.setMessage("Buffering...");
			    pDialog.setIndeterminate(false);
			    pDialog.setCancelable(false);
			    pDialog.setProgressStyle(android.R.attr.progressBarStyleSmall);
			    pDialog.show();
			}
	 		
			// A malformed target is caught and logged, leaving the VideoView without a source
			// while the poster and listeners are still set up.
			try {
				MediaController mediacontroller = new MediaController(getActivity());
				mediacontroller.setAnchorView(vidAnchor);

				Uri video = Uri.parse(trg);
				videoView.setMediaController(mediacontroller);
				videoView.setVideoURI(video);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			videoView.requestFocus();
			Boolean isHardwareAccelerated = videoView.isHardwareAccelerated();

			// Preparation means buffering is done, so the dialog closes here; if preparation never
			// happens the non-cancelable dialog stays up.
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mp) {
						pDialog.dismiss();
					}
			});
			// The isShowing check avoids a second dismiss when onPrepared already closed the
			// dialog.
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

				public void onCompletion(MediaPlayer mp) {
					if(pDialog.isShowing()){
						pDialog.dismiss();
					}
					
				}
				
			});
			// Autostart skips the poster entirely and begins playback straight away, relying on
			// the VideoView to start once the URI is prepared.
			if(autoStart){
				videoView.start();
				poster.setVisibility(View.GONE);
				playButton.setVisibility(View.GONE);;
					
				}
	 		
	     }
	     else if(vType.contentEquals("youtube")){
	    	WebSettings webSettings = webView.getSettings();
	    	webSettings.setDefaultTextEncodingName("utf-8");
			 webSettings.setJavaScriptEnabled(true);
	 		
			
					// The autoplay flag is appended to the target before it is embedded, so a
					// target of abc123 yields the src .../embed/abc123?autoplay=1.
					if(autoStart){
						poster.setVisibility(View.GONE);
						playButton.setVisibility(View.GONE);;
						trg+="?autoplay=1";
					}
		 		 
		 		// The target is HTML-escaped before being placed in the src attribute; the iframe
		 		// is declared 1x1 but its inline style stretches it to fill the absolutely
		 		// positioned body.
		 		String playVideo = "<html><body style='background-color:"+ bkCol +";position: absolute;\n" + 
		 		 		"    top: 0;\n" + 
		 		 		"    left: 0;\n" + 
		 		 		"    width: 100%;\n" + 
		 		 		"    height: 100%; ''> <iframe class=\"youtube-player\""
		 				+" type=\"text/html\" width=\"1\" height=\"1\" src=\"http://www.youtube.com/embed/" 
		 				+ TextUtils.htmlEncode(trg) +"\" frameborder=\"0\"" 
		 				+"style=\"float: none; clear: both;width: 100%; height: 100%; position: relative;\"></body></html>";
		 		 webView.loadData(playVideo, "text/html", "utf-8");
	    	
	     }else if(vType.contentEquals("vimeo")){
	    	
	    	 	// it's a vimeo video
	    		 
	    		 if(autoStart){
	    				poster.setVisibility(View.GONE);
	    				playButton.setVisibility(View.GONE);;
	    				// Same autoplay handling as the YouTube branch, applied before the target
	    				// is placed into the Vimeo player URL.
	    				trg+="?autoplay=1";
	    			}
		 		 
		 		 WebSettings webSettings = webView.getSettings();
		 		 webSettings.setDefaultTextEncodingName("utf-8");
		 		 webSettings.setJavaScriptEnabled(true);
		 		 
		 		String playVideo = "<html><body style='background-color:"+ bkCol +";position: absolute;\n" + 
				 		"    top: 0;\n" + 
				 		"    left: 0;\n" + 
				 		"    width: 100%;\n" + 
				 		"    height: 100%; ''><iframe class=\"vimeo-player\""
		 				+" type=\"text/html\""
		 				+"width=\"1\" height=\"1\" " 
		 				+" src=\"http://player.vimeo.com/video/" 
		 				+ TextUtils.htmlEncode(trg) +"?portrait=0&amp;color=333" + "\" frameborder=\"0\""
		 				+"style=\"float: none; clear: both;width: 100%; height: 100%; position: relative;\"></body></html>";
		 		 webView.loadData(playVideo, "text/html", "utf-8");
	     }
	     return viewLayout;
	}
	
/**
 * Non-static inner class, so it writes directly into the fragment's poster and playButton; the URL
 * comes through the constructor rather than execute parameters.
 */
public class LazyLoadImage extends AsyncTask<String, Void, Bitmap>{
		
		
		String imageUrl;
		int intValue;
		public LazyLoadImage(String url){
			this.imageUrl = url;
		}
		@Override
		protected Bitmap doInBackground(String... params) {
			// Runs off the UI thread, so the network fetch does not block the fragment's layout.
			Bitmap bmp = downloadImage(imageUrl);
			return bmp;
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			
						// Runs on the UI thread; a failed download delivers null, which clears the
						// poster image while the play button is still made visible.
						poster.setImageBitmap(result);
						 playButton.setVisibility(View.VISIBLE);
			
		}
		
		/**
		 * inSampleSize 1 decodes at full resolution; an IOException is logged and yields null, and
		 * a null stream from getHttpConnection also decodes to null.
		 */
		private Bitmap downloadImage(String URL)
		{       
			Bitmap bitmap = null;
			InputStream in = null;       
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			bmOptions.inSampleSize = 1;
			

				try 
				{
					in = getHttpConnection(URL);

					bitmap = BitmapFactory.decodeStream(in, null, bmOptions);
					
					if (in != null) {
						in.close();
					}
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			return bitmap;                
		}

		/**
		 * Only an HTTP 200 response yields a stream; any other status, or an exception during
		 * connect, returns null, which downloadImage passes on as a null bitmap.
		 */
		private InputStream getHttpConnection(String urlString) throws IOException
		{
			InputStream stream = null;
			URL url = new URL(urlString);
			URLConnection connection = url.openConnection();

			try 
			{
				// The cast assumes an http or https URL, as with the flipbook files URL prefix
				// applied to relative poster paths.
				HttpURLConnection httpConnection = (HttpURLConnection) connection;
				httpConnection.setRequestMethod("GET");
				httpConnection.connect();

				if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) 
				{
					stream = httpConnection.getInputStream();
				}    
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}

			return stream; 
		}
	}
}
