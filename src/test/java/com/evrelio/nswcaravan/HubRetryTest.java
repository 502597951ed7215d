/*
 * Checks that a hub load the server refuses can be retried from its error dialog. The test waits
 * for the home screen, swaps AppDetails.appkey for a refused key and reloads the profile, then
 * waits for an alert dialog. It restores the good key before tapping the dialog's positive button,
 * and waits for five hubs. The key is a shared static, so each step depends on the one before it.
 */
package com.evrelio.nswcaravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evrelio.nswcaravan.activity.BaseViewActivity;
import com.evrelio.nswcaravan.content.AppDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** B2: a hub load the server refuses offers Retry, and Retry loads the hub again. */
@RunWith(RobolectricTestRunner.class)
public class HubRetryTest {

    @Test
    public void retryAfterARefusedHubLoadLoadsItAgain() {
        final BaseViewActivity activity = Robolectric.buildActivity(BaseViewActivity.class).setup().get();
        // Startup is asynchronous, so the test polls for the home screen for up to 30 s instead of
        // asserting at once.
        assertTrue(AppHarness.runUntil(30000, new Callable<Boolean>() {
            public Boolean call() {
                return StartTest.showsHome(activity);
            }
        }));

        // The server refuses a revoked hub key.
        AppDetails.appkey = "revoked";
        AppDetails.homeScreenFragment.loadNewProfile();
        // The return value is not asserted here; assertNotNull below is what fails if no dialog
        // appeared.
        AppHarness.runUntil(15000, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // A refused load leaves the hubs controller empty, not holding stale hubs.
        assertEquals(0, AppDetails.hubsController.count());

        // The key is put back before Retry is tapped, and the test then expects the reload to
        // bring exactly five hubs.
        AppDetails.appkey = "hk2380";
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHarness.runUntil(15000, new Callable<Boolean>() {
            public Boolean call() {
                return AppDetails.hubsController.count() == 5;
            }
        }));
    }
}
