/*
 * Starts the launcher online and then offline, checking that the offline start shows the home
 * screen from saved data and is refused once the saved last-update time is 15 days old. Between
 * starts, newProcess ends the launcher and puts AppDetails' static fields back to the values
 * recorded at the start of the test. This imitates a new process while the shared preferences and
 * saved files stay. The recording must come before the first start, because newProcess can only
 * restore what is in fresh.
 */
package com.evrelio.nswcaravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evrelio.nswcaravan.activity.BaseViewActivity;
import com.evrelio.nswcaravan.content.AppDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A7: a start with the network off shows the home screen from what the last online start saved,
 * and refuses once the last online start is older than the 14-day offline limit.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineStartTest {

    /** AppDetails' statics as a new process has them. */
    private final Map<Field, Object> fresh = new HashMap<Field, Object>();

    /** Ends the launcher and gives AppDetails its first values back, as when the app's process is gone. */
    private void newProcess(ActivityController<BaseViewActivity> launcher) throws Exception {
        // The launcher goes through pause, stop and destroy, as when it is closed.
        launcher.pause().stop().destroy();
        for (Map.Entry<Field, Object> e : fresh.entrySet()) {
            Object v = e.getValue();
            // A recorded collection is the same object the app has since filled, so a new empty
            // instance of its class is set instead. That needs a public no-argument constructor.
            // Any other value is set back as recorded.
            e.getKey().set(null, v instanceof Collection ? v.getClass().newInstance() : v);
        }
    }

    private static ActivityController<BaseViewActivity> start() {
        return Robolectric.buildActivity(BaseViewActivity.class).setup();
    }

    @Test
    public void offlineStartShowsTheSavedHomeUntilTheOfflineLimit() throws Exception {
        // Only static, non-final fields are recorded, since final ones cannot be set back.
        // setAccessible lets private fields be read now and set later.
        for (Field f : AppDetails.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                f.setAccessible(true);
                fresh.put(f, f.get(null));
            }
        }
        ActivityController<BaseViewActivity> online = start();
        // The online start may take up to 30 seconds to reach the home screen and save what the
        // offline start needs.
        assertTrue(AppHarness.runUntil(30000, () -> StartTest.showsHome(online.get())));
        newProcess(online);

        Context app = RuntimeEnvironment.getApplication();
        // The connectivity service now reports a Wi-Fi network that is disconnected, so the next
        // start sees no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.DISCONNECTED));
        ActivityController<BaseViewActivity> offline = start();
        assertTrue(AppHarness.runUntil(30000, () -> StartTest.showsHome(offline.get())));
        // The offline flag is set, and the restored first design profile belongs to app 2380, so
        // the home screen came from saved data.
        assertTrue(AppDetails.loadOfflineApp);
        assertEquals("2380", AppDetails.designProfiles.get(0).app_id);

        // Fifteen days later, still offline.
        newProcess(offline);
        // Sets last_update back 15 days, which is 15 × 86,400,000 = 1,296,000,000 ms and one day
        // past the 14-day limit. commit writes it synchronously before the next start reads it.
        app.getSharedPreferences("tdi.tdiapps2380.prefs", Context.MODE_PRIVATE).edit()
                .putLong("last_update", System.currentTimeMillis() - 15 * 86400000L).commit();
        BaseViewActivity refused = start().get();
        // The refusal appears as an alert dialog, and the home screen must not appear with it.
        assertTrue(AppHarness.runUntil(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The app needs an internet connection to stay up to date!", shadowOf(dialog).getMessage().toString());
        assertFalse(StartTest.showsHome(refused));
    }
}
