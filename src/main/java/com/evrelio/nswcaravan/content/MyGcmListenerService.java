/*
 * Receives GCM push messages, pulls the notification text and a JSON action description out of the
 * message bundle, and posts a system notification. Tapping the notification opens BaseViewActivity
 * with the action fields as intent extras. onMessageReceived resets and fills the instance fields,
 * then passes the values it needs to sendNotification. A message without an "action" entry, or
 * whose action is not valid JSON, is only logged and produces no notification.
 */
package com.evrelio.nswcaravan.content;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evrelio.nswcaravan.R;
import com.evrelio.nswcaravan.activity.BaseViewActivity;
import com.google.android.gms.gcm.GcmListenerService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed values are instance fields. Each message clears them first, so a key missing from a later
 * message is empty rather than left over from an earlier one.
 */
public class MyGcmListenerService extends GcmListenerService {

    /**
     * Every notification is posted under this one ID, so a new push replaces any notification from
     * this service still showing.
     */
    public static final int NOTIFICATION_ID = 1000;

    String priority = "";
    String body = "";
    String title = "";
    String clickAction = "";
    String sound = "";
    String soundTwo = "";

    /* action data */
    String actionType = "";
    String appId = "";
    String childApp = "";
    String sectionId = "";
    String articleId = "";
    String url = "";

    NotificationCompat.Builder builder;
    NotificationManager mNotificationManager;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Logs each key with its value and the value's class name, for debugging.
        for (String key : data.keySet()) {
            Object value = data.get(key);
            Log.d("", String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
        }
        priority = body = title = clickAction = sound = soundTwo = "";
        actionType = appId = childApp = sectionId = articleId = url = "";
        try {
            // The GCM library places the notification payload's fields in the bundle under keys
            // prefixed "gcm.notification.". Each one is copied only when present and otherwise
            // stays empty.
            if (data.getString("gcm.notification.body") != null) {
                body = data.getString("gcm.notification.body");
            }
            if (data.getString("gcm.notification.title") != null) {
                title = data.getString("gcm.notification.title");
            }
            if (data.getString("gcm.notification.click_action") != null) {
                clickAction = data.getString("gcm.notification.click_action");
            }
            if (data.getString("gcm.notification.sound") != null) {
                sound = data.getString("gcm.notification.sound");
            }
            if (data.getString("gcm.notification.sound2") != null) {
                soundTwo = data.getString("gcm.notification.sound2");
            }



            if (data.getString("action") != null) {
                // The action arrives as a JSON string inside the bundle. The has checks keep
                // absent keys empty, and getString turns non-string values such as numbers into
                // text.
                JSONObject jObject = new JSONObject(data.getString("action"));
                if (jObject.has("type")) {
                    actionType = jObject.getString("type");
                }
                if (jObject.has("appId")) {
                    appId = jObject.getString("appId");
                }
                if (jObject.has("childApp")) {
                    childApp = jObject.getString("childApp");
                }
                if (jObject.has("section")) {
                    sectionId = jObject.getString("section");
                }
                if (jObject.has("article")) {
                    articleId = jObject.getString("article");
                }
                if (jObject.has("url")) {
                    url = jObject.getString("url");
                }

                String pushData = "body:" + body + ", title: " + title + ", clickAction: " + clickAction + ", sound: " + sound + ", actionType: " + actionType + ", appId:" + appId + ", childApp:" + childApp + ", sectionId: " + sectionId + "articleId:" + articleId;
                Log.d("Push Data: ", pushData);

                Log.d("", "");
                // Only this branch posts a notification, and it passes the values parsed from this
                // message.
                sendNotification(title, body, actionType, appId, childApp, sectionId, articleId, url);
            }
            else {
                Log.d("Error in notification", "No action data");
            }
        } catch (JSONException e) {
            // Malformed action JSON ends handling here, so no notification is shown.
            e.printStackTrace();
        }

    }

    private void sendNotification(String title, String body, String actionType, String appId, String childApp, String sectionId, String articleId, String url) {

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // SINGLE_TOP lets a BaseViewActivity already on top receive the intent through onNewIntent
        // instead of starting a new instance. The pushIntent extra marks the launch as coming from
        // a push.
        Intent myIntent = new Intent(this, BaseViewActivity.class);
        myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        myIntent.putExtra("actionType", actionType);
        myIntent.putExtra("appId", appId);
        myIntent.putExtra("childApp", childApp);
        myIntent.putExtra("section", sectionId);
        myIntent.putExtra("article", articleId);
        myIntent.putExtra("url", url);
        myIntent.putExtra("pushIntent", "Intent");
        myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras. This matches the single notification ID, since only the newest notification can
        // be showing.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notification)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                        .setContentText(body);

        mBuilder.setContentIntent(contentIntent);

        // Auto-cancel removes the notification when the user taps it.
        mBuilder.setAutoCancel(true);
        Notification notDone = mBuilder.build();
        notDone.flags |= Notification.FLAG_AUTO_CANCEL;
        // The notification is built again here. The auto-cancel set by setAutoCancel is already
        // part of this build.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

}
