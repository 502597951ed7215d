// Stand-in: a plain replacement for Google Play services' GoogleCloudMessaging, a library not
// served here. Only the scope constant used when asking InstanceID for a token.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

	public static final String INSTANCE_ID_SCOPE = "GCM";
}
