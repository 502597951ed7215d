/*
 * Starts RegistrationIntentService, with no extras, each time the system reports that the instance
 * ID token has been refreshed.
 */
package com.evrelio.nswcaravan.content;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
