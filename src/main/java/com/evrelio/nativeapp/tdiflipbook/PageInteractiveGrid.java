/*
 * Lays out a flipbook page's interactive items (icon buttons, coloured hotspots, and embedded
 * galleries, videos and animations) as child views. Each item is positioned by scaling its
 * original page coordinates to this view's width, and its actions are sent to the hosting
 * full-screen activity. layoutInteractiveItems builds the views, applies the book's login lock and
 * may start page-zero background audio; onSizeChanged reruns it with the stored page size and
 * index. Auto-start items and embedded players that need auto play are recorded during layout, and
 * runAutoRuns acts on them afterwards. Embedded players also go into one static list shared by
 * every grid, which stopPlayingVids stops and each layout prunes.
 */
package com.evrelio.nativeapp.tdiflipbook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.evrelio.nativeapp.FullScreenViewActivity;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.fragments.AniFrag;
import com.evrelio.nativeapp.tdiflipbook.fragments.ImageGalleryView;
import com.evrelio.nativeapp.tdiflipbook.fragments.VideoPlayerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

public class PageInteractiveGrid extends RelativeLayout {

	private final String TAG = "PageInteractiveGrid";
	/**
	 * Key names for passing item content between components; the aem branch of setEmbeddedFeature
	 * writes its bundle with the same literal strings as KEY_TARGET, KEY_POSTER and
	 * KEY_LOCAL_POSTER.
	 */
	public interface IntentConstants {
		public static final String KEY_TARGET = "Target";
		public static final String KEY_IMAGE_PATHS = "ImagePaths";
		public static final String KEY_LOCAL_PATHS = "LocalPaths";
		public static final String KEY_IMAGE_TITLES = "ImageTitles";
		public static final String KEY_IMAGE_DESCRIPTIONS = "ImageDescriptions";
		public static final String KEY_IMAGE_THUMBS = "ImageThumbs";
		public static final String KEY_LOCAL_THUMBS = "LocalThumbs";
		public static final String KEY_IMAGE_LINKS = "ImageLinks";
		public static final String KEY_TEXT_CONTENT = "TextContent";
		public static final String KEY_VIDEO_TYPE = "VideoType";
		public static final String KEY_IS_EMBEDDED = "IsEmbedded";
		public static final String KEY_POSTER = "Poster";
		public static final String KEY_LOCAL_POSTER = "LocalPoster";
		public static final String KEY_AUTO_START = "AutoStart";
	}

	/**
	 * Set by setActivity; most methods cast getContext() instead, but the iem branch of
	 * setEmbeddedFeature dereferences this reference, so setActivity must run before a page with
	 * an iem item is laid out.
	 */
	private WeakReference<FullScreenViewActivity> activity;

	/**
	 * Items of the most recent layout, kept so onSizeChanged can lay them out again at the new
	 * width.
	 */
	public ArrayList<InteractiveItem> interactiveItems;
	/**
	 * Static, so shared by every grid instance: setEmbeddedFeature adds each vemp or vema player,
	 * layoutInteractiveItems drops players no longer attached to a window, and stopPlayingVids
	 * stops them all.
	 */
	static public ArrayList<VideoPlayerView> playingVideos = new ArrayList<VideoPlayerView>();
	/**
	 * Button built for an auto-start item that is never added as a view; runAutoRuns launches it.
	 * If several items on a page auto-start, the last one in list order is kept.
	 */
	private IGButton autoButtonForPage;
	/**
	 * Tags given to embedded players for auto play, numbered from the list size when tagged, so
	 * they run auto0, auto1 and so on within one layout.
	 */
	private ArrayList<String> autoRunTags = new ArrayList<String>();
	/**
	 * Original page size in book coordinates; only the width enters the scale factor.
	 */
	private float orgPageHeight, orgPageWidth;
	/**
	 * Pixel size from onSizeChanged; until the first size change viewWidth is 0, and onSizeChanged
	 * then lays the items out again with the real width.
	 */
	private int viewHeight, viewWidth;
	private int pageIndex;

	public PageInteractiveGrid(Context context) {
		super(context);
	}

