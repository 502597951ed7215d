// Stand-in: a plain replacement for Google Play services' analytics Tracker, a library not served
// here. Only the members the app calls. send() sends nothing: each hit (the tracker's values set
// so far, then the hit's own) is kept in the public list hits, the last 100, for tests to read.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
	private final Map<String, String> values = new HashMap<String, String>();

	Tracker(String trackingId) {
		values.put("&tid", trackingId);
	}

	public void setScreenName(String screenName) {
		set("&cd", screenName);
	}

	public void set(String key, String value) {
		values.put(key, value);
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(values);
		hit.putAll(params);
		synchronized (hits) {
			hits.add(hit);
			if (hits.size() > 100) {
				hits.remove(0);
			}
		}
	}
}
