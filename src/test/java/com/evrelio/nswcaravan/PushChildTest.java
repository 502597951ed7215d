package com.evrelio.nswcaravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrelio.nswcaravan.activity.BaseViewActivity;
import com.evrelio.nswcaravan.builder.PreviewApp;
import com.evrelio.nswcaravan.enterprise.ParentAppView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** G3 (child): in a child app, tapping a push for another child of the parent opens that child. */
@RunWith(RobolectricTestRunner.class)
public class PushChildTest {

    @Test
    public void aChildPushOpensThatChildThroughTheParent() {
        ParentAppView parent = ParentHarness.startParent(true).get();
        assertTrue(ParentHarness.shows(parent, "The outback"));
        ParentHarness.tapOption(parent, "The outback");
        assertTrue(ParentHarness.shows(parent, "Outback Tracks"));
        ParentHarness.tapOption(parent, "Outback Tracks");
        ParentHarness.backToBase();
        final BaseViewActivity home = ParentHarness.base.get();
        assertTrue(ChildAppTest.showsChildHome(home));
        // The push comes later than the parent's own look for a pushed child, a second after it resumed.
        AppHarness.runUntil(1500, () -> false);

        // The launcher is on top: the tap reaches it as a new intent; it restores the parent, which opens the child.
        ParentHarness.base.newIntent(PushTest.tap(PushTest.push("June rally", "Book for the June rally",
                "{\"type\":\"child\",\"childApp\":\"CLUB0393\"}")));
        final ParentAppView restored = ParentHarness.over(ParentHarness.base, ParentAppView.class).get();
        assertTrue(AppHarness.runUntil(10000, () -> restored.isFinishing()));
        ParentHarness.backToBase();
        assertTrue(ParentHarness.shows(home, "Rallies", "Members", "Back to menu"));
        assertEquals("Caravan Club", PreviewApp.getInstance().getAppName());
    }
}
