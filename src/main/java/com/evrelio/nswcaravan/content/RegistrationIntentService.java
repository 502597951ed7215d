package com.evrelio.nswcaravan.content;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

/**
 * Fetches the push token, keeps it in AppDetails.currentGCMToken and registers it with the
 * server. Started by the launcher while it has no token, and by MyInstanceIDListenerService
 * whenever the token is refreshed.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    // GCM sender id (project number) the token is requested for.
    private static final String SENDER_ID = "238023802380";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(SENDER_ID, "GCM", null);
            Log.i(TAG, "GCM Registration Token: " + token);
            AppDetails.currentGCMToken = token;
            // updateGCMdata starts an AsyncTask, so it is run from the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    NotificationsController.updateGCMdata();
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }
}
