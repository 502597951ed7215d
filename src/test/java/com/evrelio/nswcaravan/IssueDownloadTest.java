/*
 * Exercises an issue's download lifecycle from the library cell's buttons: refused offline, failed
 * with no network, completed, opened offline in the reader, deleted, paused and deleted again. The
 * one issue object is reused throughout, so each step starts from the state the previous one left.
 * That state is in its downloadState, progress, downloadTask and the folder at localPath.
 * Connectivity is faked two ways: through the ConnectivityManager's active network info, and by
 * AppHarness.cutNetwork replacing the default ProxySelector. Both are restored in finally blocks
 * so later steps can reach the server again.
 */
package com.evrelio.nswcaravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.evrelio.nativeapp.FullScreenViewActivity;
import com.evrelio.nswcaravan.activity.BaseViewActivity;
import com.evrelio.nswcaravan.content.AppDetails;
import com.evrelio.nswcaravan.tdi.TdiIssue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.ProxySelector;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * D3, D4, D5: offline an issue's download is refused, and one whose index can't be read is not
 * marked downloaded; online it shows its progress and fills the issue's local copy, which the
 * reader then opens offline from the cover; Delete removes the copy; a download can be paused and
 * its part deleted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IssueDownloadTest {

    @Test
    public void anIssueDownloadsWithItsProgressPausesAndIsDeleted() {
        final BaseViewActivity activity = LibraryTest.openLibrary();
        // The first issue of the first publication is assumed to be the Winter 2024 one; the title
        // check guards that assumption.
        final TdiIssue issue = AppDetails.evrelioController.getPublications().get(0).issues.get(0);
        assertEquals("Winter 2024", issue.title);
        File copy = new File(issue.localPath);

        // Offline, the download is refused
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be put back after each offline step.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network is how the app is made to see no connection here.
        shadowOf(cm).setActiveNetworkInfo(null);
        LibraryTest.issueCell(activity, "Winter 2024").findViewById(R.id.evrelio_issue_download).performClick();
        // The dialog is read straight after the click with no wait, so the refusal is shown
        // synchronously.
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("An internet connection is needed to download this publication.",
                shadowOf(refused).getMessage().toString());
        // No download task was created, which shows the refusal happens before any work starts.
        assertNull(issue.downloadTask);
        refused.dismiss();
        shadowOf(cm).setActiveNetworkInfo(online);

        // D3: when the issue's index can't be had, the issue is not marked downloaded and can be downloaded again
        ProxySelector network = AppHarness.cutNetwork();
        try {
            LibraryTest.issueCell(activity, "Winter 2024").findViewById(R.id.evrelio_issue_download).performClick();
            assertTrue(AppHarness.runUntil(20000, new Callable<Boolean>() {
                public Boolean call() {
                    return issue.downloadTask.getStatus() == android.os.AsyncTask.Status.FINISHED;
                }
            }));
        } finally {
            ProxySelector.setDefault(network);
        }
        // After the failed index fetch the issue is back at NOTSTARTED, so its cell offers
        // Download again.
        assertEquals(TdiIssue.DOWNLOAD_STATE.NOTSTARTED, issue.downloadState);
        assertTrue(AppHarness.texts(LibraryTest.issueCell(activity, "Winter 2024")).containsAll(
                Arrays.asList("2024-06-01", "Download")));

        // D3: online, the progress shows in place of the date, then the date again with the copy stored
        LibraryTest.issueCell(activity, "Winter 2024").findViewById(R.id.evrelio_issue_download).performClick();
        // A short idle lets the started download update the cell before its views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View cell = LibraryTest.issueCell(activity, "Winter 2024");
        assertEquals(View.VISIBLE, cell.findViewById(R.id.evrelio_issue_progress).getVisibility());
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.evrelio_issue_date).getVisibility());
        assertTrue(AppHarness.texts(cell).contains("Pause"));
        assertTrue(AppHarness.runUntil(30000, new Callable<Boolean>() {
            public Boolean call() {
                return issue.downloadState == TdiIssue.DOWNLOAD_STATE.DOWNLOADED;
            }
        }));
        // The state turns DOWNLOADED before the cell is redrawn, so half a second more idle lets
        // the cell catch up.
        AppHarness.runUntil(500, new Callable<Boolean>() {
            public Boolean call() {
                return false;
            }
        });
        assertEquals(100, issue.progress);
        // Two files from the copy are checked: the bookinfo index and the large image of page 6,
        // the last page.
        assertTrue(new File(copy, "files/data/bookinfo.xml").isFile());
        assertTrue(new File(copy, "files/pages/large/6.jpg").isFile());
        cell = LibraryTest.issueCell(activity, "Winter 2024");
        assertEquals(View.GONE, cell.findViewById(R.id.evrelio_issue_progress).getVisibility());
        List<String> texts = AppHarness.texts(cell);
        assertTrue(texts.contains("2024-06-01") && texts.contains("Delete") && !texts.contains("Download"));

        // D5: offline, the cover opens the downloaded issue in the reader, which reads it from the copy
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        network = AppHarness.cutNetwork();
        try {
            cell.findViewById(R.id.evrelio_issue_cover).performClick();
            // Robolectric records the started intent without launching it, so the reader is built
            // by hand from that intent.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(FullScreenViewActivity.class.getName(), intent.getComponent().getClassName());
            ActivityController<FullScreenViewActivity> reader = Robolectric.buildActivity(FullScreenViewActivity.class, intent).setup();
            FlipbookHarness.waitForPages(reader.get());
            assertEquals(6, reader.get().getBookInfo().getNumPages());
            assertEquals(1, reader.get().getCurrentPage());
            // The reader is torn down inside the try, before the network is restored, so it cannot
            // load anything online.
            reader.pause().stop().destroy();
        } finally {
            ProxySelector.setDefault(network);
            shadowOf(cm).setActiveNetworkInfo(online);
        }

        // D4: Delete removes the copy
        cell.findViewById(R.id.evrelio_issue_delete).performClick();
        // The copy is gone as soon as the click returns, while the cell's label may update later,
        // so only the label is polled.
        assertFalse(copy.exists());
        assertTrue(AppHarness.runUntil(2000, new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.texts(LibraryTest.issueCell(activity, "Winter 2024")).contains("Download");
            }
        }));

        // D4: a download in progress pauses, and its part can be deleted
        LibraryTest.issueCell(activity, "Winter 2024").findViewById(R.id.evrelio_issue_download).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        cell = LibraryTest.issueCell(activity, "Winter 2024");
        assertTrue(AppHarness.texts(cell).contains("Pause"));
        // The same download button now reads Pause, so a second click pauses; the state changes
        // synchronously.
        cell.findViewById(R.id.evrelio_issue_download).performClick();
        assertEquals(TdiIssue.DOWNLOAD_STATE.PAUSED, issue.downloadState);
        // The test waits for the task to finish as well as for the labels. Deleting while it still
        // ran could leave files behind after the delete.
        assertTrue(AppHarness.runUntil(10000, new Callable<Boolean>() {
            public Boolean call() {
                List<String> texts = AppHarness.texts(LibraryTest.issueCell(activity, "Winter 2024"));
                return texts.contains("Paused") && texts.contains("Download") && texts.contains("Delete")
                        && issue.downloadTask.getStatus() == android.os.AsyncTask.Status.FINISHED;
            }
        }));
        LibraryTest.issueCell(activity, "Winter 2024").findViewById(R.id.evrelio_issue_delete).performClick();
        assertFalse(copy.exists());
        // Deleting a paused part resets the issue to NOTSTARTED, the same as deleting a full copy.
        assertEquals(TdiIssue.DOWNLOAD_STATE.NOTSTARTED, issue.downloadState);
    }
}
