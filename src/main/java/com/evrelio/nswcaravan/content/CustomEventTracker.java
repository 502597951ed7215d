/*
 * Builds a TrackedEvent from an event key, a Google Analytics category, a comma-separated value
 * string and device and app details read from AppDetails, then routes it. On the batched path
 * events accumulate in AppDetails.trackedEventsList. Once the count reaches
 * AppDetails.maxStatsToSend, each queued event becomes a query string and is posted in turn, then
 * the list and count reset. On the Google Analytics path only listed actions are sent, to the app
 * tracker and, in preview mode, also to a global tracker.
 */
package com.evrelio.nswcaravan.content;

import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Sends each event either to the batched Evrelio tracker or to Google Analytics, chosen by
 * AppDetails.evrelioTracking.
 */
public class CustomEventTracker {

	/**
	 * Counts app_started hits sent through Google Analytics by this instance, so each tracker
	 * instance sends that event at most once.
	 */
	private int appStart = 0;

	public void trackEvent(String eventKeyIn, String gaCatIn, String eventValues) {

		String keyIn = "";
		String values = "";
		String appID = AppDetails.activeAppId;
		String uuid 	= AppDetails.uuid;

		// Whole seconds since the epoch; for example, 12,345 ms gives "12".
		Long tsLong = System.currentTimeMillis() / 1000;
		String ts = tsLong.toString();
		String deviceType = "";

		// Tablet is checked first, so a device flagged as both tablet and kindle reports "tablet".
		if (AppDetails.isTablet) {
			deviceType = "tablet";
		} else if (AppDetails.isKindle) {
			deviceType = "kindle";
		} else {
			deviceType = "phone";
		}

		// A null or empty key drops the event before anything is queued or sent.
		if (eventKeyIn == null || eventKeyIn.contentEquals("")) {
			return;
		} else {
			keyIn = eventKeyIn;
		}

		try {
			// Null values become "" so the split in compileEvrelioEvents always has a string to
			// work on.
			if (eventValues == null || eventValues.contentEquals("")) {
				values = "";
			} else {
				values = eventValues;
			}

			TrackedEvent tEvent 		= new TrackedEvent();
			tEvent.key 					= keyIn;
			tEvent.values 				= values;
			tEvent.appID 				= appID;
			tEvent.uuid 				= uuid;
			tEvent.timeStamp 			= ts;
			tEvent.deviceType 			= deviceType;
			tEvent.gaCat				= gaCatIn;

			if (AppDetails.evrelioTracking) {
				// Trigger Evrelio Analytics method
				compileEvrelioEvents(tEvent);
			} else {
				// trigger google analytics method here
				compileGAEvents(tEvent);
			}
			Log.d("EventTracked", "KEY:" + keyIn + " VALUES" + values
					+ " AppID" + appID + " UUID" + uuid);
		} catch (IOException e) {
			// The IOException can come only from the batched post. A failed post skips the reset
			// of the count and list, so the whole batch stays queued and is sent again with the
			// next event.
			e.printStackTrace();
		}
	}

	/**
	 * Fields are package-private and are filled in one by one by trackEvent.
	 */
	public class TrackedEvent {
		String key;
		String values;
		String appID;
		String uuid;
		String timeStamp;
		String deviceType;
		String gaCat;
	}

	private void compileGAEvents(TrackedEvent tEvent) {

		String screenName = AppDetails.googleScreen;
		String eventData = "";
		Log.d("EventData", eventData);

		String action 	= tEvent.key;

		String values = tEvent.values;

		String cat = tEvent.gaCat;

		// Keys not listed here, other than app_started, are dropped. Of the keys the batched path
		// formats, only ext_link_opened, ext_link_closed, device_rotated and app_started are also
		// handled here.
		if (action.contentEquals("item_homescreen_pressed")
				|| action.contentEquals("item_sidepanel_pressed")
				|| action.contentEquals("article_item_pressed")
				|| action.contentEquals("article_via_upnext")
				|| action.contentEquals("section_via_upnext")
				|| action.contentEquals("article_closed_via_button")
				|| action.contentEquals("section_load_more")
				|| action.contentEquals("ext_link_opened")
				|| action.contentEquals("ext_link_closed")
				|| action.contentEquals("article_share_pressed")
				|| action.contentEquals("ext_link_share_pressed")
				|| action.contentEquals("device_rotated")
				|| action.contentEquals("preview_code_loaded")
                || action.contentEquals("preview_code_failed")
                || action.contentEquals("preview_refreshed")
                || action.contentEquals("pressed_preview_help")
                || action.contentEquals("preview_loaded_from_list")
                || action.contentEquals("preview_list_opened")
				) {

			sendGAEvents(cat, action, values, screenName);

		} else if(action.contentEquals("app_started")) {
			if(appStart < 1) {
				sendGAEvents(cat, action, values, screenName);
				appStart ++;
			}
		} else {
			return;
		}
	}

