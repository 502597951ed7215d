// Stand-in: a plain replacement for Google Play services' InstanceID, a library not served here.
// Only the members the app calls. The token is made on this install (a random UUID kept in
// SharedPreferences) with no network call, and stays the same until the app data is cleared.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

	private static final String PREFS = "com.google.android.gms.iid";
	private final Context context;

	private InstanceID(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String key = "token|" + authorizedEntity + "|" + scope;
		String token = prefs.getString(key, null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			prefs.edit().putString(key, token).commit();
		}
		return token;
	}
}
