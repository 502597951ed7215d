/*
 * Drives the parent view in list mode through settings, the app chooser and reopening its app.
 * ParentHarness restores the parent over a second launcher and keeps that launcher in
 * ParentHarness.base. Each screen the parent starts is built over it, and restart then resume
 * stands for returning to the parent. drawer waits for the chooser drawer to open or close. The
 * stub server's request log shows that the chooser's refresh reached the server.
 */
package com.evrelio.nswcaravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SlidingDrawer;
import android.widget.Switch;
import android.widget.TextView;

import com.evrelio.nswcaravan.activity.BaseViewActivity;
import com.evrelio.nswcaravan.activity.SettingsPanel;
import com.evrelio.nswcaravan.builder.PreviewApp;
import com.evrelio.nswcaravan.content.AppDetails;
import com.evrelio.nswcaravan.enterprise.ParentAppView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/**
 * F1 (list mode), F4, A8, A6, A4: the parent lists its child apps; its settings switches change
 * and stay changed; its chooser lists the loaded app, refreshes it from the server and turns the
 * refresh icon, closes, and reopens the app, whose home screen reloads.
 */
@RunWith(RobolectricTestRunner.class)
public class ParentChooserTest {

    /**
     * Runs the app for up to five seconds until the parent's sliding drawer is open (open is true)
     * or closed (open is false). Returns false if the drawer never reaches that state.
     */
    static boolean drawer(final ParentAppView parent, final boolean open) {
        return AppHarness.runUntil(5000, new Callable<Boolean>() {
            public Boolean call() {
                return ((SlidingDrawer) parent.findViewById(R.id.parent_sliding_drawer)).isOpened() == open;
            }
        });
    }

    @Test
    public void settingsAndTheChooserOfTheParent() {
        final ActivityController<ParentAppView> parentCtl = ParentHarness.startParent(false);
        final ParentAppView parent = parentCtl.get();
        assertTrue(ParentHarness.shows(parent, "Coast and Rivers", "Outback Tracks", "Caravan Club"));
        // In list mode the question button is not shown.
        assertFalse(parent.findViewById(R.id.question_button).isShown());

        ParentHarness.click(parent, "Settings");
        SettingsPanel settings = ParentHarness.over(parentCtl, SettingsPanel.class).get();
        ((Switch) settings.findViewById(R.id.tg_article_cache_enable)).performClick();
        ((Switch) settings.findViewById(R.id.tg_notify_enable)).performClick();
        // After one tap each, both setting labels read Off.
        assertEquals("Off", ((TextView) settings.findViewById(R.id.article_Settings_On_Off)).getText().toString());
        assertEquals("Off", ((TextView) settings.findViewById(R.id.notificationsSettingsOnOff)).getText().toString());
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        // Settings has finished, so the parent is restarted and resumed as it would be when it
        // comes back to the front.
        parentCtl.restart().resume();
        ParentHarness.click(parent, "Settings");
        settings = ParentHarness.over(parentCtl, SettingsPanel.class).get();
        // The reopened settings must show the same values, which proves the changes were kept. The
        // shared article-cache flag is off as well.
        assertEquals("Off", ((TextView) settings.findViewById(R.id.article_Settings_On_Off)).getText().toString());
        assertFalse(((Switch) settings.findViewById(R.id.tg_notify_enable)).isChecked());
        assertEquals(View.GONE, settings.findViewById(R.id.nsAppListView).getVisibility());
        assertFalse(AppDetails.articleCacheEnabled);
        settings.onBackPressed();
        parentCtl.restart().resume();

        ParentHarness.click(parent, "Apps");
        assertTrue(drawer(parent, true));
        assertTrue(ParentHarness.shows(parent, "NSW Caravan Guide"));
        final View refresh = parent.findViewById(R.id.ch_refresh);
        // The stub server's count of profile requests for app 2380 is taken before the tap, so the
        // check after it counts only requests that follow the tap.
        int requests = ParentHarness.profileRequests("2380");
        refresh.performClick();
        assertTrue(ParentHarness.profileRequested("2380", requests));
        // The tap also turns the refresh icon, and the wait ends once its rotation is exactly 360
        // degrees.
        assertTrue(AppHarness.runUntil(5000, new Callable<Boolean>() {
            public Boolean call() {
                return refresh.getRotation() == 360f;
            }
        }));
        ParentHarness.click(parent, "Close");
        assertTrue(drawer(parent, false));

        // Reopening the app brings the launcher to the front with the app's home screen.
        ParentHarness.click(parent, "Apps");
        assertTrue(drawer(parent, true));
        ParentHarness.click(parent, "NSW Caravan Guide");
        Intent reorder = shadowOf(parent).getNextStartedActivity();
        assertEquals(BaseViewActivity.class.getName(), reorder.getComponent().getClassName());
        // The flags equal FLAG_ACTIVITY_REORDER_TO_FRONT alone, so the existing launcher is
        // brought forward instead of a new one being created.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, reorder.getFlags());
        parentCtl.pause().stop();
        // The launcher kept in base receives the intent through newIntent, as a reordered activity
        // would, and then resumes.
        ParentHarness.base.restart().newIntent(reorder).resume();
        final BaseViewActivity home = ParentHarness.base.get();
        assertTrue(AppHarness.runUntil(20000, new Callable<Boolean>() {
            public Boolean call() {
                return StartTest.showsHome(home);
            }
        }));
        // The app name and the hidden parent frame show that the launcher now runs the chosen app,
        // not the parent.
        assertEquals("NSW Caravan Guide", PreviewApp.getInstance().getAppName());
        assertFalse(home.findViewById(R.id.parent_home_frame).isShown());
    }
}
