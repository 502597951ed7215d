/*
 * Lets the user enter a preview code and manage previews loaded earlier. Typing exactly eight
 * characters shows the confirm button, which strips whitespace, asks AppDetails.requestProfile for
 * a profile URL, hands it to PreviewManager and finishes. A sliding drawer lists
 * AppDetails.allLoadedApps by index. Tapping a row's title loads that app, its delete button asks
 * for confirmation and its refresh button reloads it. Every handler reads and writes static
 * AppDetails flags, and each row's position tag is the index passed to
 * AppDetails.loadingController.
 */
package com.evrelio.nswcaravan.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelio.nswcaravan.R;
import com.evrelio.nswcaravan.builder.PreviewManager;
import com.evrelio.nswcaravan.content.AppDetails;
import com.evrelio.nswcaravan.content.CustomEventTracker;
import com.evrelio.nswcaravan.enterprise.LoadingController;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;

public class AppForm extends Activity {

	public Context mContext;
	/**
	 * Set in onCreate and read by the static close(), so other code can finish the latest instance
	 * without holding a reference to it.
	 */
	public static Activity activity;
	public CustomEventTracker eventTracker = new CustomEventTracker();
	public ListView listView;
	public LinearLayout confirmCode;
	private boolean digitThreshold = false;
	private final TextWatcher mTextEditorWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		// The length includes spaces. Going from 7 to 8 characters shows the button and dropping
		// below 8 hides it. Lengths above 8 change nothing, so typing on to 9 keeps it visible,
		// while pasting 10 characters into an empty field leaves it hidden.
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s.length() == 8) {
				digitThreshold = true;
				confirmCode.setVisibility(View.VISIBLE);
			}
			else if (s.length() < 8) {
				digitThreshold = false;
				confirmCode.setVisibility(View.GONE);
			}
		}

		public void afterTextChanged(Editable s) {
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView; calling it later
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_app_form);
		mContext = getApplicationContext();
		final EditText pinEntry = (EditText)findViewById(R.id.txtPin);
		// Must be assigned before the watcher is attached, because the watcher dereferences
		// confirmCode on the first text change.
		confirmCode = (LinearLayout)findViewById(R.id.confirm_code_button);
		pinEntry.addTextChangedListener(mTextEditorWatcher);
		activity = this;

		if (!AppDetails.isTablet && !AppDetails.is7inchTablet && !AppDetails.isKindle) {
			//Ignore the orientation sensor on phones
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
		Button help = (Button)findViewById(R.id.appCodeHelp);

		help.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tracking is sent only when AppDetails.trackingOn is set; the help page then
				// opens in whatever app handles ACTION_VIEW for the URI.
				if (AppDetails.trackingOn) {
					eventTracker.trackEvent("pressed_preview_help", "Preview Action", "");
				}
				Uri uri = Uri.parse("https://www.publisher.example/app-portal-instructions.html");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		//Set the google analytics action
		if (!AppDetails.googleScreen.contentEquals("preview_screen")) {
			AppDetails.googleScreen = "preview_screen";
		}
		confirmCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Going offline blocks the lookup unless AppDetails.loadFromClosed is set.
				if (!AppDetails.isNetworkAvailable(getApplicationContext()) && !AppDetails.loadFromClosed) {
					Toast.makeText(getBaseContext(), R.string.no_internet_for_app, Toast.LENGTH_LONG).show();
				}
				else {
					String pin = pinEntry.getText().toString();
					Log.v("PIN", "Pin is: " + pin);
					// Removes all whitespace, so "1234 5678" becomes "12345678". The watcher
					// counted the raw text, so "1234 567" shows the button but sends seven
					// characters.
					pin = pin.replaceAll("\\s+","");
					// The parent flag is copied into fromParentApp before isParentApp is cleared;
					// reversing these two steps would lose it.
					if (AppDetails.isParentApp) {
						AppDetails.fromParentApp = true;
					}
					AppDetails.isParentApp = false;
					String jsonURL = AppDetails.requestProfile(pin);
					// requestProfile signals an unknown code with the string "void", compared
					// without regard to case.
					if (jsonURL.equalsIgnoreCase("void")) {
						Toast.makeText(getBaseContext(), R.string.could_not_find_app, Toast.LENGTH_LONG).show();
					}
					else {
						try {
							// These flags are set before addProfile. fromParentApp and pinID are
							// updated only if addProfile does not throw.
							AppDetails.appLoading = true;
							AppDetails.baseViewController.setShouldShowSplashScreenOnResume();
							AppDetails.hubsController = null;
							PreviewManager.addProfile(jsonURL);
							AppDetails.fromParentApp = false;
							AppDetails.pinID = pin;
						} catch (URISyntaxException e) {
							e.printStackTrace();
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
						// Runs even when addProfile threw, since both exceptions are only logged.
						finish();
					}
				}
			}
		});
	}


	

	@Override
	public void onBackPressed() {
		//do nothing
	}

	//Close if choose to load a preview from the notification bar
	public static void loadFromNotification() {
		close();
		Log.d("", "");
	}


	/**
	 * The view's tag is the row position set in getView; loadingController maps it to the app's
	 * unique ID, and designProfiles is scanned for an exact uniqueID match. Each matching profile
	 * configures and shows its own dialog, whose message reads "A days B" from the two string
	 * resources and the profile's p_daysRemaining. Non-matching entries are only logged.
	 */
	public View.OnClickListener deleteClick = new View.OnClickListener() {

		public void onClick(View v) {
			String remainingA = AppDetails.appContext.getResources().getString(R.string.time_remaining_a);
			String remainingB = AppDetails.appContext.getResources().getString(R.string.time_remaining_b);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AppForm.this);
			alertDialogBuilder.setTitle(R.string.sure);
			int pos = (Integer) v.getTag();
			Log.v("Sample", "Clicked on delete" +v.getTag());
			String clickedId = AppDetails.loadingController.getAppFromPosClicked(pos);

			for (int i = 0; i<AppDetails.designProfiles.size(); i++) {
				if (AppDetails.designProfiles.get(i).uniqueID.contentEquals(clickedId)) {
					String days = String.valueOf(AppDetails.designProfiles.get(i).p_daysRemaining);
					// Final copy of the position so the anonymous dialog listener can capture it;
					// deletion goes by list position, not by ID.
					final int delPos = pos;
					alertDialogBuilder.setMessage(remainingA + " " + days + " " + remainingB);
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							deleteProfile(delPos);
							dialog.cancel();
						}
					});
					alertDialogBuilder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
						}
					});
					//Set Alert
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();

				}
				else {
					Log.d("ID: ", "not found");
				}
			}
		}
	};

	public View.OnClickListener refreshClick = new View.OnClickListener() {

		public void onClick(View v) {
			if (!AppDetails.isNetworkAvailable(getApplicationContext())) {
				Toast.makeText(getBaseContext(), R.string.no_internet_for_refresh, Toast.LENGTH_LONG).show();
			}
			else {
				// With a network, the app's profile is loaded again and the button turns one full revolution.
				try {
					// The tag is the row position. An IOException from refreshProfile is only
					// logged, and the rotation still runs.
					refreshProfile((Integer) v.getTag());
				} catch (IOException e) {
					e.printStackTrace();
				}
				v.animate().rotationBy(360);
			}
		}
	};

	public static void close() {
		// Null until an AppForm has been created.
		if(activity!=null) {
			activity.finish();
		}
	}



	public void openChooserPV(View view) throws IOException {
		//CLose Settings if they are open in the panel
		RelativeLayout formSettings = (RelativeLayout)findViewById(R.id.formSettingsPanelFrame);
		formSettings.setVisibility(View.GONE);
		final SlidingDrawer slider = (SlidingDrawer)this.findViewById(R.id.slidingDrawerPV);
		listView = (ListView) slider.findViewById(R.id.pfListView); 
		ArrayList<MyData> dataL = getDataForLV();
		listView.setAdapter(new MyListAdapter(this,R.layout.sliding_menu_row, dataL));
		// On non-tablets the drawer is stretched to AppDetails.screenWidth.
		if (!AppDetails.isTablet) {
			slider.getLayoutParams().width = AppDetails.screenWidth;
		}
		//Open the drawer		
		slider.animateOpen();
		AppDetails.formChooserOpen = true;
		// formChooserOpen was just set true, so only trackingOn decides whether the event is sent.
		if(AppDetails.trackingOn && AppDetails.formChooserOpen ) {
			eventTracker.trackEvent("preview_list_opened", "Preview Action", "");
		}
	}

	/**
	 * Keeps its own reference to the items for getView and is also the click listener for each
	 * row's title.
	 */
	private class MyListAdapter extends ArrayAdapter<MyData> implements View.OnClickListener {

		private ArrayList<MyData> items;

		public MyListAdapter(Context context, int textViewResourceId, ArrayList<MyData> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is given. The tags are reset on every call so a
			// recycled row never keeps an old position.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.sliding_menu_row, null);
			}
			MyData myData = items.get(position);
			RelativeLayout deleteBtn = (RelativeLayout) v.findViewById(R.id.ch_delete);
			RelativeLayout refreshBtn = (RelativeLayout) v.findViewById(R.id.ch_refresh);
			if (myData != null) {        	
				TextView textViewTwo = (TextView) v.findViewById(R.id.text_view_two);
				if (textViewTwo != null) {

					textViewTwo.setText(myData.getText());
					textViewTwo.setTag(myData.getId());
					// The same position index goes on the title, delete and refresh views; every
					// handler treats it as an index into loadingController's list.
					deleteBtn.setTag(myData.getId());
					refreshBtn.setTag(myData.getId());
					textViewTwo.setOnClickListener(this);
				}
				v.setTag(myData.getId());
			}
			deleteBtn.setOnClickListener(deleteClick);
			refreshBtn.setOnClickListener(refreshClick);

			return v;
		}

		@Override
		public void onClick(View v) {
			// Loading flags and the splash screen are set before canAppLoad is checked, so they
			// are already changed when loading is refused.
			Log.v("Sample", "Clicked on tag: " + v.getTag());
			//Close the panel
			final SlidingDrawer slider = (SlidingDrawer) findViewById(R.id.slidingDrawerPV);
			AppDetails.appLoading = true;
			slider.animateClose();
			AppDetails.lastLoad = false;
			AppDetails.baseViewController.showSplashScreen(false);

			final int pos = (Integer) v.getTag();
			//Get the app code
			final String id = AppDetails.loadingController.getAppFromPosClicked(pos);
			final String appId = AppDetails.loadingController.getAppId(pos);

			// canAppLoad returns a Bundle with a boolean "canLoad" and, on failure, a serializable
			// "reason".
			Bundle info = LoadingController.canAppLoad(id);
			Boolean success = info.getBoolean("canLoad");
			if (success) {
				AppDetails.isStandard = AppDetails.loadingController.isStandardApp(id);
				// A non-standard app is reloaded as a parent through PreviewManager; a standard
				// one goes through refreshProfile after hubsController is cleared. In both cases
				// currentNotificationID is set only if no exception was thrown.
				if (!AppDetails.isStandard) {
					AppDetails.loadingParent = true;
					AppDetails.isParentApp = true;
					AppDetails.isMenuEnabled = AppDetails.loadingController.isMenuEnabled(id);

					try {
						if (slider.isOpened()) {
							slider.close();
						}
						PreviewManager.reloadParentApp(id);
						AppDetails.currentNotificationID = appId;
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}

				}
				else {
					try {
						if (slider.isOpened()) {
							slider.close();
						}
						// The home screen reloads for the app, even when it shows the same hub.
						AppDetails.hubsController = null;
						refreshProfile(pos);
						AppDetails.currentNotificationID = appId;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (AppDetails.trackingOn) {
					eventTracker.trackEvent("preview_session_end", "", "");
					eventTracker.trackEvent("preview_loaded_from_list", "Preview Action", "Preview Code: " + id);
				}
				// Finishes only on the success path; a refused load leaves this screen open behind
				// any dialog.
				finish();
			}
			else {
				PreviewManager.AppFailReason reason;
				// Any exception while reading the reason falls back to UNKNOWN.
				try {
					reason = (PreviewManager.AppFailReason)info.getSerializable("reason");
				} catch (Exception e) {
					reason = PreviewManager.AppFailReason.UNKNOWN; 
				}

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AppDetails.baseViewController);
				// With isAppPreview true, PREVIEW_EXPIRED shows the app_expired dialog and
				// returns, and every other reason gets the generic dialog below. With isAppPreview
				// false, no dialog is shown for any reason.
				switch (reason) {

				case PREVIEW_EXPIRED:
					alertDialogBuilder.setTitle(R.string.oops);
					if (AppDetails.isAppPreview()) {
						alertDialogBuilder.setMessage(R.string.app_expired);
						alertDialogBuilder.setCancelable(false);
						alertDialogBuilder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								// OK reopens the drawer and deletes this row's profile by
								// position.
								openAddPreview(null);
								deleteProfile(pos);
								dialog.cancel();
							}
						});

						//Set Alert
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
						return;
					}


					break; 
				default:
					break;
				}
				if (AppDetails.isAppPreview()) {
					alertDialogBuilder.setTitle(R.string.oops);
					alertDialogBuilder.setMessage("Apologies but this app is unable to load due to an unknown error.\n The app data will be deleted from your device to prevent further errors");
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							openAddPreview(null);
							deleteProfile(pos);
							dialog.cancel();
						}
					});

					//Set Alert
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();

				}

			}

		}
	}

	/**
	 * Pairs a display name with its index in AppDetails.allLoadedApps; that index becomes the row
	 * tag.
	 */
	private class MyData {
		private String text;
		private int id;

		public MyData(String text, int id) {
			this.text = text;
			this.id = id;
		}
		public String getText() {
			return text;
		}
		public int getId() {
			return id;
		}
	}  

	/**
	 * One entry per loaded app, with the index as ID, so three apps give IDs 0, 1 and 2. An empty
	 * list gives an empty adapter.
	 */
	private ArrayList<MyData> getDataForLV() {
		ArrayList<MyData> data = new ArrayList<MyData>();
		for (int i = 0; i < AppDetails.allLoadedApps.size(); i++) {
			MyData temp = new MyData(AppDetails.allLoadedApps.get(i).getName(), i);
			data.add(temp);
		}
		return data;
	}

	/**
	 * Same rebuild as openChooserPV, without hiding settings, opening the drawer or tracking.
	 * deleteProfile calls it so that row indices match the shortened list.
	 */
	public void updateChooser() {
		final SlidingDrawer slider = (SlidingDrawer)this.findViewById(R.id.slidingDrawerPV);
		listView = (ListView) slider.findViewById(R.id.pfListView); 
		ArrayList<MyData> dataL = new ArrayList<MyData>();
		dataL = getDataForLV();
		listView.setAdapter(new MyListAdapter(this, R.layout.sliding_menu_row, dataL));
		if (!AppDetails.isTablet) {
			slider.getLayoutParams().width = AppDetails.screenWidth;
		}
	}

	public void openSettings(View view) {
		RelativeLayout settingsButtons = (RelativeLayout)findViewById(R.id.formSettingsPanelFrame);

		// Any state other than GONE, INVISIBLE included, takes the else branch and becomes GONE.
		if (settingsButtons.getVisibility() == View.GONE) {
			settingsButtons.setVisibility(View.VISIBLE);
		} else {
			//Close the panel
			settingsButtons.setVisibility(View.GONE);
		}
	}

	/* openSettingsPanel (view)
	 * 	  Open the settings panel from the button in the settings menu
	 */
	public void openSettingsPanel(View view) {
		//Close the panel
		RelativeLayout settingsButtons = (RelativeLayout)findViewById(R.id.formSettingsPanelFrame);
		settingsButtons.setVisibility(View.GONE);

		// The settings frame is hidden first, so it is already closed when the user returns from
		// SettingsPanel.
		Intent intentC = new Intent(getBaseContext(), SettingsPanel.class);
		startActivity(intentC);
	}

	/* closeFormSettingsFromBlocker (view)
	 * 	  Close the Settings Menu from the blocker view by clicking away
	 */
	public void closeFormSettingsFromBlocker(View view) {
		//Close the panel
		RelativeLayout settingsButtons = (RelativeLayout)findViewById(R.id.formSettingsPanelFrame);
		settingsButtons.setVisibility(View.GONE);

	}

	/**
	 * The view argument is not used, which lets the dialog listeners call this with null.
	 */
	public void openAddPreview(View view) {
		final SlidingDrawer slider = (SlidingDrawer)this.findViewById(R.id.slidingDrawerPV);
		//Open the drawer
		slider.animateOpen();

	}

	public void closeSlidingPanel(View view) {
		final SlidingDrawer slider = (SlidingDrawer)this.findViewById(R.id.slidingDrawerPV);
		//Open the drawer
		slider.animateOpen();
		// Besides the same animateOpen call that openAddPreview makes, this only clears
		// formChooserOpen.
		AppDetails.formChooserOpen = false;

	}

	private void deleteProfile(int position) {

		// Removes by position and then saves the app data. The remaining apps shift down, so
		// deleting row 1 of 3 turns the old row 2 into row 1.
		AppDetails.loadingController.deleteProfile(position);
		BaseViewActivity.saveAppData(AppDetails.appContext);

		// With no apps left, the drawer is opened and activeAppId is cleared instead of rebuilding
		// an empty list.
		if (AppDetails.allLoadedApps.size() == 0) {
			final SlidingDrawer slider = (SlidingDrawer) findViewById(R.id.slidingDrawerPV);
			slider.animateOpen();
			AppDetails.activeAppId = "";
		}
		else {
			updateChooser();
		}
	}

	private void refreshProfile(int pos) throws IOException {
		String retryURL = "";
		final String id = AppDetails.loadingController.getAppFromPosClicked(pos);
		// Matches with contains, a substring test, and the last matching profile's origURL wins.
		// If nothing matches, retryURL stays empty.
		for (int i =0; i < AppDetails.designProfiles.size(); i++) {
			if (AppDetails.designProfiles.get(i).uniqueID.contains(id)) {
				retryURL = AppDetails.designProfiles.get(i).origURL;
			}
		}
		AppDetails.isStandard = AppDetails.loadingController.isStandardApp(id);
		AppDetails.isMenuEnabled = AppDetails.loadingController.isMenuEnabled(id);
		// For a non-standard app only a parent app is reloaded; a non-standard app that is not a
		// parent gets only the flag updates and tracking.
		if (!AppDetails.isStandard) {
			Boolean loadingParent = AppDetails.loadingController.isParentApp(id);
			if(loadingParent) {
				AppDetails.loadingParent = true;
				AppDetails.freshLoadParent = true;
				// Children are cleared before the parent reloads so the list is rebuilt from the
				// fresh load.
				AppDetails.allChildren.clear();
				//Close the panel
				final SlidingDrawer slider = (SlidingDrawer) AppForm.this.findViewById(R.id.slidingDrawerPV);
				slider.animateClose();
				try {
					PreviewManager.reloadParentApp(id);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		}
		else {
			AppDetails.loadingParent = false;
			try {
				// Standard apps are reloaded from the original URL of the profile found above.
				PreviewManager.addProfile(retryURL);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		// Tracked on every call when trackingOn is set, whichever branch ran and whether or not
		// the reload threw.
		if (AppDetails.trackingOn) {
			eventTracker.trackEvent("preview_refreshed", "Preview Action", "Preview Code: " + id);
		}
	}
}
