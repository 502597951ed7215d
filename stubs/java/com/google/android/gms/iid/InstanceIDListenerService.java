// Stand-in: a plain replacement for Google Play services' InstanceIDListenerService, a library
// not served here. Only the members the app calls. Starting the service stands for a token
// refresh, which calls onTokenRefresh().
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

	public void onTokenRefresh() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onTokenRefresh();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
