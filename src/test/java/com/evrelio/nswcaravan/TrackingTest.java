/*
 * Taps the Road Trips cell on home and reads the last hit kept by the app's APP_TRACKER. It then
 * turns on evrelioTracking and, over maxStatsToSend rounds, goes back home, confirms that the
 * events log under the stub.work directory has no batch yet, and taps Club. After the last tap the
 * log must hold exactly maxStatsToSend events and the queue must be empty.
 */
package com.evrelio.nswcaravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.evrelio.nswcaravan.activity.BaseViewActivity;
import com.evrelio.nswcaravan.content.AppDetails;
import com.evrelio.nswcaravan.content.GoogleAnalyticsHelper;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * H1: with the profile's analytics id, events are hits on that Google Analytics property; a build
 * with evrelioTracking on queues them and posts each batch of maxStatsToSend to the tracker.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /** The shown cell of an adapter view of the type (home grid, side menu) whose texts include the text. */
    static View cell(View root, Class<?> type, String text) {
        // Only a shown view of the wanted type has its children checked; a child matches when its
        // texts contain the text.
        if (type.isInstance(root) && root.isShown()) {
            ViewGroup list = (ViewGroup) root;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (AppHarness.texts(list.getChildAt(i)).contains(text)) {
                    return list.getChildAt(i);
                }
            }
        }
        // Otherwise, or when no child matched, the search goes depth first through the children
        // and returns the first match.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = cell(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        // tapHome uses the result without a check, so a missing cell ends the test with an
        // exception.
        return null;
    }

    static String events() throws Exception {
        File log = new File(System.getProperty("stub.work"), "events.log");
        // A missing log reads as "", so the loop's "not yet sent" check passes before anything has
        // been posted.
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Taps the home grid's cell for the section, as the user does. */
    static void tapHome(BaseViewActivity activity, String section) {
        View cell = cell(activity.getWindow().getDecorView(), GridView.class, section);
        // cell returns a direct child of the matched grid, so the parent is the grid itself.
        AdapterView<?> grid = (AdapterView<?>) cell.getParent();
        // This goes through the grid's item-click listener as a user tap would, with the position
        // taken from the view.
        grid.performItemClick(cell, grid.getPositionForView(cell), 0);
    }

    @Test
    public void eventsAreAnalyticsHitsOrBatchesPostedToTheTracker() throws Exception {
        final BaseViewActivity activity = Robolectric.buildActivity(BaseViewActivity.class).setup().get();
        assertTrue(AppHarness.runUntil(30000, () -> StartTest.showsHome(activity)));
        tapHome(activity, "Road Trips");
        // Casts the application to reach the same tracker instance the app sent its hit to.
        Tracker tracker = ((GoogleAnalyticsHelper) activity.getApplication())
                .getTracker(GoogleAnalyticsHelper.TrackerName.APP_TRACKER);
        // Hits are appended in the order they are sent, so the last one belongs to the tap just
        // made.
        Map<String, String> hit = tracker.hits.get(tracker.hits.size() - 1);
        assertEquals("UA-2380-1", hit.get("&tid"));
        assertEquals("item_homescreen_pressed", hit.get("&ea"));
        assertEquals("Section id: 103,Section name: Road Trips", hit.get("&el"));

        AppDetails.evrelioTracking = true;
        // This is the fixed part of each posted event, up to its time value, which varies from
        // event to event.
        String sent = "uuid=" + AppDetails.uuid + "&appid=2380&deviceType=phone&action=item_homescreen_pressed&time=";
        // With maxStatsToSend of 3, the checks before taps 1, 2 and 3 find nothing, and the third
        // tap completes the batch.
        for (int i = 1; i <= AppDetails.maxStatsToSend; i++) {
            // Back leaves the section opened by the previous tap, so the grid is shown again.
            activity.onBackPressed();
            assertTrue(AppHarness.runUntil(5000, () -> StartTest.showsHome(activity)));
            assertFalse(events().contains(sent));
            tapHome(activity, "Club");
        }
        // A limit of -1 keeps trailing empty parts, so the count of pieces minus one is the count
        // of occurrences: three events give four pieces.
        assertEquals(AppDetails.maxStatsToSend, events().split(Pattern.quote(sent), -1).length - 1);
        assertEquals(0, AppDetails.trackedEventsList.size());
    }
}
