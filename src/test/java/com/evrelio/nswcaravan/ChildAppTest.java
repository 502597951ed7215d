package com.evrelio.nswcaravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.evrelio.nswcaravan.activity.BaseViewActivity;
import com.evrelio.nswcaravan.activity.SettingsPanel;
import com.evrelio.nswcaravan.builder.PreviewApp;
import com.evrelio.nswcaravan.enterprise.ParentAppView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/**
 * F3, B5, A8: an app option opens the child app's home screen (the child's code is past its preview
 * end date: a child app loaded from its parent passes the trial check); its return button brings
 * the parent back where it was left, whose settings list the child with its own notification
 * switch, and the same child opens again from there.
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
        ActivityController<ParentAppView> parentCtl = ParentHarness.over(ParentHarness.base, ParentAppView.class);
        parent = parentCtl.get();
        assertTrue(ParentHarness.shows(parent, "Which outback guide?", "Outback Tracks", "Caravan Club"));

        // The child's row in the settings shows its switch's state, as the switch changes.
        ParentHarness.click(parent, "Settings");
        SettingsPanel settings = ParentHarness.over(parentCtl, SettingsPanel.class).get();
        ListView apps = (ListView) settings.findViewById(R.id.nsAppListView);
        assertTrue(ParentHarness.shows(settings, "Outback Tracks"));
        View row = apps.getChildAt(0);
        Switch own = (Switch) row.findViewById(R.id.tg_enable);
        for (int i = 0; i < 2; i++) {
            own.performClick();
            String state = own.isChecked() ? "On" : "Off";
            assertEquals(state, ((TextView) row.findViewById(R.id.tg_settings_onoff)).getText().toString());
            assertEquals(View.VISIBLE, row.findViewById(own.isChecked() ? R.id.tg_enable_icon_on : R.id.tg_enable_icon_off).getVisibility());
        }
        settings.onBackPressed();
        parentCtl.restart().resume();

        ParentHarness.tapOption(parent, "Outback Tracks");
        ParentHarness.backToBase();
        assertTrue(showsChildHome(home));
    }
}
