/*
 * Drains the services started during the hub load, keeping the DownloadService intents and their
 * file names. The names must include the first five of section 101 and the listed ones of section
 * 103, but not the sixth of 101. Each intent is then handled in the test's own thread, the device
 * is marked offline and connections are sent to a closed port. The article must then open from its
 * saved file with its body text.
 */
package com.evrelio.nswcaravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evrelio.nswcaravan.activity.BaseViewActivity;
import com.evrelio.nswcaravan.content.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * C8: the hub load queues each section's first five articles for DownloadService; once they are
 * fetched, an article opens with the network off.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticlePrefetchTest {

    @Test
    public void prefetchedArticlesOpenOffline() {
        BaseViewActivity activity = HubSectionsTest.startToHome();
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> fetches = new ArrayList<Intent>();
        List<String> names = new ArrayList<String>();
        Intent started;
        // Each call removes the intent it returns, so the loop empties the queue of started
        // services; intents for other services are skipped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(DownloadService.class.getName())) {
                fetches.add(started);
                names.add(started.getStringExtra(DownloadService.FILENAME));
            }
        }
        // containsAll lets other names be queued too, such as other section 103 articles.
        assertTrue(names.containsAll(Arrays.asList("101_1001", "101_1002", "101_1003", "101_1004", "101_1005",
                "103_200301", "103_200305")));
        // The sixth article of section 101 is past the five that are queued.
        assertFalse(names.contains("101_1006"));
        // The first queued fetch is the first article of section 101, whose URL carries section
        // and article ids and the appkey query.
        assertEquals(fetches.get(0).getStringExtra(DownloadService.URL),
                "http://content.example/51/section/101/article/1001?appkey=hk2380");

        // The system runs the started service, then the device goes offline.
        for (Intent fetch : fetches) {
            // Robolectric records started services without running them, so each intent is handled
            // here, in order, before the network goes.
            Robolectric.buildIntentService(DownloadService.class, fetch).create().handleIntent();
        }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connectivity manager now reports a disconnected Wi-Fi network, so the app's own
        // network check sees no connection.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        // A request still made would go to a closed local port and fail, so the page can only come
        // from the saved copy; the returned selector is not restored.
        AppHarness.cutNetwork();

        ArticleReadTest.openArticle(activity, "News", "Five quiet riverside parks for the winter");
        String page = ArticleReadTest.shown(activity);
        assertTrue(page.contains("<p>Winter is the best time to find a quiet site by the river."));
        assertFalse(page.contains("bodyZ"));
    }
}
