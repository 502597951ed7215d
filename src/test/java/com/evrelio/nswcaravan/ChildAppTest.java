package com.evrelio.nswcaravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrelio.nswcaravan.activity.BaseViewActivity;
import com.evrelio.nswcaravan.builder.PreviewApp;
import com.evrelio.nswcaravan.enterprise.ParentAppView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * F3, B5: an app option opens the child app's home screen (the child's code is past its preview
 * end date: a child app loaded from its parent passes the trial check); its return button brings
 * the parent back where it was left, and the same child opens again from there.
 */
@RunWith(RobolectricTestRunner.class)
public class ChildAppTest {

    static boolean showsChildHome(final BaseViewActivity home) {
        return AppHarness.runUntil(20000, new Callable<Boolean>() {
            public Boolean call() {
                return StartTest.splash(home).getVisibility() == android.view.View.GONE
                        && AppHarness.texts(home.getWindow().getDecorView()).containsAll(
                        java.util.Arrays.asList("Track Notes", "Fuel and Water", "Back to menu"));
            }
        });
    }

    @Test
    public void anAppOptionOpensTheChildAndItsReturnButtonTheParent() {
        ParentAppView parent = ParentHarness.startParent(true).get();
        assertTrue(ParentHarness.shows(parent, "The outback"));
        ParentHarness.tapOption(parent, "The outback");
        assertTrue(ParentHarness.shows(parent, "Which outback guide?", "Outback Tracks"));

        ParentHarness.tapOption(parent, "Outback Tracks");
        assertTrue(parent.isFinishing());
        ParentHarness.backToBase();
        BaseViewActivity home = ParentHarness.base.get();
        assertTrue(showsChildHome(home));
        assertEquals("Outback Tracks", PreviewApp.getInstance().getAppName());

        home.findViewById(R.id.parent_home_frame).performClick();
        parent = ParentHarness.over(ParentHarness.base, ParentAppView.class).get();
        assertTrue(ParentHarness.shows(parent, "Which outback guide?", "Outback Tracks", "Caravan Club"));

        ParentHarness.tapOption(parent, "Outback Tracks");
        ParentHarness.backToBase();
        assertTrue(showsChildHome(home));
    }
}
