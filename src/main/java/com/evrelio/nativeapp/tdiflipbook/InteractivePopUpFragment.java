/*
 * Builds the pop-up panel that shows one interactive feature over the flipbook, themed dark or
 * light from the saved book info. Its arguments bundle carries a title that selects the feature, a
 * target, and kind-specific data under the IntentConstants keys. Info and animation features
 * become child fragments placed in the inner container under the tag interactive_child, while
 * video and gallery features are views added straight to that container. The close button removes
 * that tagged fragment and asks the hosting FullScreenViewActivity to close the panel, so the
 * fragment must be hosted by that activity.
 */
package com.evrelio.nativeapp.tdiflipbook;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrelio.nativeapp.FullScreenViewActivity;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.fragments.AniFrag;
import com.evrelio.nativeapp.tdiflipbook.fragments.ImageGalleryView;
import com.evrelio.nativeapp.tdiflipbook.fragments.InfoFrag;
import com.evrelio.nativeapp.tdiflipbook.fragments.VideoPlayerView;

public class InteractivePopUpFragment extends Fragment {

    public ImageView closeWindow;
    public FrameLayout popupHeader;
    
    public FrameLayout innerContainer;

    public FrameLayout outerContainer;

    public TextView featureTitle;
    String title;

    public InteractivePopUpFragment() {

    }

