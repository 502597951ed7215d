/*
 * Shows a full-screen settings screen whose switches read and write the shared static flags and
 * lists on AppDetails: a global notification switch, article and image cache switches, and one
 * switch per app in AppDetails.appsReadyForNotifications. onCreate builds the rows through
 * getDataForNotifications and MyListAdapter, sets each control to match the current flags, then
 * attaches listeners. Every switch, the row switches included, routes its change to handleSwitch,
 * which picks a branch by view id. Notification changes set the updated flag, and onBackPressed
 * uses it to push the new selection through the notifications controller before closing.
 */
package com.evrelio.nswcaravan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelio.nswcaravan.R;
import com.evrelio.nswcaravan.content.AppDetails;

import java.util.ArrayList;

public class SettingsPanel extends Activity {

	/**
	 * Public static handle to the most recently created instance, assigned in onCreate; nothing
	 * here clears it.
	 */
	public static Activity activity;
	/**
	 * Set true by any notification change in handleSwitch, global or per-app, on or off; cache
	 * switch changes never set it. Read only in onBackPressed.
	 */
	private Boolean updated = false;

	/*GUI*/
	@Override
	 protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  
	  // Window features must be requested before setContentView or Android throws, so these calls
	  // stay ahead of the layout.
	  requestWindowFeature(Window.FEATURE_NO_TITLE);
	  getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	                       WindowManager.LayoutParams.FLAG_FULLSCREEN);
	  setContentView(R.layout.activity_settings_panel);
	  
	  SettingsPanel.activity = this;
	  
	  // Phones ignore the sensor for orientation
	  if(!AppDetails.isTablet && !AppDetails.is7inchTablet && !AppDetails.isKindle){
		  // Only devices matching none of the three tablet flags are locked to NOSENSOR.
		  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	  }
	  
	  ListView lv = (ListView) findViewById(R.id.nsAppListView);
	  // Each row's data carries the app's index in appsReadyForNotifications, which handleSwitch
	  // later reads back through the switch tag. The sliding_menu_row id reaches only the
	  // ArrayAdapter superclass, since getView inflates its own row layout.
	  ArrayList<MyData> dataL = getDataForNotifications();
	  lv.setAdapter(new MyListAdapter(this, R.layout.sliding_menu_row, dataL));
	  
	  if(AppDetails.isTablet){
		  RelativeLayout pnl = (RelativeLayout) findViewById(R.id.settingsLayoutInner);
		  RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pnl.getLayoutParams();
		  lp.setMargins(AppDetails.quickDpToPx(200), 0, AppDetails.quickDpToPx(200), 0);
	  }
	  
	  Switch globalPN = (Switch) findViewById(R.id.tg_notify_enable);
	  Switch articleCacheSwitch = (Switch) findViewById(R.id.tg_article_cache_enable);
	  Switch imageCacheSwitch = (Switch) findViewById(R.id.tg_image_cache_enable);
	  ListView appList = (ListView) findViewById(R.id.nsAppListView);
	  
	  // The per-app list shows only when notifications are on and AppDetails.isStandard is false.
	  // This switch is set before its listener is attached, so opening the screen fires no
	  // handleSwitch call or toast for it.
	  if(AppDetails.enableAllNotifications){
		   globalPN.setChecked(true);
		   if(!AppDetails.isStandard)
		   	appList.setVisibility(View.VISIBLE);
		   else
			appList.setVisibility(View.GONE);
	  }else{
		   globalPN.setChecked(false);
		   appList.setVisibility(View.GONE);
	  }
	  
	  ImageView acOff = (ImageView) findViewById(R.id.article_cache_icon_off);
	  ImageView acOn = (ImageView) findViewById(R.id.article_cache_icon_on);
	  ImageView icOff = (ImageView) findViewById(R.id.image_cache_icon_off);
	  ImageView icOn = (ImageView) findViewById(R.id.image_cache_icon_on);
	  TextView acTV = (TextView) findViewById(R.id.article_Settings_On_Off);
	  TextView icTV = (TextView) findViewById(R.id.image_cache_settings_on_off);
	  
	  if(AppDetails.articleCacheEnabled){
		  acTV.setText("On");
		  acOff.setVisibility(View.GONE);
		  acOn.setVisibility(View.VISIBLE);
		  AppDetails.articleCacheEnabled = true;
	  }else{
		  acTV.setText("Off");
		  acOff.setVisibility(View.VISIBLE);
		  acOn.setVisibility(View.GONE);
		  AppDetails.articleCacheEnabled = false;
	  }
	  
	  if(AppDetails.imageCacheEnabled){
		  icTV.setText("On");
		  icOff.setVisibility(View.GONE);
		  icOn.setVisibility(View.VISIBLE);
		  AppDetails.imageCacheEnabled = true;

	  }else{
		  icTV.setText("Off");
		  icOff.setVisibility(View.VISIBLE);
		  icOn.setVisibility(View.GONE);
		  AppDetails.imageCacheEnabled = false;
	  }

	  /*Handle switch click*/
	  globalPN.setOnCheckedChangeListener(new OnCheckedChangeListener(){
		   @Override
		   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		   {
		    	handleSwitch(buttonView, isChecked);
		   }

	  });
	  articleCacheSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener(){
		   @Override
		   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		   {
		    	handleSwitch(buttonView, isChecked);
		   }

	  });
	  imageCacheSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener(){
		   @Override
		   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		   {
			   handleSwitch(buttonView, isChecked);
		   }

	  });
	  
	  // These setChecked calls run after the listeners are attached, so if a switch's layout
	  // default differs from the flag, handleSwitch runs once and reapplies the same label, icons
	  // and flag value.
	  if(AppDetails.imageCacheEnabled)
		  imageCacheSwitch.setChecked(true);
	  else
		  imageCacheSwitch.setChecked(false);
	  
	  if(AppDetails.articleCacheEnabled)
		  articleCacheSwitch.setChecked(true);
	  else
		  articleCacheSwitch.setChecked(false);
	 
	  
	 }
	 
	 /**
	  * Looks up all label and icon views first, then the switch's id picks which group to update.
	  * The three top switches also write their AppDetails flag; a row switch adds or removes its
	  * app from the notification list.
	  */
	 public void handleSwitch(CompoundButton button, boolean on) 
	 { 
		 TextView ntTV = (TextView) findViewById(R.id.notificationsSettingsOnOff);
		 TextView acTV = (TextView) findViewById(R.id.article_Settings_On_Off);
		 TextView icTV = (TextView) findViewById(R.id.image_cache_settings_on_off);
		 
		 ImageView ntOff = (ImageView) findViewById(R.id.notifications_icon_off);
		 ImageView ntOn = (ImageView) findViewById(R.id.notifications_icon_on);
		 
		 ImageView acOff = (ImageView) findViewById(R.id.article_cache_icon_off);
		 ImageView acOn = (ImageView) findViewById(R.id.article_cache_icon_on);
		 
		 ImageView icOff = (ImageView) findViewById(R.id.image_cache_icon_off);
		 ImageView icOn = (ImageView) findViewById(R.id.image_cache_icon_on);
		 
		 // A row's switch sits directly in its row, so the row's label and icons are found there.
		 View view = (View) button.getParent();
		 
		 // Found in the switch's parent, so they belong to the row that fired; only the tg_enable
		 // case uses them.
		 ImageView tgOff = (ImageView) view.findViewById(R.id.tg_enable_icon_off);
		 ImageView tgOn = (ImageView) view.findViewById(R.id.tg_enable_icon_on);
		 TextView tgTV = (TextView) view.findViewById(R.id.tg_settings_onoff);
		 
		 switch (button.getId()) { 
		 	case R.id.tg_article_cache_enable:
			   
			   if (on){
				   acTV.setText("On");
				   acOff.setVisibility(View.GONE);
				   acOn.setVisibility(View.VISIBLE);
				   AppDetails.articleCacheEnabled = true;
			   } else {
				   acTV.setText("Off");
				   acOff.setVisibility(View.VISIBLE);
				   acOn.setVisibility(View.GONE);
				   AppDetails.articleCacheEnabled = false;
			   }
			   break; 
			   
		 	case R.id.tg_image_cache_enable:
				   
				   if (on){
					   icTV.setText("On");
					   icOff.setVisibility(View.GONE);
					   icOn.setVisibility(View.VISIBLE);
					   AppDetails.imageCacheEnabled = true;
				   } else {
					   icTV.setText("Off");
					   icOff.setVisibility(View.VISIBLE);
					   icOn.setVisibility(View.GONE);
					   AppDetails.imageCacheEnabled = false;
				   }
				   break; 
			   
		 	case R.id.tg_notify_enable: // tg_notify_enable
			   
			   if (on){
				   Toast.makeText(this, ("ON"), Toast.LENGTH_SHORT).show(); 
				   ntTV.setText("On");
				   ntOff.setVisibility(View.GONE);
				   ntOn.setVisibility(View.VISIBLE);
				   AppDetails.enableAllNotifications = true;
				   ListView appList = (ListView) findViewById(R.id.nsAppListView);
				   appList.setVisibility(View.VISIBLE);

				   // Re-adds every ready app whose isNotifcationEnabled() is true, passing true as
				   // the third argument, whereas the row path passes false.
				   for(int i = 0; i < AppDetails.appsReadyForNotifications.size(); i ++){
					   if(AppDetails.appsReadyForNotifications.get(i).isNotifcationEnabled()){
						   String name = AppDetails.appsReadyForNotifications.get(i).getName();
							   String id = AppDetails.appsReadyForNotifications.get(i).getId();
							   AppDetails.addToPNEnabledList(name, id, true);
					   }
				   }
				   updated = true;	
				   
			   } else {
				   Toast.makeText(this, ("OFF"), Toast.LENGTH_SHORT).show(); 
				   ntTV.setText("Off");
				   ntOff.setVisibility(View.VISIBLE);
				   ntOn.setVisibility(View.GONE);
				   AppDetails.enableAllNotifications = false;
				   
				    ListView appList = (ListView) findViewById(R.id.nsAppListView);
				   appList.setVisibility(View.GONE);
				   AppDetails.appsAllowingNotifications.clear();
				   updated = true;	
			   }
			   break; 
			   
		 	case R.id.tg_enable: // tg_enable
		 		
		 		// The tag is the row's index into appsReadyForNotifications, set by getView.
		 		int pos = (Integer)button.getTag();
			   if (on){
				   tgTV.setText("On");
				   tgOff.setVisibility(View.GONE);
				   tgOn.setVisibility(View.VISIBLE);

				   // config storage here
				   AppDetails.addToPNEnabledList(AppDetails.appsReadyForNotifications.get(pos).getName(), AppDetails.appsReadyForNotifications.get(pos).getId(), false);
				   updated = true;
			   } else {
				   tgTV.setText("Off");
				   tgOff.setVisibility(View.VISIBLE);
				   tgOn.setVisibility(View.GONE);
				   
				// config remove storage here
				   AppDetails.removeFromPNEnabledList(AppDetails.appsReadyForNotifications.get(pos).getId());
				   updated = true;
			   }
			   break; 
		 } 
	 }
	 
	 /**
	  * Pairs each ready app's name with its list index, not the app's own id; for example, the
	  * third app gets id 2. An empty list gives an empty adapter.
	  */
	 private ArrayList<MyData> getDataForNotifications() {
		 ArrayList<MyData> data = new ArrayList<MyData>();
				  
		 /*
		  *  Construct appropriate data here
		  */
		  
		 for(int i = 0; i < AppDetails.appsReadyForNotifications.size(); i ++){
			 
			 MyData temp = new MyData(AppDetails.appsReadyForNotifications.get(i).getName(), i);
			 data.add(temp);
		 }
		  
		  return data;
	 }
	 
	// Custom Handling
		private class MyListAdapter extends ArrayAdapter<MyData>{

			private ArrayList<MyData> items;
			
			public MyListAdapter(Context context, int textViewResourceId, ArrayList<MyData> items) {
				super(context, textViewResourceId, items);
				this.items = items;
			}
			
			@SuppressLint("InflateParams")
			@Override
			public View getView(int position, View v, ViewGroup parent) {
				
				// Rows are inflated only when no recycled view is given; a recycled row keeps its
				// old listener, tag and checked state until the lines below overwrite them.
				if (v == null) {
					
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            		
            		// menu Row
            		v = inflater.inflate(R.layout.notifications_menu_row, null);
				}
				
				v.setBackgroundColor(Color.parseColor("#FFFFFF"));
				MyData myData = items.get(position);
				
				LinearLayout enableLt = (LinearLayout) v.findViewById(R.id.tg_enable_layout);
				enableLt.setVisibility(View.VISIBLE);
				
				Switch enableTg = (Switch) v.findViewById(R.id.tg_enable);
				 enableTg.setOnCheckedChangeListener(new OnCheckedChangeListener(){
					    @Override
					    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
					    {
					    	handleSwitch(buttonView, isChecked);
					    }

				 });
				 
				 if (myData != null) {

						TextView tgTextView = (TextView) v.findViewById(R.id.tg_text_view);
						
						if(tgTextView != null){
							tgTextView.setText(myData.getText());
							tgTextView.setTextColor(Color.parseColor("#000000"));
							tgTextView.setTag (myData.getId());
							// Set before setChecked below: if a recycled switch's state changes,
							// its listener fires at once and handleSwitch reads this new tag,
							// adding or removing that app and setting updated.
							enableTg.setTag(myData.getId());
							
							// The data id is a list index, so it is mapped to the app's real id
							// before asking AppDetails whether that app is allowed.
							String checkId = AppDetails.appsReadyForNotifications.get(myData.getId()).getId();
							
							if(AppDetails.isAllowingNotifications(checkId))
								enableTg.setChecked(true);
							else
								enableTg.setChecked(false);
							
						}

						v.setTag (myData.getId());
					}
					
					return v;
				
			}
			
		}
	 
	 private class MyData{
		 
		 private String text;
		 private int id;
		 
		 public MyData(String text, int id) {
			  this.text = text;
			  this.id = id;
			 }
		 
		 public String getText(){
			 return text;
		 }
		 
		 public int getId(){
			 return id;
		 }
	 }
	 
		/*Handle BackPressed*/
		@Override
		public void onBackPressed() {
			//Check selection if changed & notify GCM
			if(updated && AppDetails.isNetworkAvailable(AppDetails.appContext))
				AppDetails.baseViewController.notificationsController.updateGCMdata();

			// Finishes whether or not updateGCMdata ran; it is called only after a notification
			// change and when AppDetails.isNetworkAvailable reports a connection, so a change made
			// offline is not pushed from here.
			finish();
			
		}

}
