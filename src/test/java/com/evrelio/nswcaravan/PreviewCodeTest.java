package com.evrelio.nswcaravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.evrelio.nswcaravan.activity.AppForm;
import com.evrelio.nswcaravan.activity.BaseViewActivity;
import com.evrelio.nswcaravan.builder.PreviewApp;
import com.evrelio.nswcaravan.content.AppDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * A3, A2 in a preview build, which starts on the code form: the help button opens the browser; a
 * code the server doesn't know is refused and leaves no profile behind, a preview code whose end
 * date has passed loads its profile and is refused as expired, and a mistyped code the server has
 * no answer for is not taken for the code before it.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewCodeTest {

    @Test
    public void theCodeFormRefusesUnknownAndExpiredCodes() {
        // The preview build: it starts on the code form while no app is loaded.
        AppDetails.previewBuild = true;
        ActivityController<BaseViewActivity> base = Robolectric.buildActivity(BaseViewActivity.class).setup();
        AppForm form = ParentHarness.over(base, AppForm.class).get();

        ParentHarness.click(form, "Help");
        Intent help = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://www.publisher.example/app-portal-instructions.html", help.getDataString());

        ((EditText) form.findViewById(R.id.txtPin)).setText("NOSUCH24");
        ParentHarness.click(form, "Load app");
        assertTrue(form.isFinishing());
        assertTrue(AppHarness.runUntil(15000, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        }));
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No app was found for that code.", shadowOf(retry).getMessage().toString());
        assertTrue(AppDetails.designProfiles.isEmpty());
        retry.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        form = ParentHarness.over(base, AppForm.class).get();

        ((EditText) form.findViewById(R.id.txtPin)).setText("TOURS024");
        ParentHarness.click(form, "Load app");
        form = ParentHarness.over(base, AppForm.class).get();
        assertEquals("This app preview has expired.", ShadowToast.getTextOfLatestToast());
        assertFalse("Coastal Tours".equals(PreviewApp.getInstance().getAppName()));
        assertTrue(AppDetails.allLoadedApps.isEmpty());

        ((EditText) form.findViewById(R.id.txtPin)).setText("TOURS-24");
        ParentHarness.click(form, "Load app");
        assertTrue(AppHarness.runUntil(15000, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != retry;
            }
        }));
        assertEquals("The server sent an invalid response.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