	public PageInteractiveGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The saved arguments are reused so item positions follow the new width; nothing is
		// rebuilt when there are no items.
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		if (interactiveItems != null && interactiveItems.size() > 0)
			layoutInteractiveItems(interactiveItems, orgPageWidth, orgPageHeight, pageIndex);
	}

	/**
	 * Holds the activity only weakly, so this view does not keep it alive.
	 */
	public void setActivity(FullScreenViewActivity activity) {
		this.activity = new WeakReference<FullScreenViewActivity>(activity);
	}

	/**
	 * Acts only on what the last layout recorded. findViewWithTag searches this grid's subtree,
	 * and the exact class comparison plays only plain VideoPlayerView instances. The auto button
	 * was never added as a view, but launchButtonAction reads only its fields.
	 */
	public void runAutoRuns() {
		for (String tag : autoRunTags) {
			View v = this.findViewWithTag(tag);
			if (v.getClass() == VideoPlayerView.class) {
				VideoPlayerView video = (VideoPlayerView)v;
				video.play();
			}
		}

		if (autoButtonForPage != null) {
			launchButtonAction(autoButtonForPage);
		}
	}

	/**
	 * Stores the arguments, applies login locking and page-zero audio, and then, for each item,
	 * builds an IGButton carrying all its data. It scales the button's position and size, and
	 * either adds the button, adds an embedded holder filled by setEmbeddedFeature, keeps it as
	 * the auto-start button, or skips it for an unsupported type.
	 */
	public void layoutInteractiveItems(ArrayList<InteractiveItem> items, float orgPageWidthIn, float orgPageHeightIn, int pageNumber) {
		// Views, auto-run tags and the kept auto-start button are cleared first so repeated
		// layouts, e.g. from onSizeChanged, do not stack duplicate items or tags.
		this.removeAllViews();
		autoRunTags.removeAll(autoRunTags);
		autoButtonForPage = null;
		// The players those views held, and any of a page or screen since closed, have left
		// their window: they leave the shared list too
		for (int i = playingVideos.size() - 1; i >= 0; i--) {
			// Walking from the end lets remove(i) drop an entry without skipping the one that
			// would slide into index i.
			if (playingVideos.get(i).getWindowToken() == null) {
				playingVideos.remove(i);
			}
		}
		interactiveItems = items;
		this.orgPageHeight = orgPageHeightIn;
		this.orgPageWidth = orgPageWidthIn;
		this.pageIndex = pageNumber;
		
		//check if the book requires login !
		FullScreenViewActivity fva = (FullScreenViewActivity)this.getContext();
		
		// The context must be a FullScreenViewActivity or the cast throws; the playing flag is
		// read first so audio already started by an earlier layout is not opened again.
		Boolean bka = fva.getBookInfo().isBackgroundAudioPlaying();
		
		// The lock checks use the activity's current page, not the pageNumber passed in.
		int actualPage = fva.getCurrentPage();
		// Locking applies only when login is enabled and the user is not yet authenticated.
		if (!fva.getBookInfo().isUserAuthenticated() && fva.getBookInfo().isUserLoginEnabled()){
			
			// LOGIN_START locks on the layout of any page.
			if (fva.getBookInfo().getUserLoginType() == BookInfo.UserLoginType.LOGIN_START){
				fva.lockForLogin();
			}else if (fva.getBookInfo().getUserLoginType() == BookInfo.UserLoginType.LOGIN_PAGE){
				int lockPage = fva.getBookInfo().getUserLoginPageNumber();
				
				// In portrait the lock happens only on page lockPage + 1; in landscape it also
				// happens on page lockPage, except when that is page 1.
				if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
					if (actualPage == (lockPage + 1)){
						fva.lockForLogin();
					}
				}else{
					// && binds tighter than ||. With lockPage 4 in landscape, pages 4 and 5 lock;
					// with lockPage 1, page 1 is excluded and only page 2 locks.
					if ((actualPage == (lockPage + 1)) || (actualPage != 1) && (actualPage == (lockPage))){
						fva.lockForLogin();
					}				
				}
				
			}
		}
		
		// Background audio starts only when page index 0 is laid out, audio is not already
		// playing, it is turned on and the publication is not locked. Setting the flag keeps
		// resizes and later layouts from reopening the panel.
		if (pageIndex == 0 && !bka && fva.getBookInfo().getBackgroundAudioOn() && !fva.getBookInfo().publicationLocked()){
			String bkaTarget	=	fva.getBookInfo().getBackgroundAudioTarget();
			String bkaLocalTarget	=	fva.getBookInfo().getBackgroundAudioLocal();
			fva.openAudioPanel(bkaTarget, bkaLocalTarget, true);	
			fva.getBookInfo().setBackgroundAudioPlaying(true);		
		}
		
		// With null or empty items the grid stays empty, since its views were already removed
		// above.
		if (items != null && items.size() > 0) {

			for (int i = 0; i < interactiveItems.size(); i++) {
				String type = interactiveItems.get(i).getType();
				String hsType = interactiveItems.get(i).getHotspotType();
				String target = interactiveItems.get(i).getTarget();
				String localTarget = interactiveItems.get(i).getLocalTarget();
				String adLink = interactiveItems.get(i).getAdLink();
				String txtContent = interactiveItems.get(i).getTextContent();
				String videoType = interactiveItems.get(i).getVideoType();
				String posterImage = interactiveItems.get(i).getPoster();
				String localPoster = interactiveItems.get(i).getLocalPoster();
				String hotSpotColor = interactiveItems.get(i).getHotspotColor();
				// A missing alpha stays 0, which setAlpha later applies to hotspots; a missing
				// rotation stays 0, so no rotation is set.
				float hotSpotAlpha = 0;
				
				if (interactiveItems.get(i).getHotspotAlpha() != null){
					hotSpotAlpha =interactiveItems.get(i).getHotspotAlpha();
				}
				
				float rotation = 0;
				if (interactiveItems.get(i).getRotation() != null){
					rotation = interactiveItems.get(i).getRotation();
				}
				
				int page = interactiveItems.get(i).getPageNo();
				int uniqueId = interactiveItems.get(i).getInterItemId();
				Boolean isButton = false;
				Boolean isEmbedded = false;
				Boolean autoStart = interactiveItems.get(i).getAutoStart();

				// Every type except hot starts as an icon button; the embedded types switch this
				// off below.
				if (!type.contentEquals("hot")) {
					isButton = true;
				}

				ArrayList<String> imgPaths = new ArrayList<String>();
				ArrayList<String> localPaths = new ArrayList<String>();
				ArrayList<String> imgDescs = new ArrayList<String>();
				ArrayList<String> imgThumbs = new ArrayList<String>();
				ArrayList<String> localThumbs = new ArrayList<String>();
				ArrayList<String> imgTitles = new ArrayList<String>();
				ArrayList<String> imgLinks = new ArrayList<String>();

				// Gallery data is copied only for img or iem items, or hotspots of those kinds,
				// into seven parallel lists whose index j refers to the same gallery entry; for
				// other items the lists stay empty.
				if (type.contentEquals("img") || type.contentEquals("iem") || (hsType != null && hsType.contentEquals("img")) || (hsType != null && hsType.contentEquals("iem"))) {
					for (int j = 0; j < interactiveItems.get(i).galleryItems.size(); j++) {

						String imp = interactiveItems.get(i).getGalleryItem(j).imgPath;
						imgPaths.add(imp);

						String lp = interactiveItems.get(i).getGalleryItem(j).localPath;
						localPaths.add(lp);

						String desc = interactiveItems.get(i).getGalleryItem(j).imgDesc;
						imgDescs.add(desc);

						String thumb = interactiveItems.get(i).getGalleryItem(j).imgThumbnail;
						imgThumbs.add(thumb);

						String localThumb = interactiveItems.get(i).getGalleryItem(j).localThumb;
						localThumbs.add(localThumb);

						String title = interactiveItems.get(i).getGalleryItem(j).imgTitle;
						imgTitles.add(title);

						String link = interactiveItems.get(i).getGalleryItem(j).imgLink;
						imgLinks.add(link);
					}
				}

				float xPos = interactiveItems.get(i).getPosX();
				float yPos = interactiveItems.get(i).getPosY();
				float gridW = viewWidth;
				float origW = orgPageWidth;
				// scale from original page coordinates to this view's width
				float pageScale = origW / gridW;
				float height = interactiveItems.get(i).getHeightItem() / pageScale;
				float width = interactiveItems.get(i).getWidthItem() / pageScale;

				float actualX = xPos / pageScale;
				float actualY = yPos / pageScale;

				final IGButton btn = new IGButton(getContext());
				View embView = null;
				// The holder is inflated without a parent; btn is still built to carry the item's
				// data into setEmbeddedFeature.
				if (type.contentEquals("iem") || type.contentEquals("vemp") || type.contentEquals("vema") || type.contentEquals("aem")) {
					isEmbedded = true;
					isButton = false;

					LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					try {
						embView = inflater.inflate(R.layout.interactive_embedded_holder, null);
					} catch (Exception E) {

					}
				}

				btn.setVisibility(View.VISIBLE);
				btn.target = target;
				btn.localTarget = localTarget;
				btn.type = type;
				btn.hotSpotType = hsType;
				btn.adLink = adLink;
				btn.imgPaths = imgPaths;
				btn.localPaths = localPaths;
				btn.imgDescs = imgDescs;
				btn.imgThumbs = imgThumbs;
				btn.imgTitles = imgTitles;
				btn.localThumbs = localThumbs;
				btn.imgLinks = imgLinks;
				btn.txtContent = txtContent;
				btn.videoType = videoType;
				btn.poster = posterImage;
				btn.localPoster = localPoster;
				// Stored 0-based.
				btn.page = page - 1;

				btn.rotation = rotation;
				btn.hotSpotCol = hotSpotColor;
				btn.hotSpotAlpha = hotSpotAlpha;

				if (isButton) {
					// Types not listed in getButtonImage's switch get a null bitmap and so show no
					// icon.
					Bitmap btnImg = getButtonImage(type);
					btn.setAdjustViewBounds(true);
					btn.setPadding(0, 0, 0, 0);
					btn.setImageBitmap(btnImg);
					btn.setBackgroundColor(Color.TRANSPARENT);
				} else {
					if (btn.hotSpotCol != null) {
						// A colour such as 0xFF0000 becomes #FF0000 for Color.parseColor, which
						// throws IllegalArgumentException on strings it cannot read.
						String col = "#" + btn.hotSpotCol.replace("0x","");
						btn.setBackgroundColor(Color.parseColor(col));
					}

					btn.setAlpha(btn.hotSpotAlpha);
				}

				btn.setX(actualX);
				btn.setY(actualY);

				if (isEmbedded) {
					embView.setX(actualX);
					embView.setY(actualY);
				}

				//these types are not supported and are skipped
				if (btn.type.contentEquals("swf") || btn.type.contentEquals("fscd") || btn.type.contentEquals("dow") || btn.type.contentEquals("cart") || 
					btn.type.contentEquals("inst") || btn.type.contentEquals("fbook") || btn.type.contentEquals("rss") || btn.type.contentEquals("twit") || 
					btn.type.contentEquals("google") || btn.type.contentEquals("yout") || btn.type.contentEquals("slide") || btn.type.contentEquals("vimeo") || 
					btn.type.contentEquals("flickr") || btn.type.contentEquals("article") || btn.type.contentEquals("write") || btn.type.contentEquals("email") || 
					btn.type.contentEquals("tmblr")) {

				} else {

					// vema items are excluded because they play through the auto-run tags instead.
					// Other auto-start items are not added to the layout; they are only kept for
					// runAutoRuns.
					if (autoStart && !type.contentEquals("vema")) {
						if (type.contentEquals("hot")) {
							btn.isHotSpot = true;
							String hotSpotType = btn.hotSpotType;
						}

						autoButtonForPage = btn;
					} else {

						if (!isEmbedded) {
							this.addView(btn);
							btn.getLayoutParams().width = (int) width;
							btn.getLayoutParams().height = (int) height;

							if (btn.rotation != 0) {
								// The item's rotation is reversed for the view: 90 becomes 270.
								float rot = 360 - btn.rotation;
								btn.setRotation(rot);
							}

							// The listener captures the final btn, so each click launches that
							// item's own action.
							btn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									launchButtonAction(btn);
								}
							});
						} else {
							// The holder is attached and sized before setEmbeddedFeature fills its
							// inner layout.
							this.addView(embView);
							embView.getLayoutParams().width = (int) width;
							embView.getLayoutParams().height = (int) height;

							if (btn.rotation != 0) {
								float rot = 360 - btn.rotation;
								embView.setRotation(rot);
							}

							setEmbeddedFeature(embView, btn, uniqueId);
						}

					}
				}
			}

		} // end of if interactive items exist
	}
	
	/**
	 * Always returns 1000000 plus nextInt(99) + 1, giving a value from 1000001 to 1000099.
	 */
	public int generateRandomId(int lo, int hi){
		
		int tagID = 1000000;
	    int uniqueTag = new Random().nextInt(99)+1;
	    tagID = tagID + uniqueTag;
	    return tagID;
	}

	/**
	 * Static, so any caller can stop the players of every grid; stopped players stay in the list
	 * until a layout prunes detached ones.
	 */
	static public void stopPlayingVids() {
		for (int i = 0; i < playingVideos.size(); i++) {
			playingVideos.get(i).stopPlayback();
		}
	}

	/**
	 * Fills the holder's embedded_holder layout according to the item type: a gallery for iem, a
	 * video player for vemp or vema, and an animation fragment for aem.
	 */
	public void setEmbeddedFeature(View embViewIn, IGButton btnIn, int uID) {

		FullScreenViewActivity fva;
		View emb = embViewIn;
		if (activity != null) {
			fva = 	activity.get();
		}

		// This cast provides the activity used in the video and aem branches.
		fva = (FullScreenViewActivity) this.getContext();
		String type = btnIn.type;
		String target = btnIn.target;
		String vidType = btnIn.videoType;
		String poster = btnIn.poster;
		String localPoster = btnIn.localPoster;
		
		int uniqueID = uID;

		//iem, vemp, vema, aem
		if (type.contentEquals("iem")) {
			RelativeLayout eh = (RelativeLayout) emb.findViewById(R.id.embedded_holder);
			ImageGalleryView imgV = new ImageGalleryView(getContext());
			imgV.setEmbedded(true);
			// Reads through the weak reference, which must have been set by setActivity.
			imgV.setDarkTheme(activity.get().getBookInfo().getSkinTheme() == BookInfo.SkinTheme.DARK_THEME);
			eh.addView(imgV);
			imgV.getLayoutParams().width = LayoutParams.MATCH_PARENT;
			imgV.getLayoutParams().height = LayoutParams.MATCH_PARENT;
			// Passes the remote files base URL together with the parallel gallery lists built
			// during layout.
			imgV.setUp(activity.get().getBookInfo().getFlipbookFilesUrl(), btnIn.imgThumbs, btnIn.localThumbs, btnIn.imgPaths, btnIn.localPaths,
					btnIn.imgTitles, btnIn.imgDescs, btnIn.imgLinks);
		}
		else if (type.contentEquals("vemp") || type.contentEquals("vema")) {

			RelativeLayout eh = (RelativeLayout) emb.findViewById(R.id.embedded_holder);
			VideoPlayerView videoPlayer = new VideoPlayerView(this.getContext());
			// A video type not matched below stays FILE.
			VideoPlayerView.VideoType videoType = VideoPlayerView.VideoType.FILE;// default...
			String filesLocal = fva.getBookInfo().getLocalFilesDirectory();
			String filesRemote = fva.getBookInfo().getFlipbookFilesUrl();						

			String remoteTarget =target;
			// Both targets start equal; only the local one is rewritten or cleared below.
			String localTarget = target;
			
			// Registered at creation so stopPlayingVids can reach it and later layouts can drop it
			// once detached.
			if (playingVideos != null && videoPlayer != null) {
				playingVideos.add(videoPlayer);
			}

			if (vidType.equalsIgnoreCase("relative")) {
				videoType = (VideoPlayerView.VideoType.FILE);
				// When target begins with filesRemote, that prefix becomes filesLocal plus files/,
				// so filesRemote + x.mp4 turns into filesLocal + files/x.mp4.
				localTarget = localTarget.replace(filesRemote, filesLocal+"files/");
				
			} else if (vidType.equalsIgnoreCase("youtube")) {
				// YouTube and Vimeo have no local copy; YouTube also drops both posters.
				videoType = (VideoPlayerView.VideoType.YOUTUBE);
				localTarget = null;
				poster = null;
				localPoster = null;
			} else if (vidType.equalsIgnoreCase("vimeo")) {
				videoType = (VideoPlayerView.VideoType.VIMEO);
				localTarget = null;
			} 

			videoPlayer.configure(remoteTarget, localTarget, videoType);
			videoPlayer.configurePosterImage(poster, localPoster);
			eh.addView(videoPlayer);
			videoPlayer.getLayoutParams().width = LayoutParams.MATCH_PARENT;
			videoPlayer.getLayoutParams().height = LayoutParams.MATCH_PARENT;

			// vema players and all streamed players are tagged for runAutoRuns. The size is read
			// before add, so the tag set and the tag stored match, such as auto0 for the first.
			if (type.contentEquals("vema") || videoType != VideoPlayerView.VideoType.FILE) {
				videoPlayer.setTag("auto" + autoRunTags.size());
				autoRunTags.add("auto" + autoRunTags.size());
			}
		}
		else if (type.contentEquals("aem")) {
			// The fragment reads its target and posters from these arguments.
			Bundle bundle = new Bundle();
			bundle.putString("Target", target);
			bundle.putString("Poster", poster);
			bundle.putString("LocalPoster", localPoster);

			AniFrag aniFragment = new AniFrag();

			//add the canvas in
			RelativeLayout eh = (RelativeLayout) emb.findViewById(R.id.embedded_holder);
			RelativeLayout innerEH = new RelativeLayout(this.getContext());
			eh.addView(innerEH);
			// The container id comes from the item's interItemId and is what the transaction uses
			// to find where to put the fragment.
			innerEH.setId(uniqueID);

			// add the fragment
			aniFragment.setArguments(bundle);
			FragmentTransaction fragmentTransaction = fva.getSupportFragmentManager().beginTransaction();
			// Put the fragment into the inner holder created above
			fragmentTransaction.replace(uniqueID, aniFragment, "Embedded");

			// commit schedules the transaction, so the fragment attaches after this method
			// returns.
			fragmentTransaction.commit();
		}

	}

	/**
	 * Loads icons from the book's local assets/buttons folder; decodeFile returns null for a
	 * missing or unreadable file, and types without a case also yield null.
	 */
	private Bitmap getButtonImage(String type) {

		Bitmap btnImg = null;
		FullScreenViewActivity fva = (FullScreenViewActivity) this.getContext();
		BookInfo bk = fva.getBookInfo();

		String localDir  = bk.getLocalFilesDirectory() + "files/assets/buttons/";

		switch (type) {
		case "gtp":
			btnImg = BitmapFactory.decodeFile(localDir + "jt.png");
			break;
		case "ani": // trigger animation
			btnImg = BitmapFactory.decodeFile(localDir + "an.png");
			break;
		case "pho": // phone number
			btnImg = BitmapFactory.decodeFile(localDir + "ph.png");
			break;
		case "pal": // play audio
			btnImg = BitmapFactory.decodeFile(localDir + "ao.png");
			break;
		case "em": // email
			btnImg = BitmapFactory.decodeFile(localDir + "el.png");
			break;
		case "img": // image gallery
			btnImg = BitmapFactory.decodeFile(localDir + "ig.png");
			break;
		case "info": // info
			btnImg = BitmapFactory.decodeFile(localDir + "in.png");
			break;
		case "pvl": // play local video
			btnImg = BitmapFactory.decodeFile(localDir + "vo.png");
			break;
		case "wl": // website link
			btnImg = BitmapFactory.decodeFile(localDir + "wk.png");
			break;
		}

		return btnImg;

	}

	/**
	 * Resolves the effective type, with hotspots using their hotspot type, and dispatches to the
	 * activity or a system intent. auto is always false here, including when runAutoRuns calls
	 * this.
	 */
	public void launchButtonAction(IGButton btnIn) {
		FullScreenViewActivity fva;
		if (activity != null) {
			fva = 	activity.get();
		}
		Boolean auto = false;
		fva = (FullScreenViewActivity) this.getContext();
		String type = btnIn.type;
		String target = btnIn.target;
		String adLink = btnIn.adLink;
		String localTarget = btnIn.localTarget;

		// A hotspot carries its real action in hotSpotType.
		if (type.contentEquals("hot")) {
			btnIn.isHotSpot = true;
			type = btnIn.hotSpotType;
		}

		// The open-panel flags keep a second panel from opening over one already shown.
		if (type.contentEquals("pal") || type.contentEquals("aos")) { // play audio
			if (!fva.audioPopUpOpen) {
				fva.openAudioPanel(target, localTarget, false);
			}

		} else if (type.contentEquals("em")) { // email

			Intent email = new Intent(Intent.ACTION_SEND);
			email.setType("message/rfc822");
			// NEW_TASK lets the chooser start from a context that may not be an activity.
			email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			email.putExtra(Intent.EXTRA_EMAIL, new String[] { target });
			this.getContext().startActivity(Intent.createChooser(email, "Choose an email client from..."));

		} else if (type.contentEquals("pvl") || type.contentEquals("vos")) { // play video

			String vidType = btnIn.videoType;
			if (!fva.popUpPanelOpen) {
				fva.showPopUpPanel("pvl", target, vidType, auto, null);
			}
		} else if (type.contentEquals("wl")) { // website link

			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
			this.getContext().startActivity(browserIntent);	
		} else if (type.contentEquals("info")) { // info
			fva.showPopUpPanel("info", btnIn.target, btnIn.txtContent, auto,null);
		} else if (type.contentEquals("img")) { // image gallery

			// The receiver reads these lists by position, so this order must be kept: paths, local
			// paths, titles, descriptions, thumbnails, local thumbnails, links.
			ArrayList<ArrayList> galleryContent = new ArrayList<ArrayList>();
			galleryContent.add(btnIn.imgPaths);	//large
			galleryContent.add(btnIn.localPaths); //large
			galleryContent.add(btnIn.imgTitles);
			galleryContent.add(btnIn.imgDescs);
			galleryContent.add(btnIn.imgThumbs);	//small
			galleryContent.add(btnIn.localThumbs); //small
			galleryContent.add(btnIn.imgLinks);
			fva.showPopUpPanel("img", target, "", auto, galleryContent);
		} else if (type.contentEquals("ani")) { // trigger animation

			fva.showPopUpPanel("ani", target, "", auto, null);

		} else if (type.contentEquals("pho")) { // phone number

			String phone = target;    

			// The phone resource flag chooses between opening the dialer and just showing the
			// number; resolveActivity makes sure an app can handle dialing before starting it.
			if(getResources().getBoolean(R.bool.phone)) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
				if (intent.resolveActivity(this.getContext().getPackageManager()) != null) {
					this.getContext().startActivity(intent);
				}
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
				builder.setMessage("Phone Number: " + phone).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}

		} else if (type.contentEquals("gtp")) { // go to page

			// The raw target string is handed to the activity to interpret as a page.
			fva.goToPage(target);

		} else if (type.contentEquals("adv")) { // advert

			// The advert panel takes the local target first, then the remote target and the ad
			// link.
			fva.openAdPanel(localTarget, target, adLink);
		} 
	}
	
	/**
	 * Opens the activity's pop-up panel in login mode with no content.
	 */
	public void showLoginPanel(){
		FullScreenViewActivity fva = (FullScreenViewActivity) this.getContext();
		fva.showPopUpPanel("login","","",false, null);
		
	}

	/**
	 * ImageButton used both as a clickable item view and as the carrier of an item's data; its
	 * lists start empty and layoutInteractiveItems replaces them.
	 */
	public class IGButton extends ImageButton {

		String analyticsLabel;
		String target;
		String localTarget;
		String adLink;
		String type;
		String hotSpotType;
		ArrayList<String> imgPaths;
		ArrayList<String> localPaths;
		ArrayList<String> imgDescs;
		ArrayList<String> imgThumbs;
		ArrayList<String> localThumbs;
		ArrayList<String> imgTitles;
		ArrayList<String> imgLinks;

		String targetEmail;
		String txtContent;
		String videoType;
		String poster;
		String localPoster;
		String hashOne;
		String hashTwo;

		/**
		 * These Boolean fields start null; isHotSpot is set true only for hot items, during layout
		 * or launch.
		 */
		Boolean isHotSpot;
		Boolean isDarkTheme;
		/**
		 * Page number stored 0-based by layoutInteractiveItems.
		 */
		int page;
		float rotation;
		String hotSpotCol;
		float hotSpotAlpha;

		public IGButton(Context context) {
			super(context);
			imgPaths = new ArrayList<String>();
			localPaths = new ArrayList<String>();
			imgDescs = new ArrayList<String>();
			imgThumbs = new ArrayList<String>();
			localThumbs = new ArrayList<String>();
			imgTitles = new ArrayList<String>();
			imgLinks = new ArrayList<String>();
		}

	}

}
