/*
 * Takes the parent's app chooser into the preview code form, then uses the form's own chooser on
 * the one loaded app. Refresh is checked by a count of profile requests taken before the click and
 * compared after it, while the loaded app count stays at one. Delete raises a confirm dialog;
 * after its positive button, the test polls until both the loaded apps and the design profiles are
 * empty. Reopening the chooser must then give an opened drawer whose list has no rows.
 */
package com.evrelio.nswcaravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.SlidingDrawer;

import com.evrelio.nswcaravan.activity.AppForm;
import com.evrelio.nswcaravan.content.AppDetails;
import com.evrelio.nswcaravan.enterprise.ParentAppView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/**
 * F4, A6, A5: "add preview" in the parent's chooser opens the code form; its chooser refreshes the
 * loaded app from the server and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class AddPreviewTest {

    @Test
    public void addPreviewOpensTheCodeFormWhoseChooserDeletesAnApp() {
        ActivityController<ParentAppView> parentCtl = ParentHarness.startParent(true);
        final ParentAppView parent = parentCtl.get();
        // The chooser has to list the loaded app before Add is tried, so a missing app fails here
        // and not later in the form.
        ParentHarness.click(parent, "Apps");
        assertTrue(ParentHarness.shows(parent, "Loaded apps", "NSW Caravan Guide"));
        ParentHarness.click(parent, "Add");
        // Add finishes the parent, so the form is taken as the next activity started over the
        // parent's controller.
        assertTrue(parent.isFinishing());
        final AppForm form = ParentHarness.over(parentCtl, AppForm.class).get();
        assertTrue(ParentHarness.shows(form, "Enter your 8-character preview code"));

        ParentHarness.click(form, "Apps");
        assertTrue(ParentHarness.shows(form, "NSW Caravan Guide"));
        // Refresh asks the server for the app's profile again; the app stays loaded.
        int requests = ParentHarness.profileRequests("2380");
        form.findViewById(R.id.ch_refresh).performClick();
        assertTrue(ParentHarness.profileRequested("2380", requests));
        // Refresh must not add a second entry for the same app.
        assertEquals(1, AppDetails.allLoadedApps.size());
        ParentHarness.click(form, "Delete");
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        // The day count is matched with \d+, so the assertion holds for any number of days left.
        assertTrue(shadowMessage(sure).matches("This preview has \\d+ days remaining. Delete it\\?"));
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion is not checked at once: runUntil idles the main looper in 100 ms steps for up
        // to 5 s until both static collections are empty.
        assertTrue(AppHarness.runUntil(5000, new Callable<Boolean>() {
            public Boolean call() {
                return AppDetails.allLoadedApps.isEmpty() && AppDetails.designProfiles.isEmpty();
            }
        }));
        ParentHarness.click(form, "Apps");
        assertTrue(AppHarness.runUntil(5000, new Callable<Boolean>() {
            public Boolean call() {
                // After deletion the drawer must still open, and its list must have no child rows.
                return ((SlidingDrawer) form.findViewById(R.id.slidingDrawerPV)).isOpened()
                        && ((ListView) form.findViewById(R.id.pfListView)).getChildCount() == 0;
            }
        }));
    }

    /**
     * Reads the text the dialog was given through its Robolectric shadow, since AlertDialog has no
     * public getter for its message.
     */
    static String shadowMessage(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
    }
}
