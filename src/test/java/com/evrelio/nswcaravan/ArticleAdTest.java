package com.evrelio.nswcaravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.evrelio.nswcaravan.activity.BaseViewActivity;
import com.evrelio.nswcaravan.content.AdQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

/**
 * C7: after the number of articles the hub's ads.xml names (3), "Up next" shows the section's ad,
 * which can be left after its countdown; the count then starts again. A feed whose numbers are
 * not numbers still gives its ads.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleAdTest {

    @Test
    public void theAdComesAfterThreeArticlesAndContinueLeadsOn() {
        final BaseViewActivity activity = HubSectionsTest.startToHome();
        ArticleReadTest.openArticle(activity, "News", "Five quiet riverside parks for the winter");
        // With the opened article, these two next links make the three articles read.
        next(activity, "Councils along the Newell Highway have opened");
        next(activity, "Start with the side-to-side level");

        // No waitForPage here, because the ad page holds no article text; the test waits for its
        // history URL instead.
        ArticleReadTest.follow(activity, ArticleReadTest.link(activity, "nexthub://"));
        assertTrue(AppHarness.runUntil(5000, new Callable<Boolean>() {
            public Boolean call() {
                return "advert://".equals(page(activity).historyUrl);
            }
        }));
        // The ad's HTML must name the section's portrait image.
        assertTrue(page(activity).data.contains("winter-park-pass-portrait.jpg"));
        TextView title = (TextView) activity.findViewById(R.id.ad_title);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("Advertisement", title.getText().toString());
        final View cont = activity.findViewById(R.id.hubs_webview_continue);
        // Continue stays hidden while the ad's countdown runs, so it can't be left at once.
        assertEquals(View.INVISIBLE, cont.getVisibility());

        // Up to 15 s of looper time is allowed for the countdown to end and show Continue.
        assertTrue(AppHarness.runUntil(15000, new Callable<Boolean>() {
            public Boolean call() {
                return cont.getVisibility() == View.VISIBLE;
            }
        }));
        cont.performClick();
        assertTrue(ArticleReadTest.waitForPage(15000, activity, "After storm damage last summer"));
        // This next link must give an article, not the ad again, because the count began again
        // after the ad.
        next(activity, "Take a spare wheel bearing kit");

        // A feed whose timeout and showAfter are not numbers still gives its ads
        final AdQueue unnumbered = new AdQueue("http://content.example/51/ads-unnumbered.xml");
        // Loading gives no result here, so readiness is read by polling hasAdsForSection for up to
        // 5 s.
        unnumbered.loadAdsFromSource();
        assertTrue(AppHarness.runUntil(5000, new Callable<Boolean>() {
            public Boolean call() {
                return unnumbered.hasAdsForSection("News");
            }
        }));
        // A timeout that is not a number reads as 0.
        assertEquals(0, unnumbered.getNextAdForSection("News").getTimeout());
    }

    /**
     * The last HTML the reader's WebView was given by loadDataWithBaseURL, with its history URL.
     */
    private static ShadowWebView.LoadDataWithBaseURL page(BaseViewActivity activity) {
        return shadowOf(ArticleReadTest.reader(activity).webView).getLastLoadDataWithBaseURL();
    }

    /**
     * Follows the shown page's next link, then fails the test unless the page shows the body text
     * within 15 s.
     */
    private static void next(BaseViewActivity activity, String body) {
        ArticleReadTest.follow(activity, ArticleReadTest.link(activity, "nexthub://"));
        assertTrue(ArticleReadTest.waitForPage(15000, activity, body));
    }
}
