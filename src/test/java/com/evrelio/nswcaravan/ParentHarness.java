package com.evrelio.nswcaravan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evrelio.nswcaravan.activity.BaseViewActivity;
import com.evrelio.nswcaravan.content.AppDetails;
import com.evrelio.nswcaravan.enterprise.ParentAppView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/**
 * Starts the production app to its parent view. App 2380's profile is a standard app, so this
 * build shows its parent (ParentAppController asks for app 2380's menu or list) only from saved
 * state: a device that has loaded the app and had the parent open when the launcher last closed
 * restores the parent when the launcher starts again (lastTypeOpened "parent").
 */
final class ParentHarness {

    private ParentHarness() {
    }

    /** The launcher of the second start; it stays paused below the activities it starts. */
    static ActivityController<BaseViewActivity> base;

    static ActivityController<ParentAppView> startParent(boolean menu) {
        ActivityController<BaseViewActivity> first = Robolectric.buildActivity(BaseViewActivity.class).setup();
        final BaseViewActivity home = first.get();
        assertTrue(AppHarness.runUntil(30000, new Callable<Boolean>() {
            public Boolean call() {
                return StartTest.showsHome(home);
            }
        }));
        // The parent was open (in menu or list mode) when the launcher closed. The launcher reads
        // lastTypeOpened back from the saved app data; the saved data has no menu mode, which
        // stays in memory as in a process that kept running.
        AppDetails.lastTypeOpened = "parent";
        AppDetails.isMenuEnabled = menu;
        BaseViewActivity.saveAppData(RuntimeEnvironment.getApplication());
        first.pause().stop().destroy();

        base = Robolectric.buildActivity(BaseViewActivity.class).setup();
        return over(base, ParentAppView.class);
    }

    /** Waits until the activity below starts cls, then shows cls over it. */
    static <T extends Activity> ActivityController<T> over(ActivityController<? extends Activity> below, final Class<T> cls) {
        final Activity from = below.get();
        assertTrue(AppHarness.runUntil(30000, new Callable<Boolean>() {
            public Boolean call() {
                Intent i = shadowOf(from).peekNextStartedActivity();
                return i != null && i.getComponent().getClassName().equals(cls.getName());
            }
        }));
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!below.get().isFinishing()) {
            below.pause().stop();
        }
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** The activity on top has finished: the launcher below comes back to the front. */
    static void backToBase() {
        base.restart().resume();
    }

    /** Runs the app until the screen shows every text. */
    static boolean shows(final Activity activity, final String... texts) {
        boolean ok = AppHarness.runUntil(20000, new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.texts(activity.getWindow().getDecorView()).containsAll(java.util.Arrays.asList(texts));
            }
        });
        if (!ok) {
            System.out.println("=== shows " + AppHarness.texts(activity.getWindow().getDecorView()));
        }
        return ok;
    }

    /** Clicks the shown view (a button, a row) that shows the text. */
    static void click(Activity activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("no " + text + " in " + AppHarness.texts(activity.getWindow().getDecorView()));
        }
        v.performClick();
    }

    private static View find(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) {
            // a label inside a clickable row or button clicks its holder
            while (!v.isClickable() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Runs the app until the stub server has logged more than `before` requests for the app's profile. */
    static boolean profileRequested(final String appId, final int before) {
        return AppHarness.runUntil(10000, new Callable<Boolean>() {
            public Boolean call() {
                return profileRequests(appId) > before;
            }
        });
    }

    /** How many requests for the app's profile the stub server has logged. */
    static int profileRequests(String appId) {
        int n = 0;
        try {
            for (String line : java.nio.file.Files.readAllLines(new java.io.File(System.getProperty("stub.work"), "server.log").toPath())) {
                if (line.startsWith("GET /rest/app/profile/id/" + appId + "?")) {
                    n++;
                }
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return n;
    }

    /** Taps an option of the parent's current page. */
    static void tapOption(ParentAppView parent, String label) {
        ListView list = shownList(parent.getWindow().getDecorView());
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHarness.texts(list.getChildAt(i)).contains(label)) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                return;
            }
        }
        throw new AssertionError("no option " + label + " in " + AppHarness.texts(list));
    }

    private static ListView shownList(View v) {
        if (v.getId() == R.id.sliding_grid && v.isShown()) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = shownList(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }
}
