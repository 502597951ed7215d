package com.evrelio.nswcaravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.evrelio.nswcaravan.activity.BaseViewActivity;
import com.evrelio.nswcaravan.builder.PreviewApp;
import com.evrelio.nswcaravan.enterprise.ParentAppView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * F3, B5: an app option opens the child app's home screen (the child's code is past its preview
 * end date, and a child app loaded from its parent passes the trial check); its return button
 * brings the parent back where it was left.
 */
@RunWith(RobolectricTestRunner.class)
public class ChildAppTest {

    static long T0 = System.currentTimeMillis();
    @Test
    public void anAppOptionOpensTheChildAndItsReturnButtonTheParent() {
        ParentAppView parent = ParentHarness.startParent(true).get();
        System.out.println("=== " + (System.currentTimeMillis() - T0) + " step 1");
        assertTrue(ParentHarness.shows(parent, "The outback"));
        System.out.println("=== " + (System.currentTimeMillis() - T0) + " step 2");
        ParentHarness.tapOption(parent, "The outback");
        System.out.println("=== " + (System.currentTimeMillis() - T0) + " step 3");
        assertTrue(ParentHarness.shows(parent, "Which outback guide?", "Outback Tracks"));
        System.out.println("=== " + (System.currentTimeMillis() - T0) + " step 4");

        ParentHarness.tapOption(parent, "Outback Tracks");
        System.out.println("=== " + (System.currentTimeMillis() - T0) + " step 5");
        assertTrue(parent.isFinishing());
        System.out.println("=== " + (System.currentTimeMillis() - T0) + " step 6");
        ParentHarness.backToBase();
        System.out.println("=== " + (System.currentTimeMillis() - T0) + " step 7");
        BaseViewActivity home = ParentHarness.base.get();
        System.out.println("=== " + (System.currentTimeMillis() - T0) + " step 8");
        assertTrue(ParentHarness.shows(home, "Track Notes", "Fuel and Water", "Back to menu"));
        System.out.println("=== " + (System.currentTimeMillis() - T0) + " step 9");
        assertEquals("Outback Tracks", PreviewApp.getInstance().getAppName());
        System.out.println("=== " + (System.currentTimeMillis() - T0) + " step 10");
        assertEquals(View.GONE, StartTest.splash(home).getVisibility());
        System.out.println("=== " + (System.currentTimeMillis() - T0) + " step 11");

        home.findViewById(R.id.parent_home_frame).performClick();
        System.out.println("=== " + (System.currentTimeMillis() - T0) + " step 12");
        parent = ParentHarness.over(ParentHarness.base, ParentAppView.class).get();
        System.out.println("=== " + (System.currentTimeMillis() - T0) + " step 13");
        assertTrue(ParentHarness.shows(parent, "Which outback guide?", "Outback Tracks", "Caravan Club"));
        System.out.println("=== " + (System.currentTimeMillis() - T0) + " step 14");
    }
}
