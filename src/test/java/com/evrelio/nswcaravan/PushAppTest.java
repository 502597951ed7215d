package com.evrelio.nswcaravan;

import static org.junit.Assert.assertTrue;

import com.evrelio.nswcaravan.activity.BaseViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** G3: after a push that opened the app, a tapped article push still opens its article. */
@RunWith(RobolectricTestRunner.class)
public class PushAppTest {

    @Test
    public void anArticlePushAfterTheAppOpenedFromAPushOpensTheArticle() {
        // The app is not running: the tap starts it, and the loaded profile completes the push's action.
        ActivityController<BaseViewActivity> controller = Robolectric.buildActivity(BaseViewActivity.class,
                PushTest.tap(PushTest.push("Welcome", "New in the app", "{\"type\":\"app\"}"))).setup();
        final BaseViewActivity activity = controller.get();
        assertTrue(AppHarness.runUntil(30000, () -> StartTest.showsHome(activity)));
        controller.newIntent(PushTest.tap(PushTest.push("Dump points", "New dump points on the Newell Highway",
                "{\"type\":\"article\",\"section\":\"101\",\"article\":\"1002\"}")));
        assertTrue(AppHarness.runUntil(10000, () -> PushTest.fragment(activity, "article_reader") != null));
    }
}
