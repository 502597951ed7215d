package com.evrelio.nswcaravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.evrelio.nswcaravan.activity.BaseViewActivity;
import com.evrelio.nswcaravan.builder.PreviewApp;
import com.evrelio.nswcaravan.enterprise.ParentAppView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * F1, F2: the parent menu shows its question and options; answers walk the question tree and back,
 * and an app option opens its app after an answer that has no options.
 */
@RunWith(RobolectricTestRunner.class)
public class ParentMenuTest {

    @Test
    public void answersWalkTheQuestionTreeAndBack() {
        ParentAppView parent = ParentHarness.startParent(true).get();
        assertTrue(ParentHarness.shows(parent, "Where are you headed?", "The coast", "The outback", "The snow"));
        View back = parent.findViewById(R.id.question_back_arrow);
        assertEquals(View.INVISIBLE, back.getVisibility());

        ParentHarness.tapOption(parent, "The coast");
        assertTrue(ParentHarness.shows(parent, "Which coast guide?", "Coast and Rivers", "Caravan Club"));
        assertEquals(View.VISIBLE, back.getVisibility());

        back.performClick();
        assertTrue(ParentHarness.shows(parent, "The coast", "The outback", "The snow"));
        assertEquals("Where are you headed?", ((TextView) parent.findViewById(R.id.question_button)).getText().toString());
        assertEquals(View.INVISIBLE, back.getVisibility());

        // An answer whose question has no options stays on this level, and an app option of the
        // next level still opens its app after it.
        ParentHarness.tapOption(parent, "The snow");
        assertEquals("No items available for this option", ShadowToast.getTextOfLatestToast());
        ParentHarness.tapOption(parent, "The coast");
        assertTrue(ParentHarness.shows(parent, "Which coast guide?", "Coast and Rivers"));
        ParentHarness.tapOption(parent, "Coast and Rivers");
        assertTrue(parent.isFinishing());
        ParentHarness.backToBase();
        final BaseViewActivity home = ParentHarness.base.get();
        assertTrue(AppHarness.runUntil(20000, new Callable<Boolean>() {
            public Boolean call() {
                return StartTest.splash(home).getVisibility() == View.GONE
                        && AppHarness.texts(home.getWindow().getDecorView()).contains("Beach Parks");
            }
        }));
        assertEquals("Coast and Rivers", PreviewApp.getInstance().getAppName());
    }
}
