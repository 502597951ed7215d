/*
 * Drives the flipbook reader on the sample through FlipbookHarness: each test opens it, taps tabs,
 * feature buttons and list entries, and checks the page it lands on and whether the pop-up
 * container is still visible. getCurrentPage counts from 1. The static helpers feature, tapText,
 * texts and popUpShown are the shared steps, and feature always goes through the panel's tab
 * first. Tests that close and reopen the reader check what outlives the activity, and the @After
 * step destroys whichever reader is still open.
 */
package com.evrelio.nswcaravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.evrelio.nativeapp.FullScreenViewActivity;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.FlipbookPager;
import com.evrelio.nativeapp.tdiflipbook.featurepanel.FeaturePanel;
import com.evrelio.nativeapp.tdiflipbook.featurepanel.FeaturePanelItem;
import com.evrelio.nativeapp.tdiflipbook.featurepanel.featurepanels.ContentsPanelListFragment;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The reader's features on the sample: E5 the feature panel, E6 the thumbnails pop-up, E4 the
 * thumbnail strip, E7 bookmarks, E8 contents, E9 search, E10 share.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlipbookFeaturesTest {

    /**
     * Destroying the reader after each test matters because, per FlipbookHarness.close, the reader
     * keeps its book in statics until then, so a leftover reader would carry state into the next
     * test.
     */
    @After
    public void leaveTheReader() {
        FlipbookHarness.close();
    }

    /** Opens the feature panel with its tab and taps the button of a feature. */
    static void feature(FullScreenViewActivity activity, BookInfo.Feature type) {
        // Taps the tab, then searches the panel's children for the matching feature type. Every
        // child is cast to FeaturePanelItem, and only the first match is tapped.
        FlipbookHarness.tap(activity.findViewById(R.id.featureButton));
        FeaturePanel panel = (FeaturePanel) activity.findViewById(R.id.featureHolder);
        for (int i = 0; i < panel.getChildCount(); i++) {
            if (((FeaturePanelItem) panel.getChildAt(i)).getFeatureType() == type) {
                FlipbookHarness.tap(panel.getChildAt(i));
                return;
            }
        }
        // Reached when no child has the type, for instance a feature the book does not enable.
        throw new AssertionError("no button for " + type);
    }

    static void tapText(FullScreenViewActivity activity, String text) {
        // withText finds only a shown TextView whose whole text equals the argument, so hidden
        // views and partial matches give null and fail here.
        View v = FlipbookHarness.withText(activity.getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("\"" + text + "\" is not on screen");
        }
        // The tap goes to the label's parent, the row holding it, not to the label itself.
        FlipbookHarness.tap((View) v.getParent());
    }

    static List<String> texts(FullScreenViewActivity activity) {
        return AppHarness.texts(activity.getWindow().getDecorView());
    }

    static boolean popUpShown(FullScreenViewActivity activity) {
        return activity.findViewById(R.id.popup_container).getVisibility() == View.VISIBLE;
    }

    @Test
    public void featurePanelShowsTheEnabledFeaturesAndTheThumbnailsPopUpJumpsToAPage() {
        FullScreenViewActivity activity = FlipbookHarness.open().get();
        View holder = activity.findViewById(R.id.featurePanel);
        // Before its tab is tapped, the panel sits shifted upward (negative translation); the tab
        // brings it to 0.
        assertTrue(holder.getTranslationY() < 0);

        FlipbookHarness.tap(activity.findViewById(R.id.featureButton));
        assertEquals(0f, holder.getTranslationY(), 0f);
        FeaturePanel panel = (FeaturePanel) activity.findViewById(R.id.featureHolder);
        List<BookInfo.Feature> shown = new ArrayList<BookInfo.Feature>();
        for (int i = 0; i < panel.getChildCount(); i++) {
            shown.add(((FeaturePanelItem) panel.getChildAt(i)).getFeatureType());
        }
        // The panel's order is fixed by this list: THUMBNAILS is at index 1, which is why child 1
        // is tapped next.
        assertEquals(Arrays.asList(BookInfo.Feature.SHARING, BookInfo.Feature.THUMBNAILS, BookInfo.Feature.CONTENTS,
                BookInfo.Feature.SEARCH, BookInfo.Feature.BOOKMARKS), shown);

        FlipbookHarness.tap(panel.getChildAt(1));
        // Choosing a feature slides the panel back up and shows that feature in the pop-up.
        assertTrue(holder.getTranslationY() < 0);
        assertTrue(texts(activity).contains("Thumbnails"));
        GridView grid = (GridView) activity.findViewById(R.id.ft_thumb_grid_view);
        // The sample has six pages with one thumbnail each. Grid child 3 is the fourth thumbnail,
        // so the 1-based current page becomes 4.
        assertEquals(6, grid.getAdapter().getCount());
        FlipbookHarness.tap(grid.getChildAt(3));
        assertEquals(4, activity.getCurrentPage());
        assertFalse(popUpShown(activity));
    }

    @Test
    public void thumbnailStripOpensFromItsTabAndJumpsToATappedPage() {
        FullScreenViewActivity activity = FlipbookHarness.open().get();
        View strip = activity.findViewById(R.id.thumbnailsHolder);
        // The strip starts shifted down (positive translation), its tab brings it to 0, and
        // picking a page slides it back down.
        assertTrue(strip.getTranslationY() > 0);

        FlipbookHarness.tap(activity.findViewById(R.id.thumbnailsButton));
        assertEquals(0f, strip.getTranslationY(), 0f);
        FlipbookPager thumbnails = (FlipbookPager) activity.findViewById(R.id.thumbnailsPager);
        // getPage takes a 0-based index, so page view 3 is page 4.
        FlipbookHarness.tap(thumbnails.getPage(3));
        assertEquals(4, activity.getCurrentPage());
        assertTrue(strip.getTranslationY() > 0);
    }

    @Test
    public void bookmarksAddJumpDeleteAndSurviveARestart() {
        FullScreenViewActivity activity = FlipbookHarness.open().get();
        // From page 1, one turn gives page 2, and two more give page 4; those are the two
        // bookmarks added, in that order.
        FlipbookHarness.nextPage(activity);
        feature(activity, BookInfo.Feature.BOOKMARKS);
        FlipbookHarness.tap(activity.findViewById(R.id.addPageBMBtn));
        FlipbookHarness.tap(activity.findViewById(R.id.exit_interactive_popup));

        FlipbookHarness.nextPage(activity);
        FlipbookHarness.nextPage(activity);
        feature(activity, BookInfo.Feature.BOOKMARKS);
        FlipbookHarness.tap(activity.findViewById(R.id.addPageBMBtn));
        GridView grid = (GridView) activity.findViewById(R.id.grid_view_bookmarks);
        assertEquals(2, grid.getAdapter().getCount());
        // the first bookmark, page 2, jumps there and closes the pop-up
        FlipbookHarness.tap(grid.getChildAt(0));
        assertEquals(2, activity.getCurrentPage());
        assertFalse(popUpShown(activity));

        feature(activity, BookInfo.Feature.BOOKMARKS);
        grid = (GridView) activity.findViewById(R.id.grid_view_bookmarks);
        assertEquals(2, grid.getAdapter().getCount());
        // A long press on the second bookmark, page 4, asks for confirmation. The positive button
        // deletes it, and the grid drops to one entry.
        grid.getChildAt(1).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete bookmark for page 4", shadowOf(dialog).getMessage().toString());
        FlipbookHarness.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(1, grid.getAdapter().getCount());
        FlipbookHarness.tap(activity.findViewById(R.id.exit_interactive_popup));

        // Closing destroys the activity and opening builds a new one. The single bookmark seen
        // afterwards, still jumping to page 2, has therefore outlived the first reader.
        FlipbookHarness.close();
        activity = FlipbookHarness.open().get();
        feature(activity, BookInfo.Feature.BOOKMARKS);
        grid = (GridView) activity.findViewById(R.id.grid_view_bookmarks);
        assertEquals(1, grid.getAdapter().getCount());
        FlipbookHarness.tap(grid.getChildAt(0));
        assertEquals(2, activity.getCurrentPage());
    }

    @Test
    public void contentsJumpToAPageInASubLevelOrOpenAWebLink() {
        FullScreenViewActivity activity = FlipbookHarness.open().get();
        feature(activity, BookInfo.Feature.CONTENTS);
        // The top level holds page entries, the Features sub-level and a web link side by side.
        assertTrue(texts(activity).containsAll(Arrays.asList("Contents", "Cover", "Features", "Winter offer", "Club website")));
        tapText(activity, "Features");
        assertTrue(texts(activity).containsAll(Arrays.asList("Back", "Coast road video", "Park gallery", "Route animation")));
        // An entry in a sub-level jumps to its page (3) and closes the pop-up.
        tapText(activity, "Park gallery");
        assertEquals(3, activity.getCurrentPage());
        assertFalse(popUpShown(activity));

        feature(activity, BookInfo.Feature.CONTENTS);
        // A web link starts an ACTION_VIEW intent and leaves the reader on page 3.
        tapText(activity, "Club website");
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.publisher.example/club", browser.getDataString());
        assertEquals(3, activity.getCurrentPage());

        // Back leaves a sub-level for the level above; the levels close with their panel
        feature(activity, BookInfo.Feature.CONTENTS);
        tapText(activity, "Features");
        // Unlike tapText, this taps the Back label itself, not its parent.
        FlipbookHarness.tap(FlipbookHarness.withText(activity.getWindow().getDecorView(), "Back"));
        assertFalse(texts(activity).contains("Coast road video"));
        assertTrue(texts(activity).contains("Club website"));
        FlipbookHarness.tap(activity.findViewById(R.id.exit_interactive_popup));
        // Once the pop-up closes, no contents list fragment of any level may remain in the
        // fragment manager.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof ContentsPanelListFragment);
        }
    }

    @Test
    public void searchListsTheMatchingPagesAndJumpsToOne() {
        FullScreenViewActivity activity = FlipbookHarness.open().get();
        feature(activity, BookInfo.Feature.SEARCH);
        ((EditText) activity.findViewById(R.id.searchBar)).setText("Caravan");
        // The search finds four pages for this word. Each row's first text is its page label, and
        // row 1, Page 3, is tapped to jump there.
        FlipbookHarness.tap(activity.findViewById(R.id.searchPanelSearchButton));
        assertEquals("Got 4 results", ShadowToast.getTextOfLatestToast());
        ListView results = (ListView) activity.findViewById(R.id.searchResultsLV);
        List<String> pages = new ArrayList<String>();
        for (int i = 0; i < results.getChildCount(); i++) {
            pages.add(AppHarness.texts(results.getChildAt(i)).get(0));
        }
        assertEquals(Arrays.asList("Page 1: ", "Page 3: ", "Page 5: ", "Page 6: "), pages);

        FlipbookHarness.tap(results.getChildAt(1));
        assertEquals(3, activity.getCurrentPage());
        assertFalse(popUpShown(activity));
    }

    @Test
    public void shareSendsTheLinkOfTheCurrentPage() {
        FullScreenViewActivity activity = FlipbookHarness.open().get();
        // Two turns from page 1 put the reader on page 3. The shared link is the sample's address
        // plus files/3.html, naming that page.
        FlipbookHarness.nextPage(activity);
        FlipbookHarness.nextPage(activity);
        feature(activity, BookInfo.Feature.SHARING);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Sharing starts a chooser whose EXTRA_INTENT carries the plain-text SEND intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("http://samples.publisher.example/flipbooks/sample/files/3.html", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
