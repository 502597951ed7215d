package com.evrelio.nswcaravan;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrelio.nativeapp.FullScreenViewActivity;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.FlipbookPager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Starts the flipbook reader on the stub server's sample as the device does, and touches its views. */
final class FlipbookHarness {

    static final String SAMPLE = "http://samples.publisher.example/flipbooks/sample/";

    private FlipbookHarness() {
    }

    private static ActivityController<FullScreenViewActivity> current;

    /** FullScreenViewActivity started as the device starts it, with the extra "flipbook". */
    static ActivityController<FullScreenViewActivity> start(String flipbook) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullScreenViewActivity.class)
                .putExtra("flipbook", flipbook);
        current = Robolectric.buildActivity(FullScreenViewActivity.class, intent).setup();
        return current;
    }

    /** The reader on the sample, run until the preloader has given way to the pages. */
    static ActivityController<FullScreenViewActivity> open() {
        ActivityController<FullScreenViewActivity> controller = start(SAMPLE);
        waitForPages(controller.get());
        return controller;
    }

    /** Leaves the reader as the device does (pause, stop, destroy); the reader keeps its book in statics until then. */
    static void close() {
        if (current != null && !current.get().isDestroyed()) {
            current.pause().stop().destroy();
        }
        current = null;
    }

    /** Turns the device to landscape: the reader is made again, and run until it shows its pages. */
    static FullScreenViewActivity turnToLandscape(ActivityController<FullScreenViewActivity> controller) {
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        waitForPages(controller.get());
        return controller.get();
    }

    static void waitForPages(final FullScreenViewActivity activity) {
        if (!AppHarness.runUntil(60000, new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.splashContainer).getVisibility() == View.GONE;
            }
        })) {
            throw new AssertionError("the preloader did not give way to the pages");
        }
        idle(1000);
    }

    static void idle(long millis) {
        AppHarness.runUntil(millis, new Callable<Boolean>() {
            public Boolean call() {
                return false;
            }
        });
    }

    static boolean waitFor(long millis, Callable<Boolean> condition) {
        return AppHarness.runUntil(millis, condition);
    }

    static FlipbookPager pager(FullScreenViewActivity activity) {
        return (FlipbookPager) activity.findViewById(R.id.pager);
    }

    /** A finger drag across the view from one x to another, at mid height. */
    static void swipe(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, y, 0));
        idle(1000);
    }

    /** Turns to the next page the way a reader does: a right-to-left drag. */
    static void nextPage(FullScreenViewActivity activity) {
        View p = pager(activity);
        // The pager scrolls while it draws; nothing draws here, so bring it to where it was going.
        p.computeScroll();
        swipe(p, p.getWidth() * 0.9f, p.getWidth() * 0.1f);
        p.computeScroll();
    }

    /** Two fingers moving apart vertically around the view's centre, from one gap to another. */
    static void pinch(View v, float fromGap, float toGap) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, x, y, fromGap, 1));
        v.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, fromGap, 2));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(touch(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE, x, y, fromGap + (toGap - fromGap) * i / 10, 2));
        }
        v.dispatchTouchEvent(touch(t, t + 240, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, toGap, 2));
        v.dispatchTouchEvent(touch(t, t + 250, MotionEvent.ACTION_UP, x, y, toGap, 1));
        idle(1000);
    }

    private static MotionEvent touch(long down, long time, int action, float x, float y, float gap, int fingers) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x;
            coords[i].y = y + (i == 0 ? -gap / 2 : gap / 2);
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, time, action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The item views PageInteractiveGrid laid out on the current page, in the order of bookinfo.xml. */
    static List<View> items(FullScreenViewActivity activity) {
        ViewGroup grid = (ViewGroup) pager(activity).getPage(activity.getCurrentPage() - 1).findViewById(R.id.interactive_grid);
        List<View> out = new ArrayList<View>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            out.add(grid.getChildAt(i));
        }
        return out;
    }

    /** The page numbers whose page views lie on screen in the pager. */
    static List<Integer> pagesOnScreen(FullScreenViewActivity activity) {
        FlipbookPager p = pager(activity);
        p.computeScroll();
        List<Integer> out = new ArrayList<Integer>();
        for (int i = 0; i < activity.getBookInfo().getNumPages(); i++) {
            View v = p.getPage(i);
            if (v != null && v.getRight() - p.getScrollX() > 1 && v.getLeft() - p.getScrollX() < p.getWidth() - 1) {
                out.add(i + 1);
            }
        }
        return out;
    }

    /** All views of a class under a view, shown or not. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<T>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    /** The shown view whose text is exactly the given one, or null. */
    static TextView withText(View root, String text) {
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a view (its click), then lets the main loop run. */
    static void tap(View v) {
        v.performClick();
        idle(500);
    }
}
