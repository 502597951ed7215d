/*
 * Launches BaseViewActivity as on a cold start and waits up to 30 s for the home screen. It then
 * checks that the splash played its end animation, checks the first design profile's app id and
 * the hub count, and looks for three section titles. splash and showsHome are helpers that
 * PushTest, PushAppTest and TrackingTest also use to wait for home.
 */
package com.evrelio.nswcaravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.evrelio.nswcaravan.activity.BaseViewActivity;
import com.evrelio.nswcaravan.content.AppDetails;
import com.evrelio.nswcaravan.enterprise.SplashScreenView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** A1: the production app starts behind its splash, fetches its profile and shows the hub's sections. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Looks only at the direct children of baseView and returns the first SplashScreenView, or
     * null when none is attached.
     */
    static SplashScreenView splash(BaseViewActivity activity) {
        ViewGroup base = (ViewGroup) activity.findViewById(R.id.baseView);
        for (int i = 0; i < base.getChildCount(); i++) {
            if (base.getChildAt(i) instanceof SplashScreenView) {
                return (SplashScreenView) base.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Home needs both things: the splash set to GONE and "News" among the window's texts.
     */
    static boolean showsHome(BaseViewActivity activity) {
        return splash(activity).getVisibility() == View.GONE
                && AppHarness.texts(activity.getWindow().getDecorView()).contains("News");
    }

    @Test
    public void startsToTheHomeGridOfTheHubSections() {
        final BaseViewActivity activity = Robolectric.buildActivity(BaseViewActivity.class).setup().get();

        // The assert requires runUntil to see true within 30 000 ms of polling.
        assertTrue(AppHarness.runUntil(30000, new Callable<Boolean>() {
            public Boolean call() {
                return showsHome(activity);
            }
        }));
        // The splash ran its loading to the end before it went away.
        assertTrue(splash(activity).endAnimationBeingPerformed);
        // This is the same app id that appears in PushTest's token log line and in the appid=2380
        // event text in TrackingTest.
        assertEquals("2380", AppDetails.designProfiles.get(0).app_id);
        assertTrue(AppHarness.texts(activity.getWindow().getDecorView()).containsAll(
                java.util.Arrays.asList("News", "Videos", "Road Trips")));
        // The hub controller holds five entries, although only three section titles are checked on
        // screen.
        assertEquals(5, AppDetails.hubsController.count());
    }
}
