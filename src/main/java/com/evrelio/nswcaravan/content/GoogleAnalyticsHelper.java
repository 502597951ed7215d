package com.evrelio.nswcaravan.content;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application class. It gives AppDetails its context and hands out one Google Analytics
 * tracker per kind: the app's own property (AppDetails.googleTrackingID, from the profile) and the
 * master property (AppDetails.masterTrackingID), which only preview builds send to.
 */
public class GoogleAnalyticsHelper extends Application {

	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER
	}

	private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	@Override
	public void onCreate() {
		super.onCreate();
		AppDetails.appContext = this;
	}

	/**
	 * Returns null while the property has no id yet. Callers set "&tid" on every hit, so a tracker
	 * made before the profile changed still reaches the right property.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			String id = trackerId == TrackerName.APP_TRACKER ? AppDetails.googleTrackingID : AppDetails.masterTrackingID;
			if (id == null || id.length() == 0) {
				return null;
			}
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(id));
		}
		return mTrackers.get(trackerId);
	}
}
