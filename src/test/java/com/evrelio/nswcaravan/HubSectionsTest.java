/*
 * Drives the launcher from its home grid into a hub section and back. startToHome waits for home,
 * then openSection finds the grid cell showing a section name. It clicks that cell through its
 * adapter view and waits until the first card's text appears. The test then checks that the hubs
 * fragment replaced the home container and that Back removes it again. Texts are read through
 * AppHarness.texts, and every wait goes through AppHarness.runUntil with a deadline.
 */
package com.evrelio.nswcaravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.evrelio.nswcaravan.activity.BaseViewActivity;
import com.evrelio.nswcaravan.hubs.ui.HubsArticleViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** B3: a home section opens the hub's sections on its cards, and Back returns home. */
@RunWith(RobolectricTestRunner.class)
public class HubSectionsTest {

    /** Starts the launcher and waits for the home grid of sections. */
    static BaseViewActivity startToHome() {
        // setup() takes the activity through create, start and resume before the wait begins.
        final BaseViewActivity activity = Robolectric.buildActivity(BaseViewActivity.class).setup().get();
        assertTrue(AppHarness.runUntil(30000, new Callable<Boolean>() {
            public Boolean call() {
                return StartTest.showsHome(activity);
            }
        }));
        return activity;
    }

    /**
     * The condition never holds, so runUntil can only stop at its time limit; callers use this to
     * let pending work run for a fixed time.
     */
    static void idle(long millis) {
        AppHarness.runUntil(millis, new Callable<Boolean>() {
            public Boolean call() {
                return false;
            }
        });
    }

    /**
     * It succeeds only once every given text is present together under root; each one alone is not
     * enough.
     */
    static boolean waitFor(long millis, final View root, final String... texts) {
        return AppHarness.runUntil(millis, new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.texts(root).containsAll(Arrays.asList(texts));
            }
        });
    }

    /** The shown cell of a shown adapter view of the given type whose texts include the text. */
    static View cellWithText(View root, Class<?> type, String text) {
        // A hidden view and its whole subtree are skipped, so a cell in a container that is not
        // shown is never returned.
        if (!root.isShown()) {
            return null;
        }
        // Only direct children of a matching adapter view are tested. These are the cells
        // currently laid out, so rows scrolled out of view are not found.
        if (type.isInstance(root)) {
            AdapterView<?> list = (AdapterView<?>) root;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (AppHarness.texts(list.getChildAt(i)).contains(text)) {
                    return list.getChildAt(i);
                }
            }
        }
        // The search is depth first in child order and returns the first match. It also descends
        // into adapter views, so nested lists are searched after their parent's own cells.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = cellWithText(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the cell of an adapter view of the type (home grid, article cards) that shows the text. */
    static void tap(View root, Class<?> type, String text) {
        // The text must be on a shown cell. A null result here would fail at the next line.
        View cell = cellWithText(root, type, text);
        // cellWithText only returns direct children of an adapter view, so the parent is always
        // that adapter view.
        AdapterView<?> grid = (AdapterView<?>) cell.getParent();
        int pos = grid.getPositionForView(cell);
        // performItemClick runs the same item click listener a real tap would, with the cell's
        // adapter position and id.
        grid.performItemClick(cell, pos, grid.getItemIdAtPosition(pos));
    }

    /** Opens a section from the home grid and waits for its cards. */
    static void openSection(BaseViewActivity activity, String section, String firstCard) {
        View decor = activity.getWindow().getDecorView();
        tap(decor, GridView.class, section);
        // Opening the section is asynchronous, so the wait keys on the expected first card's text
        // rather than on a delay.
        assertTrue(waitFor(10000, decor, firstCard));
    }

    static ListView sectionList(BaseViewActivity activity) {
        return (ListView) activity.findViewById(R.id.hubs_section_list);
    }

    @Test
    public void aHomeSectionOpensTheHubOnItsCardsAndBackReturnsHome() {
        BaseViewActivity activity = startToHome();
        View decor = activity.getWindow().getDecorView();
        openSection(activity, "Road Trips", "Along the Kings Highway to the coast");

        assertEquals(View.GONE, activity.findViewById(R.id.home_container).getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("hubs") instanceof HubsArticleViewFragment);
        // The section list opens scrolled so that position 2 is its first visible row.
        assertEquals(2, sectionList(activity).getFirstVisiblePosition());
        assertTrue(AppHarness.texts(decor).containsAll(Arrays.asList("Road Trips", "Outback loop from Dubbo",
                "High country in autumn", "The northern rivers slowly")));

        // Half a second of idle follows because the fragment is removed asynchronously, and the
        // visibility checks would otherwise see the old state.
        activity.onBackPressed();
        idle(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_container).getVisibility());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("hubs"));
        assertTrue(AppHarness.texts(decor).containsAll(Arrays.asList("News", "Videos", "Road Trips")));
    }
}
