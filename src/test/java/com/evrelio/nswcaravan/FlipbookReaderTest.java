package com.evrelio.nswcaravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrelio.nativeapp.FullScreenViewActivity;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.PageInteractiveGrid;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.fragments.VideoPlayerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The flipbook reader on the stub server's six-page sample: E1 open behind the preloader, E2 turn
 * pages (one in portrait, a spread in landscape) and swipe the thumbnail strip open, E3 zoom and
 * reset, E13 sign-in names and saved issues, E14 rotation keeps the page. Two more samples: one
 * whose server lacks optional files and serves a broken page (E1, E8, E9, E12, E13), and a
 * right-to-left one (E2, E14).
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
        // the validation service answers that the server holds no such magazine
        assertEquals("Apologies, the flipbook is not associated with a valid template",
                shadowOf(dialog).getMessage().toString());
        FlipbookHarness.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pagesTurnOneAtATimeInPortraitAndAsSpreadsInLandscape() {
        ActivityController<FullScreenViewActivity> controller = FlipbookHarness.open();
        FullScreenViewActivity activity = controller.get();
        assertEquals(Arrays.asList(1), FlipbookHarness.pagesOnScreen(activity));
        // an upward swipe (above page 1's items) opens the thumbnail strip, a downward one closes it
        View strip = activity.findViewById(R.id.thumbnailsHolder);
        swipeVertically(FlipbookHarness.pager(activity), 0.6f, 0.2f);
        assertEquals(0f, strip.getTranslationY(), 0f);
        swipeVertically(FlipbookHarness.pager(activity), 0.2f, 0.6f);
        assertTrue(strip.getTranslationY() > 0);
        assertEquals(Arrays.asList(1), FlipbookHarness.pagesOnScreen(activity));
        FlipbookHarness.nextPage(activity);
        assertEquals(Arrays.asList(2), FlipbookHarness.pagesOnScreen(activity));

        activity = FlipbookHarness.turnToLandscape(controller);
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

        activity = FlipbookHarness.turnToLandscape(controller);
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
        // the embedded players the reader keeps track of are only those of the pages on screen now
        for (VideoPlayerView player : PageInteractiveGrid.playingVideos) {
            assertTrue(player.getWindowToken() != null);
        }
    }

    /** A finger drag up or down the view at mid width, between fractions of its height. */
    static void swipeVertically(View v, float from, float to) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, v.getHeight() * from, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, v.getHeight() * (from + (to - from) * i / 10), 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, v.getHeight() * to, 0));
        FlipbookHarness.idle(1000);
    }

    @Test
    public void signInTakesAnyNameAndIsKeptBesideAnotherIssue() {
        // another issue was opened first, and its entry saved
        FlipbookHarness.start("http://samples.publisher.example/flipbooks/withdrawn/");
        assertTrue(FlipbookHarness.waitFor(30000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        FlipbookHarness.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        FlipbookHarness.close();

        FullScreenViewActivity activity = FlipbookHarness.open().get();
        assertTrue(activity.getBookInfo().isIssueSaved(activity.getBookInfo().getBookinfoUrl()));
        View login = activity.findViewById(R.id.login_panel);
        FlipbookPageItemsTest.turnTo(activity, 5);
        FlipbookHarness.tap(activity.findViewById(R.id.exit_ad_panel));
        FlipbookPageItemsTest.turnTo(activity, 6);
        assertEquals(View.VISIBLE, login.getVisibility());
        // a name with a character a web address can't hold as it is still reaches the server
        FlipbookPageItemsTest.signIn(activity, "reader|2", "touring2016");
        assertTrue(FlipbookHarness.waitFor(10000, () -> "Invalid Login Details".equals(ShadowToast.getTextOfLatestToast())));
        FlipbookPageItemsTest.signIn(activity, "reader", "touring2016");
        assertTrue(FlipbookHarness.waitFor(10000, () -> login.getVisibility() == View.GONE));

        // the sign-in is kept for this issue: it is checked again without asking
        FlipbookHarness.close();
        activity = FlipbookHarness.open().get();
        FlipbookPageItemsTest.turnTo(activity, 5);
        FlipbookHarness.tap(activity.findViewById(R.id.exit_ad_panel));
        FlipbookPageItemsTest.turnTo(activity, 6);
        FlipbookHarness.idle(3000);
        assertEquals(View.GONE, activity.findViewById(R.id.login_panel).getVisibility());
    }

    static final String EXTRAS = "http://samples.publisher.example/flipbooks/extras/";

    @Test
    public void aBookWithoutItsBannerListOpensAndKeepsItsFilesWhereTheyBelong() {
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
        FullScreenViewActivity activity = FlipbookHarness.start(EXTRAS).get();
        FlipbookHarness.waitForPages(activity);
        String files = activity.getBookInfo().getLocalFilesDirectory() + "files/";
        assertTrue(new File(files + "assets/background/paper.jpg").exists());
        // page 2's large image came broken: it is not kept as if it were downloaded
        assertTrue(new File(files + "pages/large/1.jpg").exists());
        assertFalse(new File(files + "pages/large/2.jpg").exists());

        // page 1's advert opens by itself, though a web link follows it
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_panel).getVisibility());
        FlipbookHarness.tap(activity.findViewById(R.id.exit_ad_panel));
        List<View> items = FlipbookHarness.items(activity);
        assertEquals(2, items.size());
        // the talk, given a relative path, plays from its downloaded file
        FlipbookHarness.tap(items.get(1));
        assertTrue(FlipbookHarness.waitFor(3000,
                () -> !players.isEmpty() && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED));
        assertEquals(Uri.parse("file://" + files + "media/talk.mp3"), players.get(players.size() - 1).getSourceUri());
        FlipbookHarness.tap(activity.findViewById(R.id.audio_close));
    }

    @Test
    public void contentsSearchAndSignInSayWhatTheyCanNotDo() {
        FullScreenViewActivity activity = FlipbookHarness.start(EXTRAS).get();
        FlipbookHarness.waitForPages(activity);
        FlipbookHarness.tap(activity.findViewById(R.id.exit_ad_panel));
        // every contents item is listed, those with a blank or missing page too
        FlipbookFeaturesTest.feature(activity, BookInfo.Feature.CONTENTS);
        assertTrue(FlipbookFeaturesTest.texts(activity).containsAll(Arrays.asList("Cover", "Editor's note", "Notes", "Back page")));
        FlipbookHarness.tap(activity.findViewById(R.id.exit_interactive_popup));
        // the server has no search file: search is not offered as done with no results
        FlipbookFeaturesTest.feature(activity, BookInfo.Feature.SEARCH);
        ((EditText) activity.findViewById(R.id.searchBar)).setText("caravan");
        FlipbookHarness.tap(activity.findViewById(R.id.searchPanelSearchButton));
        assertEquals("Still building search", ShadowToast.getTextOfLatestToast());
        FlipbookHarness.tap(activity.findViewById(R.id.exit_interactive_popup));

        // the sign-in service does not know this publication: the reader is told, not left waiting
        FlipbookPageItemsTest.turnTo(activity, 4);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_panel).getVisibility());
        FlipbookPageItemsTest.signIn(activity, "reader", "touring2016");
        assertTrue(FlipbookHarness.waitFor(10000,
                () -> "Server error - please try again later".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, activity.findViewById(R.id.login_spinner).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_panel).getVisibility());
    }

    /** Turns a right-to-left book on by a page: a left-to-right drag. */
    static void nextPageRightToLeft(FullScreenViewActivity activity) {
        View p = FlipbookHarness.pager(activity);
        p.computeScroll();
        FlipbookHarness.swipe(p, p.getWidth() * 0.1f, p.getWidth() * 0.9f);
        p.computeScroll();
    }

    @Test
    public void aRightToLeftBookRunsEachPagesOwnItemsAndKeepsItsPageOnRotation() {
        ActivityController<FullScreenViewActivity> controller = FlipbookHarness.start("http://samples.publisher.example/flipbooks/rtl/");
        FullScreenViewActivity activity = controller.get();
        FlipbookHarness.waitForPages(activity);
        assertEquals(Arrays.asList(1), FlipbookHarness.pagesOnScreen(activity));
        // the advert of the last page waits for that page
        assertEquals(View.GONE, activity.findViewById(R.id.ad_panel).getVisibility());
        nextPageRightToLeft(activity);
        nextPageRightToLeft(activity);
        assertEquals(Arrays.asList(3), FlipbookHarness.pagesOnScreen(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.ad_panel).getVisibility());
        nextPageRightToLeft(activity);
        assertEquals(Arrays.asList(4), FlipbookHarness.pagesOnScreen(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_panel).getVisibility());
        FlipbookHarness.tap(activity.findViewById(R.id.exit_ad_panel));
        FlipbookHarness.nextPage(activity);
        assertEquals(Arrays.asList(3), FlipbookHarness.pagesOnScreen(activity));

        activity = FlipbookHarness.turnToLandscape(controller);
        assertEquals(Arrays.asList(2, 3), FlipbookHarness.pagesOnScreen(activity));
        // the last page stands alone at the edge, as the first does
        assertEquals(FlipbookHarness.pager(activity).getWidth(), FlipbookHarness.pager(activity).getPage(3).getWidth());
        assertEquals(FlipbookHarness.pager(activity).getWidth(), FlipbookHarness.pager(activity).getPage(0).getWidth());
    }
}
