/*
 * Shows one page of home-screen section buttons as a grid and opens the shared article fragment
 * when a button is pressed or a notification names a section. A pager adapter builds each page
 * through newInstance, and onCreate reads those arguments back. onCreateView sizes and positions
 * the grid from the app's button settings and wires up clicks. onViewCreated attaches the adapter
 * and then checks for a pending notification. Clicks and notifications both go through
 * loadHubsArticleFragmentAsHub or loadHubsArticleFragmentAsEvrelio, which share one
 * HubsArticleViewFragment kept in AppDetails and add it to the back stack under the name hubs.
 */
package com.evrelio.nswcaravan.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.evrelio.nswcaravan.R;
import com.evrelio.nswcaravan.activity.BaseViewActivity;
import com.evrelio.nswcaravan.builder.PreviewApp;
import com.evrelio.nswcaravan.content.AppDetails;
import com.evrelio.nswcaravan.content.CustomEventTracker;
import com.evrelio.nswcaravan.content.NotificationsController;
import com.evrelio.nswcaravan.hubs.HubsSection;
import com.evrelio.nswcaravan.hubs.ui.HubsArticleViewFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class HomeScreenGridFragment extends Fragment {
	/**
	 * Page number from the arguments; it is 1 when the fragment has no arguments.
	 */
	int mNum;
	
	GridView gridView;
	HomeScreenAdapter adapter;
	HubsArticleViewFragment hartVF;
	/**
	 * Sections shown on this page; a button's grid position is its index in this list, and the
	 * click handler relies on that.
	 */
	private ArrayList<HubsSection> categories;
	String hubsCode;
	/**
	 * Fallback column count, used when the app has no button layout string; it is read from the
	 * columns argument, and Bundle.getInt yields 0 for a missing key.
	 */
	int numColumns;
	private boolean loadingFromNotification = false;
	/**
	 * Side margin applied to the grid in pixels, after it is clamped to the space left beside the
	 * buttons.
	 */
	int buttonPadding = 0;
	
	/**
	 * Accepts null with only a warning; onCreate replaces this value whenever its arguments carry
	 * an ArrayList.
	 */
	public void setCats(ArrayList<HubsSection> cats) {
		if (cats == null) {
			Log.w("HomeScreenGridFragment", "FYI Category for page set to null");
		}
		categories = cats;
	}
	
	
	/**
	 * Negative page numbers are raised to 0. The section list travels in the arguments as a
	 * Serializable, and onCreate reads it back from there.
	 */
	static HomeScreenGridFragment newInstance(int num, ArrayList<HubsSection> categories){
		if (num < 0) {
			num = 0;
		}
		HomeScreenGridFragment f = new HomeScreenGridFragment();
		Bundle args = new Bundle();
		args.putInt("num", num);
		args.putSerializable("categories", categories);
		f.setArguments(args);		
		
		return f;
	}
	
	/**
	 * When creating, retrieve this instance's number from its arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		mNum = args != null ? args.getInt("num") : 1;
		Object catData = args != null ? args.getSerializable("categories") : null;
		// Only an exact ArrayList is accepted; any other stored type leaves categories as setCats
		// left it, and a null result becomes an empty list on the next line.
		if (catData.getClass() == ArrayList.class) {
			categories = (ArrayList<HubsSection>) catData;
		} 
		if (this.categories == null) this.categories = new ArrayList<HubsSection>();
		this.numColumns = args != null ? args.getInt("columns") : 1;
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        // State is intentionally not saved
    }
	
	@Override
    public void onDetach() {
        super.onDetach();
        // After detaching, reflection clears the support Fragment's private child fragment manager
        // field; if that field cannot be found or set, the detach ends in a RuntimeException.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = null;
		// Fragment's default onCreateView returns null, so on a restore this normally falls
		// through to inflating the layout below.
		if (savedInstanceState != null){
			v = super.onCreateView(inflater, container, savedInstanceState);
		} 
		if (v == null) {
			v = inflater.inflate(R.layout.baseview_hubs_pager_grid_frag, container, false);
		}
		
		gridView = (GridView) v.findViewById(R.id.pager_grid_view); 
		PreviewApp appInfo = PreviewApp.getInstance();
		int gridColumns = 0;
		String layout = "";
		// Tablets use the landscape or portrait layout string and phones the mobile one. The
		// column count is the text before the first x with spaces removed, so "4 x 3" gives 4; a
		// non-empty string without an x makes substring throw.
		if (AppDetails.isTablet) {
			if (AppDetails.landscape) {
				layout = appInfo.getHSTLBtnLayout();
			} else {
				layout = appInfo.getHSTPBtnLayout();
			}
			if (layout != null && !layout.equalsIgnoreCase("")) {
				String numberOfColumns;
				int columnIndex = layout.indexOf("x");
				numberOfColumns = layout.substring(0, columnIndex).replace(" ", "");
				gridColumns = Integer.parseInt(numberOfColumns);
			} else {
				gridColumns = numColumns;
			}
			
		} else {
			layout = appInfo.getHSMBtnLayout();
			if (layout != null && !layout.equalsIgnoreCase("")) {
				String numberOfColumns;
				int columnIndex = layout.indexOf("x");
				numberOfColumns = layout.substring(0, columnIndex).replace(" ", "");
				gridColumns = Integer.parseInt(numberOfColumns);
			} else {
				gridColumns = numColumns;
			}
		}
		// The column count is capped at AppDetails.ITEMS_PER_ROW, whichever source it came from.
		if (AppDetails.ITEMS_PER_ROW < gridColumns) gridColumns = AppDetails.ITEMS_PER_ROW;
		gridView.setNumColumns(gridColumns);
		
		PreviewApp appSettings = PreviewApp.getInstance();
		// Alignment and margins are applied only when an alignment setting exists, and the cast
		// requires the grid to sit in a RelativeLayout.
		if (appSettings.getHSBtnAlign() != null) {
			String gridAlign = appSettings.getHSBtnAlign();
			RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
			if (gridAlign != "") {
				// TOP drops the bottom anchor and adds a fixed 50 px top margin, CENTER centres
				// the grid vertically, and any other non-empty value anchors it to the bottom.
				if (gridAlign.contentEquals("TOP")) {
					relativeParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					relativeParams.topMargin = 50;
				} else {
					if (gridAlign.contentEquals("CENTER")) {
						relativeParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						relativeParams.addRule(RelativeLayout.CENTER_VERTICAL);
					} else {
						//BOTTOM
						relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					}
				}
			}
			
			int screenWidth = AppDetails.screenWidth;
			
			// Nominal button width in dp, wider on tablets.
			int bWidth = 0;
			if (AppDetails.isTablet) {
				//Tablet
				bWidth = 142;
			} else {
				bWidth = 120;
			}
			
			// Width taken by the buttons is their dp width converted to pixels plus a gap of one
			// fiftieth of the screen per column, so 3 columns on a 1000 px screen add 3 × 20 = 60
			// px. Half of what is left is the largest margin per side, and a negative remainder
			// becomes 1 px.
			int totalW = AppDetails.quickDpToPx(bWidth * gridColumns);
			totalW += (screenWidth/50) * gridColumns;
			int maxPadding = (screenWidth - totalW) / 2;
			if (maxPadding < 0) maxPadding = 1;
			buttonPadding = appSettings.getHSBtnPadding();
			// Paddings above 200 are enlarged by twice their integer tenth, so 250 adds (250/10) ×
			// 2 = 50 to give 300, while exactly 200 is left unchanged.
			int bpAdjust = (buttonPadding/10) * 2;
			if (buttonPadding > 200) {
				buttonPadding = buttonPadding + bpAdjust;
			}

			// Both margins get the same value, never more than maxPadding, so the buttons keep the
			// width computed above.
			if (buttonPadding >= maxPadding) {
				buttonPadding = maxPadding;
				relativeParams.leftMargin = buttonPadding;
				relativeParams.rightMargin = buttonPadding;
			} else {
				relativeParams.leftMargin = buttonPadding;
				relativeParams.rightMargin = buttonPadding;
			}
			Log.d("MAX SCREEN PADDING", maxPadding + "px");
			Log.d("BUTTON PADDING IN DP", (buttonPadding) + "");
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if (this.categories != null && !this.categories.isEmpty()) {
			// An empty section list leaves firstCat as it is.
			AppDetails.firstCat = this.categories.get(this.categories.size() - 1);
		}
		// Position indexes straight into categories, so the adapter must list the sections in the
		// same order.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				HubsSection selectedCat = categories.get(position);
				if (AppDetails.trackingOn) {
					CustomEventTracker eventTracker = new CustomEventTracker();
					eventTracker.trackEvent("item_homescreen_pressed", "User UI Action", "Section id: " + selectedCat.cat_id + ",Section name: " + selectedCat.title);
				}
				// A non-featured section with one item to load opens the hub and also hands its
				// first article to a new article fragment.
				if (selectedCat.numToLoad() == 1 && !selectedCat.isFeaturedSection()) {
					loadHubsArticleFragmentAsHub(selectedCat);

					hartVF = new HubsArticleViewFragment();
					hartVF.loadArticle(selectedCat.getArticle(0));
				} else {
					// A local_flipbook section with the hub id checked here opens the shared
					// fragment in Evrelio mode; every other case scrolls the hub to the section.
					if (selectedCat.getType().equalsIgnoreCase("local_flipbook") && selectedCat.hubId.equalsIgnoreCase("000")) {
						loadHubsArticleFragmentAsEvrelio();
					} else {
						loadHubsArticleFragmentAsHub(selectedCat);
					}
				}
				Log.d("Grid Click!", "Grid Item was Clicked!");				
			}
		});
		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.i("HomeScreenGridFragment", this.categories == null ? "null" : this.categories.size() + " categories");
		// The adapter is created once per fragment instance and reused when the view is recreated;
		// it is attached only if the grid has none.
		if (adapter == null){
			adapter = new HomeScreenAdapter(gridView.getContext(), categories);
		}
		if (gridView.getAdapter() == null) {
			gridView.setAdapter(adapter);
		}
		// Refresh Section info
		adapter.notifyDataSetChanged();
		// A pending openSection notification is handled each time this page's view is created,
		// after the grid has been populated.
		if (NotificationsController.getAction().contentEquals("openSection")) {
			handleNotificationLoad();
		}
	}
	
	//Handles Notifications
	public void handleNotificationLoad(){
		// The standard section id takes precedence over the child section id.
		String sectionToLoad = "";
		if (!BaseViewActivity.notificationsController.getSectionToOpen().contentEquals("")) {
			sectionToLoad = BaseViewActivity.notificationsController.getSectionToOpen();
		} else if (!BaseViewActivity.notificationsController.getChildSectionToOpen().contentEquals("")){
			sectionToLoad = BaseViewActivity.notificationsController.getChildSectionToOpen();
		}
		
		if (sectionToLoad != "") {
			Boolean foundSection = false;
			int pos = 0;
			if (!sectionToLoad.contentEquals("")){
				if (categories != null) {
					// The scan does not stop at a match, so with duplicate ids the last matching
					// section is opened; with no match nothing opens.
					for (int i = 0; i < categories.size(); i++) {
						if (categories.get(i).cat_id.contentEquals(sectionToLoad)){
							pos = i;
							foundSection = true;
						}
					}
					if (foundSection) {
						HubsSection sect = categories.get(pos);
						this.loadHubsArticleFragmentAsHub(sect);
						Log.d("Ntn Action:", "Category Opened");
						if (NotificationsController.getAction().contentEquals("openArticle")) {
							String articleToLoad = BaseViewActivity.notificationsController.getArticleToOpen();
							if (!articleToLoad.contentEquals("")){
								// The article id is reset before the lookup, so it is used up even
								// when the section has no article with that id; the action is
								// marked complete only when the article is found.
								BaseViewActivity.notificationsController.resetArticleToOpen();
								hartVF = new HubsArticleViewFragment();

								if (sect.getArticleWithId(articleToLoad) != null) {
									hartVF.loadArticle(sect.getArticleWithId(articleToLoad));
									NotificationsController.setActionAsComplete();
									Log.d("Ntn Action:", "Article Opened");
								}
							}
						}
					}
				}
			}
			// Both section ids are cleared once a non-empty id was chosen, whether or not a
			// section matched.
			BaseViewActivity.notificationsController.resetStandardSectionToOpen();
			BaseViewActivity.notificationsController.resetChildSectionToOpen();
		}
	}
	
	/**
	 * Reuses the one article fragment stored in AppDetails and creates it on first use.
	 */
	public void loadHubsArticleFragmentAsHub(HubsSection section) {
		if (AppDetails.hubsArticleFragment == null) {
			AppDetails.hubsArticleFragment = new HubsArticleViewFragment();
		}
		FragmentManager mFragmentManager = AppDetails.baseViewController.getSupportFragmentManager();
		// If the fragment is already attached, this hides the home screen and scrolls straight to
		// the section.
		if (AppDetails.hubsArticleFragment.isAdded()) {
			AppDetails.baseViewController.hideHomeScreen();
			AppDetails.hubsArticleFragment.setCategoryForScroll(section);
			AppDetails.hubsArticleFragment.scrollToCatFromHomeScreen(section);
		} else {
			// Popping to the hubs entry with flag 0 leaves that entry on top; a new transaction is
			// added only when nothing was popped and the fragment is still detached.
			boolean fragmentPopped = mFragmentManager.popBackStackImmediate("hubs", 0);
			if (!fragmentPopped && !AppDetails.hubsArticleFragment.isAdded()) {
				FragmentTransaction ft = AppDetails.baseViewController.getSupportFragmentManager().beginTransaction();
				ft.setTransition(FragmentTransaction.TRANSIT_NONE);
				ft.add(R.id.slidingPanel, AppDetails.hubsArticleFragment, "hubs");
				ft.addToBackStack("hubs");
				// commit is asynchronous, so the mode and scroll calls below can run before the
				// fragment is attached.
				ft.commit();
			}
			
			AppDetails.baseViewController.hideHomeScreen();
			// Hub mode is switched in when the fragment is in flipbook mode or has not loaded yet;
			// otherwise only the scroll target changes.
			if (!HubsArticleViewFragment.flipbookMode && (AppDetails.hubsArticleFragment.hasLoaded())) {
				AppDetails.hubsArticleFragment.setCategoryForScroll(section);
			} else {
				AppDetails.hubsArticleFragment.switchToHubMode(section);
				AppDetails.hubsArticleFragment.setCategoryForScroll(section);
			}
			AppDetails.hubsArticleFragment.setCategoryForScroll(section);
		}
	}
	

	/**
	 * Uses the same attach logic as the hub path but with slide animations, and it always ends in
	 * Evrelio mode instead of scrolling to a section.
	 */
	public void loadHubsArticleFragmentAsEvrelio() {
		if (AppDetails.hubsArticleFragment == null) {
			AppDetails.hubsArticleFragment = new HubsArticleViewFragment();
		}
		boolean fragmentPopped = AppDetails.baseViewController.getSupportFragmentManager().popBackStackImmediate("hubs", 0);
		if (!fragmentPopped && !AppDetails.hubsArticleFragment.isAdded()) {
			FragmentTransaction ft = AppDetails.baseViewController.getSupportFragmentManager().beginTransaction();
			// Animations on load
			ft.setCustomAnimations(R.animator.slide_in,  R.animator.slide_out_left);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.add(R.id.slidingPanel, AppDetails.hubsArticleFragment, "hubs");
			ft.addToBackStack("hubs");
			ft.commit();
		}
		
		AppDetails.baseViewController.hideHomeScreen();
		AppDetails.hubsArticleFragment.switchToEvrelioMode();
	}
}