	/**
	 * The event key becomes the action and the raw comma-separated values become the label.
	 */
	private void sendGAEvents(String category, String strData, String label, String screenName) {

		// Casts the Application to GoogleAnalyticsHelper, so AppDetails.baseViewController must
		// already be set.
		Tracker myTracker= ((GoogleAnalyticsHelper) AppDetails.baseViewController
					.getApplication()).getTracker(
						GoogleAnalyticsHelper.TrackerName.APP_TRACKER);

		if (myTracker != null) {
			myTracker.setScreenName(screenName);
			// The app tracker uses googleTrackingID, while the global tracker below uses
			// masterTrackingID.
			myTracker.set("&tid", AppDetails.googleTrackingID);
			myTracker.send(new HitBuilders.EventBuilder()
	                .setCategory(category)
	                .setAction(strData)
	                .setLabel(label)
	                .build());
		}

		Tracker globalTracker= ((GoogleAnalyticsHelper) AppDetails.baseViewController
				.getApplication()).getTracker(
					GoogleAnalyticsHelper.TrackerName.GLOBAL_TRACKER);

		// The global tracker receives a copy only when the app runs as a preview.
		if (AppDetails.isAppPreview() && globalTracker != null) {
			globalTracker.setScreenName(screenName);
			globalTracker.set("&tid", AppDetails.masterTrackingID);
			globalTracker.send(new HitBuilders.EventBuilder()
	                .setCategory(category)
	                .setAction(strData)
	                .setLabel(label)
	                .build());
		}
	}

	/**
	 * Sends a screen view to the app tracker only, with no tracking ID override.
	 */
	private void sendGAScreen(String screenName) {

			Tracker myTracker= ((GoogleAnalyticsHelper) AppDetails.baseViewController
					.getApplication()).getTracker(
						GoogleAnalyticsHelper.TrackerName.APP_TRACKER);

			if (myTracker != null) {
				myTracker.setScreenName(screenName);
				myTracker.send(new HitBuilders.ScreenViewBuilder().build());
			}
	}


