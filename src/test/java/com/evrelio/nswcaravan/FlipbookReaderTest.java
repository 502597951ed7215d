package com.evrelio.nswcaravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrelio.nativeapp.FullScreenViewActivity;
import com.evrelio.nativeapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The flipbook reader on the stub server's six-page sample: E1 open behind the preloader, E2 turn
 * pages (one in portrait, a spread in landscape), E3 zoom and reset, E14 rotation keeps the page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlipbookReaderTest {

    @After
    public void leaveTheReader() {
        FlipbookHarness.close();
    }

    static int imageWidthOfPage(FullScreenViewActivity activity, int page) {
        ImageView image = (ImageView) FlipbookHarness.pager(activity).getPage(page - 1).findViewById(R.id.pageImageView);
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void opensBehindThePreloaderThenShowsTheFirstPage() {
        FullScreenViewActivity activity = FlipbookHarness.start(FlipbookHarness.SAMPLE).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashContainer).getVisibility());
        assertTrue(Arrays.asList("Loading ...", "Reading data...", "Reading content...", "Downloading Assets...")
                .contains(((TextView) activity.findViewById(R.id.loadingText)).getText().toString()));

        FlipbookHarness.waitForPages(activity);
        assertEquals(6, activity.getBookInfo().getNumPages());
        assertEquals(1, activity.getCurrentPage());
        // the phone's copy of the 768 px page, written from the large image at a third of its size
        assertEquals(256, imageWidthOfPage(activity, 1));
    }

    @Test
    public void aFlipbookTheServerDoesNotHaveEndsAtTheErrorDialog() {
        FullScreenViewActivity activity = FlipbookHarness.start("http://samples.publisher.example/flipbooks/withdrawn/").get();
        assertTrue(FlipbookHarness.waitFor(30000, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        }));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Apologies, the flipbook could not be opened due to an error reading the Bookinfo file",
                shadowOf(dialog).getMessage().toString());
        FlipbookHarness.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pagesTurnOneAtATimeInPortraitAndAsSpreadsInLandscape() {
        ActivityController<FullScreenViewActivity> controller = FlipbookHarness.open();
        FullScreenViewActivity activity = controller.get();
        assertEquals(Arrays.asList(1), FlipbookHarness.pagesOnScreen(activity));
        FlipbookHarness.nextPage(activity);
        assertEquals(Arrays.asList(2), FlipbookHarness.pagesOnScreen(activity));

        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        activity = controller.get();
        FlipbookHarness.waitForPages(activity);
        assertEquals(Arrays.asList(2, 3), FlipbookHarness.pagesOnScreen(activity));
        FlipbookHarness.nextPage(activity);
        assertEquals(Arrays.asList(4, 5), FlipbookHarness.pagesOnScreen(activity));
    }

    @Test
    public void pinchZoomLoadsTheLargePageAndResetZoomHidesItsButton() {
        FullScreenViewActivity activity = FlipbookHarness.open().get();
        View reset = activity.findViewById(R.id.zoomResetButton);
        assertEquals(View.INVISIBLE, reset.getVisibility());

        FlipbookHarness.pinch(FlipbookHarness.pager(activity), 100, 300);
        assertEquals(View.VISIBLE, reset.getVisibility());
        assertEquals(768, imageWidthOfPage(activity, 1));

        FlipbookHarness.tap(reset);
        assertEquals(View.INVISIBLE, reset.getVisibility());
        assertEquals(Arrays.asList(1), FlipbookHarness.pagesOnScreen(activity));
    }

    @Test
    public void rotationKeepsThePageAndStartsOnlyItsOwnItems() {
        ActivityController<FullScreenViewActivity> controller = FlipbookHarness.open();
        FullScreenViewActivity activity = controller.get();
        for (int i = 0; i < 3; i++) {
            FlipbookHarness.nextPage(activity);
        }
        assertEquals(4, activity.getCurrentPage());

        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        activity = controller.get();
        FlipbookHarness.waitForPages(activity);
        assertEquals(Arrays.asList(4, 5), FlipbookHarness.pagesOnScreen(activity));
        // page 5's advert starts by itself once page 5 is on screen
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_panel).getVisibility());
        FlipbookHarness.tap(activity.findViewById(R.id.exit_ad_panel));

        RuntimeEnvironment.setQualifiers("+port");
        controller.recreate();
        activity = controller.get();
        FlipbookHarness.waitForPages(activity);
        assertEquals(Arrays.asList(4), FlipbookHarness.pagesOnScreen(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.ad_panel).getVisibility());
    }
}