    @Override
    public void onCreate(Bundle bundleIn) {
        super.onCreate(bundleIn);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup layContainer, Bundle bundleIn) {
    	View view = null;
    	
    	// The superclass view is only tried when state was restored; when it returns none, the
    	// panel layout is inflated and wired below.
    	if(bundleIn != null) {
    		view = super.onCreateView(inflater, layContainer, bundleIn);
    	}
    	
    	if(view == null) {
    		view = inflater.inflate(R.layout.interactive_popup_panel, layContainer, false);
    		closeWindow = (ImageView) view.findViewById(R.id.exit_interactive_popup);
    		innerContainer = (FrameLayout) view.findViewById(R.id.inner_popup_container);
    		popupHeader = (FrameLayout) view.findViewById(R.id.popup_header);
    		outerContainer = (FrameLayout) view.findViewById(R.id.outer_container);
    		featureTitle = (TextView) view.findViewById(R.id.popup_title);
                        
            // For Dark and Light theme 
            if(BookInfo.getSavedInstance().getSkinTheme().equals(BookInfo.SkinTheme.DARK_THEME)) {
    			innerContainer.setBackgroundColor(Color.parseColor("#000000"));
    			popupHeader.setBackgroundColor(Color.parseColor("#000000"));
    			outerContainer.setBackgroundColor(Color.parseColor("#000000"));
    			featureTitle.setBackgroundColor(Color.parseColor("#000000"));
    			featureTitle.setTextColor(Color.parseColor("#FFFFFF"));
    			closeWindow.setBackground(getResources().getDrawable(R.drawable.ic_close));
    		}else {
    			innerContainer.setBackgroundColor(Color.parseColor("#FFFFFF"));
    			popupHeader.setBackgroundColor(Color.parseColor("#FFFFFF"));
    			outerContainer.setBackgroundColor(Color.parseColor("#FFFFFF"));
    			featureTitle.setBackgroundColor(Color.parseColor("#FFFFFF"));
    			featureTitle.setTextColor(Color.parseColor("#000000"));
    			closeWindow.setBackground(getResources().getDrawable(R.drawable.close_icon));
    		}
            String ttl="";
            String tg="";
            
    		Bundle bundle = this.getArguments();
    		Log.e("bob", "5");
    		if(bundle != null) {
    			ttl = bundle.getString("Title");
    			tg = bundle.getString(IntentConstants.KEY_TARGET);
    			featureTitle.setText(ttl);
    			// The title is matched against localized button strings, so it must equal one of
    			// those resources exactly; any other title leaves the container empty.
    			if(ttl.contentEquals(getResources().getString(R.string.INFO_BUTTON))) {
                    InfoFrag fragment = new InfoFrag();
                    // For info panels the header shows the target rather than the title.
                    featureTitle.setText(tg);
                
                    String textContent=bundle.getString(IntentConstants.KEY_TEXT_CONTENT); 
                    bundle.putString(IntentConstants.KEY_TEXT_CONTENT, textContent);
                                
                    getSupportingFragment(fragment,bundle);
                            
    			}else if(ttl.contentEquals(getResources().getString(R.string.VIDEO_BUTTON))) {

    				if(innerContainer!= null){
    					// The cast assumes the context is FullScreenViewActivity, which supplies
    					// the book info used to localize paths.
    					FullScreenViewActivity fva = (FullScreenViewActivity)this.getContext();
    					VideoPlayerView videoPlayer = new VideoPlayerView(this.getContext());
    					BookInfo info = fva.getBookInfo();
    					VideoPlayerView.VideoType videoType = VideoPlayerView.VideoType.FILE;
                        // The video kind travels under the text-content key; relative, youtube and
                        // vimeo are compared ignoring case, and any other value keeps the FILE
                        // type with no local path.
                        String vidType = bundle.getString(IntentConstants.KEY_TEXT_CONTENT);
                        String localTarget = null;
                        if(vidType.equalsIgnoreCase("relative")){
                        	videoType = VideoPlayerView.VideoType.FILE;
							//here we have a local target so we need to localize it:
							String remoteTarget = bundle.getString(IntentConstants.KEY_TARGET);
								// Swaps the remote files URL prefix for the local directory plus
								// files/, so a target of filesUrl + videos/a.mp4 becomes localDir
								// + files/videos/a.mp4.
								localTarget = remoteTarget.replace(info.getFlipbookFilesUrl(), 
								info.getLocalFilesDirectory() + "files/");
						Log.d("", "");
                        }else if(vidType.equalsIgnoreCase("youtube")){
                            videoType = VideoPlayerView.VideoType.YOUTUBE;
                        }else if(vidType.equalsIgnoreCase("vimeo")){
                            videoType = VideoPlayerView.VideoType.VIMEO;
                        }
    					videoPlayer.configure(bundle.getString(IntentConstants.KEY_TARGET), localTarget, videoType);
    					videoPlayer.configurePosterImage(null, null);
    					innerContainer.addView(videoPlayer);
    		    		// addView has given the player layout params, so they exist here and are
    		    		// widened to fill the container before playback starts.
    		    		ViewGroup.LayoutParams layParams = videoPlayer.getLayoutParams();
    		    		layParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
    		    		layParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
    		    		videoPlayer.play();

    				}

    			}else if(ttl.contentEquals(getResources().getString(R.string.GALLERY_BUTTON))) {

                    ImageGalleryView imgV = new ImageGalleryView(this.getContext()); 

                    if(innerContainer!= null){
                        FullScreenViewActivity fva = (FullScreenViewActivity)this.getContext();
                        
                        // Shown full size in the panel rather than embedded in a page, with the
                        // theme read again from the activity's book info.
                        imgV.setEmbedded(false);
                        imgV.setDarkTheme(fva.getBookInfo().getSkinTheme() == BookInfo.SkinTheme.DARK_THEME);
                        innerContainer.addView(imgV);
                        // As with the video player, the params created by addView are set to fill
                        // the container; setUp then gets the files URL and parallel lists read
                        // from the bundle, each null if its key is absent.
                        ViewGroup.LayoutParams layParams = imgV.getLayoutParams();
                        layParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        layParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        // Passing thumbnails, image paths, titles, descriptions and links.
                        imgV.setUp(fva.getBookInfo().getFlipbookFilesUrl(), bundle.getStringArrayList(IntentConstants.KEY_IMAGE_THUMBS), 
                              bundle.getStringArrayList(IntentConstants.KEY_LOCAL_THUMBS),
                              bundle.getStringArrayList(IntentConstants.KEY_IMAGE_PATHS),
                              bundle.getStringArrayList(IntentConstants.KEY_LOCAL_PATHS),
                              bundle.getStringArrayList(IntentConstants.KEY_IMAGE_TITLES),
                              bundle.getStringArrayList(IntentConstants.KEY_IMAGE_DESCRIPTIONS),
                              bundle.getStringArrayList(IntentConstants.KEY_IMAGE_LINKS));
                      
                        
                    }

    			}else if(ttl.contentEquals(getResources().getString(R.string.ANIMATION_BUTTON))) {

    				// The animation frames path arrives as the target and is copied under the
    				// image-paths key before the fragment is attached.
    				AniFrag fragment = new AniFrag();
                    // Store images frames src path in a bundle.
                    bundle.putString(IntentConstants.KEY_IMAGE_PATHS, tg);
                    getSupportingFragment(fragment, bundle);

    			}
    			
    		}
    	}
    	
    	// On click of exit/close button
		closeWindow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FullScreenViewActivity fva = (FullScreenViewActivity)getContext();
				// Uses the activity's fragment manager, the same one getSupportingFragment adds
				// to, so the tag lookup finds the child it placed.
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				// finding the fragment using its tag and remove if it exists
        		if(fragmentManager.findFragmentByTag("interactive_child")!=null) {
        			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        			fragmentTransaction.remove(fragmentManager.findFragmentByTag("interactive_child"));
        			fragmentTransaction.commit();
                }
				// Called whether or not a child fragment existed, since video and gallery panels
				// have none.
				fva.closePopUpPanel();
			}
		});
    	
    	return view;
    }
    
    /**
     * Attaches the bundle as the fragment's arguments and replaces whatever fragment sits in the
     * inner container; commit runs asynchronously, so the child appears only once the fragment
     * manager executes pending transactions.
     */
    public void getSupportingFragment(Fragment fragmentIn, Bundle bundle) {

        Fragment fragment = fragmentIn;
        fragment.setArguments(bundle);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.inner_popup_container, fragment, "interactive_child");
        fragmentTransaction.commit();
    }
     /**
      * Bundle keys for the panel's arguments and for the data handed on to child features.
      */
     public interface IntentConstants {
        String KEY_TARGET = "Target";
        String KEY_IMAGE_PATHS = "ImagePaths";
        String KEY_LOCAL_PATHS = "LocalPaths";
        String KEY_IMAGE_TITLES = "ImageTitles";
        String KEY_IMAGE_DESCRIPTIONS = "ImageDescriptions";
        String KEY_IMAGE_THUMBS = "ImageThumbs";
        String KEY_LOCAL_THUMBS = "LocalThumbs";
        String KEY_IMAGE_LINKS = "ImageLinks";
        String KEY_TEXT_CONTENT = "TextContent";
        String KEY_VIDEO_TYPE = "VideoType";
        String KEY_IS_EMBEDDED = "IsEmbedded";
        String KEY_AUTO_START = "AutoStart";
    }
}