	/**
	 * Runs on the calling thread, including the network posts. With maxStatsToSend at 10, the
	 * tenth queued event triggers ten posts, one per event, followed by the reset.
	 */
	private void compileEvrelioEvents(TrackedEvent tEvent) throws IOException {
		AppDetails.trackedEventsList.add(tEvent);
		// Increment number of tracked events and check if we have to
		// send them
		AppDetails.noTrackedEvents = AppDetails.noTrackedEvents + 1;
		// Compare against max value
		if (AppDetails.noTrackedEvents >= AppDetails.maxStatsToSend) {
			// Send stats to server
			String thisVal1 = "";
			// The four slots are declared outside the loop and are overwritten only when a value
			// exists. An event with fewer values keeps the previous event's later slots; for
			// example, "a,b" sets only thisVal1="a" and thisVal2="b".
			String thisVal2 = "";
			String thisVal3 = "";
			String thisVal4 = "";

			String reqValues = "";
			String eventData = "";
			String action = "";

			for (int i = 0; i < AppDetails.noTrackedEvents; i++) {
				action = "";
				eventData = "";
				Log.d("EventData", eventData);

				action 	= AppDetails.trackedEventsList.get(i).key;
				String[] split_text 	= AppDetails.trackedEventsList.get(i).values.split(",");

				// Events may carry fewer comma separated values than are read here
				if(split_text.length > 0) {
					thisVal1		= split_text[0];
				}
				if(split_text.length > 1) {
					thisVal2		= split_text[1];
				}
				if(split_text.length > 2) {
					thisVal3		= split_text[2];
				}
				if(split_text.length > 3) {
					thisVal4		= split_text[3];
				}

				// An action matching none of these branches keeps reqValues from the previous
				// event in the batch.
				if (action.contentEquals("app_started")
						|| action.contentEquals("app_resumed")
						|| action.contentEquals("app_background")
						|| action.contentEquals("app_closed")
						|| action.contentEquals("hs_opened")
						) {
					reqValues = "";
				} else if (action.contentEquals("hs_item_pressed")
						|| action.contentEquals("sp_item_pressed")) {
					reqValues = "&item_name=" + thisVal1
							+ "&item_id=" + thisVal2;
				} else if (action.contentEquals("in_item_pressed")) {
					reqValues = "&item_name=" + thisVal1
							+ "&item_id=" + thisVal2
							+ "&section_id=" + thisVal3
							+ "&section_name=" + thisVal4;
				} else if (action.contentEquals("in_more_articles")) {
					reqValues = "&section_name=" + thisVal1
							+ "&section_id=" + thisVal2;
				} else if (action.contentEquals("in_shared_pressed")) {
					reqValues = "&item_name=" + thisVal1
							+ "&item_section=" + thisVal2;
				} else if (action.contentEquals("sp_opened")
						|| action.contentEquals("sp_closed")) {
					reqValues = "";
				} else if (action.contentEquals("art_up_next")) {
					reqValues = "&old_item_name=" + thisVal1
							+ "&new_item_name=" + thisVal2;
				} else if (action.contentEquals("art_share")) {
					reqValues = "&item_name=" + thisVal1
							+ "&item_id=" + thisVal2;
				} else if (action.contentEquals("art_closed")) {
					reqValues = "&item_name=" + thisVal1
							+ "&item_id=" + thisVal2;
				} else if (action.contentEquals("art_org_link_clicked")) {
					reqValues = "&item_name=" + thisVal1
							+ "&item_url=" + thisVal2;
				} else if (action.contentEquals("art_next_section")) {
					reqValues = "&section_name=" + thisVal1
							+ "&section_id=" + thisVal2
							+ "&next_section_id=" + thisVal3
							+ "&next_section_name=" + thisVal4;
				} else if (action.contentEquals("ext_link_opened")
						|| action.contentEquals("ext_link_closed")) {
					reqValues = "&ext_url=" + thisVal1
							+ "&article_id=" + thisVal2
							+ "&article_name=" + thisVal3;
				} else if (action.contentEquals("device_rotated")) {
					reqValues = "&orientation=" + thisVal1;
				}

				// For art_share with values "X,Y" this gives
				// "&uuid=U&appid=A&deviceType=phone&action=art_share&item_name=X&item_id=Y&time=12".
				eventData = "&uuid="
							+ AppDetails.trackedEventsList.get(i).uuid
							+ "&appid="
							+ AppDetails.trackedEventsList.get(i).appID
							+ "&deviceType="
							+ AppDetails.trackedEventsList.get(i).deviceType
							+ "&action="
							+ AppDetails.trackedEventsList.get(i).key
							+ reqValues + "&time="
							+ AppDetails.trackedEventsList.get(i).timeStamp;
				postEvrelioEvent(eventData);
			}
			// Reached only when every post in the batch succeeded.
			AppDetails.noTrackedEvents = 0;
			AppDetails.trackedEventsList.clear();
		}
	}

	/**
	 * Appends the event data to evreLioTrackerURL as a query string and POSTs with no body. Returns
	 * the response with line breaks removed. A malformed URL leaves completeURL null, and
	 * openConnection then throws NullPointerException.
	 */
	private String postEvrelioEvent(String eventDataIn) throws IOException {
		String url = AppDetails.evreLioTrackerURL;

		URL completeURL = null;

		try {
			completeURL = new URL(url + eventDataIn);

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		HttpURLConnection connection = (HttpURLConnection) completeURL.openConnection();

		String downloadedString = null;
		StringBuilder stringbuilder = new StringBuilder();

		try {
			connection.setRequestProperty("User-Agent", "");
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.connect();

			// For an error status HttpURLConnection throws an IOException here, which propagates
			// to trackEvent.
			InputStream inputStream = connection.getInputStream();

			BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
			String line;

			while ((line = rd.readLine()) != null) {
				stringbuilder.append(line);
			}

			downloadedString = stringbuilder.toString();
		} finally {
			// Disconnects whether or not reading the response succeeded.
			connection.disconnect();
		}

		return downloadedString;
	}
}
