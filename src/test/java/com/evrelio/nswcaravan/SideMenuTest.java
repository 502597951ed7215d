/*
 * Opens the News section from home and then taps the Road Trips row in the side menu, checking
 * that the pane closes and the sections list scrolls so Road Trips is its first row. The pane
 * slides only as the window is drawn, so settle idles and draws between steps.
 */
package com.evrelio.nswcaravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.evrelio.nswcaravan.activity.BaseViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** B4: a tap on a section in the side menu scrolls the sections to it and closes the menu. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

    @Test
    public void aSideMenuTapScrollsToItsSectionAndClosesThePane() {
        BaseViewActivity activity = HubSectionsTest.startToHome();
        HubSectionsTest.openSection(activity, "News", "Five quiet riverside parks for the winter");
        ListView sections = HubSectionsTest.sectionList(activity);
        // Baseline: the list starts at its top, so a later first position of 2 can only come from
        // the tap.
        assertEquals(0, sections.getFirstVisiblePosition());

        activity.sliding_pane_layout.openPane();
        // Opening only starts the slide; without settling, isOpen may not yet report true.
        settle(activity);
        assertTrue(activity.sliding_pane_layout.isOpen());
        // activity.listView is the side menu's list; the row is matched by its text among the
        // shown rows.
        HubSectionsTest.cellWithText(activity.listView, ListView.class, "Road Trips").performClick();
        settle(activity);

        assertFalse(activity.sliding_pane_layout.isOpen());
        assertEquals(2, sections.getFirstVisiblePosition());
        assertTrue(AppHarness.texts(sections.getChildAt(0)).contains("Along the Kings Highway to the coast"));
    }

    /** Lets the pane's slide run: it moves on as the screen is drawn. */
    private static void settle(BaseViewActivity activity) {
        View decor = activity.getWindow().getDecorView();
        // The decor must already be laid out: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Twenty rounds of 100 ms give the slide about two seconds, with a draw after each round
        // so it can move on.
        for (int i = 0; i < 20; i++) {
            HubSectionsTest.idle(100);
            decor.draw(new Canvas(bitmap));
        }
    }
}
