package com.evrelio.nswcaravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.evrelio.nswcaravan.activity.BaseViewActivity;
import com.evrelio.nswcaravan.content.AppDetails;
import com.evrelio.nswcaravan.content.MyGcmListenerService;
import com.evrelio.nswcaravan.content.RegistrationIntentService;
import com.evrelio.nswcaravan.hubs.HubsArticle;
import com.evrelio.nswcaravan.hubs.ui.HubsExternalLinkWebView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * G1-G3: the device token reaches the server, a push shows a notification, and tapping it opens
 * what it names. The first test (by name) starts the app from a tapped push, so it runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PushTest {

    /** A message as the device hands it to the listener service. */
    static Intent message(String title, String body, String action) {
        Intent message = new Intent(RuntimeEnvironment.getApplication(), MyGcmListenerService.class);
        message.putExtra("from", "238023802380");
        message.putExtra("gcm.notification.title", title);
        message.putExtra("gcm.notification.body", body);
        if (action != null) {
            message.putExtra("action", action);
        }
        return message;
    }

    /** The notification shown last, if any. */
    static Notification shown() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(MyGcmListenerService.NOTIFICATION_ID);
    }

    /** Delivers a message as the device does and returns the notification it shows, if any. */
    static Notification push(String title, String body, String action) {
        Robolectric.buildService(MyGcmListenerService.class, message(title, body, action)).create().startCommand(0, 1);
        return shown();
    }

    /** The intent a tap on the notification sends. */
    static Intent tap(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    static Fragment fragment(BaseViewActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void aTappedPushOpensTheArticleSectionOrPageItNames() {
        // The app is not running: the tap starts the launcher, which opens the article once the hub is in.
        ActivityController<BaseViewActivity> controller = Robolectric.buildActivity(BaseViewActivity.class,
                tap(push("Dump points", "New dump points on the Newell Highway",
                        "{\"type\":\"article\",\"section\":\"101\",\"article\":\"1002\"}"))).setup();
        final BaseViewActivity activity = controller.get();
        assertTrue(AppHarness.runUntil(30000, () -> fragment(activity, "article_reader") != null));
        HubsArticle article = (HubsArticle) fragment(activity, "article_reader").getArguments().getSerializable("article");
        assertEquals("New dump points open on the Newell Highway", article.title);
        activity.onBackPressed();
        assertTrue(AppHarness.runUntil(5000, () -> fragment(activity, "article_reader") == null));

        // Running: a section push scrolls the section list to that section.
        controller.newIntent(tap(push("Road trips", "Three new trips", "{\"type\":\"section\",\"section\":\"103\"}")));
        assertTrue(AppHarness.runUntil(5000, () -> AppHarness.texts(activity.getWindow().getDecorView())
                .contains("Along the Kings Highway to the coast")));

        // A page push opens it in the in-app web view.
        controller.newIntent(tap(push("Rally", "Club rally in June",
                "{\"type\":\"url\",\"url\":\"http://www.publisher.example/rally.html\"}")));
        assertTrue(AppHarness.runUntil(5000, () -> fragment(activity, "ext_article_view") != null));
        assertEquals("http://www.publisher.example/rally.html",
                ((HubsExternalLinkWebView) fragment(activity, "ext_article_view")).stringToLoad);
    }

    @Test
    public void pushShowsANotificationOnlyWithAnAction() {
        assertNull(push("Plain", "No action", null));
        Notification n = push("Dump points", "New dump points on the Newell Highway",
                "{\"type\":\"article\",\"section\":\"101\",\"article\":\"1002\"}");
        assertEquals("Dump points", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New dump points on the Newell Highway", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = tap(n);
        assertEquals(BaseViewActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("article", tap.getStringExtra("actionType"));
        assertEquals("1002", tap.getStringExtra("article"));

        // The running service gets a second push: what that one leaves out is empty, not the first one's
        ServiceController<MyGcmListenerService> service = Robolectric.buildService(MyGcmListenerService.class,
                message("Dump points", "New dump points", "{\"type\":\"article\",\"section\":\"101\",\"article\":\"1002\"}"))
                .create().startCommand(0, 1);
        service.withIntent(message("Rally", "Club rally in June",
                "{\"type\":\"url\",\"url\":\"http://www.publisher.example/rally.html\"}")).startCommand(0, 2);
        tap = tap(shown());
        assertEquals("url", tap.getStringExtra("actionType"));
        assertEquals("", tap.getStringExtra("article"));
        assertEquals("", tap.getStringExtra("section"));
    }

    @Test
    public void startRegistersTheDeviceTokenWithTheServer() throws Exception {
        Robolectric.buildActivity(BaseViewActivity.class).setup();
        // The launcher asked for registration; the device runs the service it started.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (started != null && !RegistrationIntentService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
        final String token = AppDetails.currentGCMToken;
        assertTrue(token.length() > 0);
        final File log = new File(System.getProperty("stub.work"), "tokens.log");
        assertTrue(AppHarness.runUntil(10000, () -> new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
                .contains(" 2380 {\"token\":\"" + token + "\"")));
    }
}
