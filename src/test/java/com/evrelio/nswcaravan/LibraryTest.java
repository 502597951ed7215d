package com.evrelio.nswcaravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.evrelio.nativeapp.FullScreenViewActivity;
import com.evrelio.nswcaravan.activity.BaseViewActivity;
import com.evrelio.nswcaravan.activity.IssueDetailActivity;
import com.evrelio.nswcaravan.content.AppDetails;
import com.evrelio.nswcaravan.hubs.ui.NonScrollableGridView;
import com.evrelio.nswcaravan.tdi.TdiController;
import com.evrelio.nswcaravan.tdi.TdiPublication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ProxySelector;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * D1, D2, D5: the home screen's "Magazines" section (double-tapped) lists the library's
 * publications with their issues newest first, once each after a reload; an issue's Details opens
 * its detail screen and its cover opens the reader. Then the rule behind D1: with no library and
 * no hub, the app says there is no content.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /** Starts the launcher, then taps the home screen's library section and waits for its issues. */
    static BaseViewActivity openLibrary() {
        return openLibrary(1);
    }

    /** As openLibrary, with the given number of taps in a row on the section (2: a double tap). */
    static BaseViewActivity openLibrary(int taps) {
        final BaseViewActivity activity = HubSectionsTest.startToHome();
        final View decor = activity.getWindow().getDecorView();
        View cell = HubSectionsTest.cellWithText(decor, android.widget.GridView.class, "Magazines");
        android.widget.AdapterView<?> grid = (android.widget.AdapterView<?>) cell.getParent();
        for (int i = 0; i < taps; i++) {
            grid.performItemClick(cell, grid.getPositionForView(cell), 0);
        }
        assertTrue(AppHarness.runUntil(15000, new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.texts(decor).contains("Coast Road");
            }
        }));
        return activity;
    }

    /** The shown cell of the issue with this title. */
    static View issueCell(BaseViewActivity activity, String title) {
        return HubSectionsTest.cellWithText(activity.getWindow().getDecorView(), NonScrollableGridView.class, title);
    }

    @Test
    public void theLibraryListsIssuesNewestFirstAndOpensTheirDetailAndTheReader() {
        BaseViewActivity activity = openLibrary(2);
        // D1: the library XML lists each publication's issues oldest first
        assertEquals(Arrays.asList("Caravan and Camping NSW", "Winter 2024", "2024-06-01", "Download", "Details",
                "Autumn 2024", "2024-03-01", "Download", "Details", "Touring Guides", "Outback Tracks", "2024-04-20",
                "Download", "Details", "Coast Road", "2023-11-15", "Download", "Details"),
                AppHarness.texts(activity.findViewById(R.id.evrelio_publication_list)));
        // The home screen's Retry reloads the library: each issue stays listed once
        AppDetails.evrelioController.refreshLibrariesAsync();
        final TdiPublication first = AppDetails.evrelioController.getPublications().get(0);
        assertFalse(AppHarness.runUntil(3000, new Callable<Boolean>() {
            public Boolean call() {
                return first.issues.size() != 2;
            }
        }));

        // D2: Details opens the issue's detail screen, which shows the issue's page
        issueCell(activity, "Winter 2024").findViewById(R.id.evrelio_issue_info).performClick();
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(IssueDetailActivity.class.getName(), detail.getComponent().getClassName());
        IssueDetailActivity screen = Robolectric.buildActivity(IssueDetailActivity.class, detail).setup().get();
        assertEquals(" Winter 2024", screen.getTitle().toString());
        WebView page = (WebView) screen.findViewById(R.id.issue_detail_webview);
        assertEquals("http://samples.publisher.example/flipbooks/sample/index.html", shadowOf(page).getLastLoadedUrl());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());

        // D5: the cover opens the issue online in the reader
        issueCell(activity, "Coast Road").findViewById(R.id.evrelio_issue_cover).performClick();
        Intent reader = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FullScreenViewActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("http://samples.publisher.example/flipbooks/sample/", reader.getStringExtra("flipbook"));

        // An app with no hub whose library can't be had has nothing to show
        ProxySelector network = AppHarness.cutNetwork();
        try {
            AppDetails.hubsCode = "";
            AppDetails.evrelioController = new TdiController();
            AppDetails.evrelioController.refreshLibrariesAsync();
            assertTrue(AppHarness.runUntil(10000, new Callable<Boolean>() {
                public Boolean call() {
                    return ShadowAlertDialog.getLatestAlertDialog() != null;
                }
            }));
        } finally {
            ProxySelector.setDefault(network);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("There is no content available for this app", shadowOf(dialog).getMessage().toString());
    }
}
