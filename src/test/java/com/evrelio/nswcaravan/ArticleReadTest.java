package com.evrelio.nswcaravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.GridView;

import com.evrelio.nswcaravan.activity.BaseViewActivity;
import com.evrelio.nswcaravan.hubs.ui.HubsWebViewArticleReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * C2: a card opens the reader, which shows the article's title and the body the server sends; an
 * article opened again shows the same from its saved copy.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleReadTest {

    static HubsWebViewArticleReader reader(BaseViewActivity activity) {
        return (HubsWebViewArticleReader) activity.getSupportFragmentManager().findFragmentById(R.id.web_panel);
    }

    /** The page the reader last gave its WebView, or "" before it has one. */
    static String shown(BaseViewActivity activity) {
        HubsWebViewArticleReader reader = reader(activity);
        ShadowWebView.LoadDataWithBaseURL page = reader == null || reader.webView == null ? null
                : shadowOf(reader.webView).getLastLoadDataWithBaseURL();
        return page == null ? "" : page.data;
    }

    static boolean waitForPage(long millis, final BaseViewActivity activity, final String text) {
        return AppHarness.runUntil(millis, new Callable<Boolean>() {
            public Boolean call() {
                return shown(activity).contains(text);
            }
        });
    }

    /** From the home screen: opens the section, taps the card and waits until the reader shows it. */
    static void openArticle(BaseViewActivity activity, String section, String card) {
        HubSectionsTest.openSection(activity, section, card);
        HubSectionsTest.tap(activity.getWindow().getDecorView(), GridView.class, card);
        assertTrue(waitForPage(15000, activity, card));
    }

    /** Closes the reader, taps the card again and waits until the reader shows it. */
    static void reopen(BaseViewActivity activity, String card) {
        activity.findViewById(R.id.hubs_webview_floating_button).performClick();
        HubSectionsTest.idle(1000);
        HubSectionsTest.tap(activity.getWindow().getDecorView(), GridView.class, card);
        assertTrue(waitForPage(15000, activity, card));
    }

    /** The first link on the shown page whose address contains the text. */
    static String link(BaseViewActivity activity, String part) {
        Matcher m = Pattern.compile("href=['\"]([^'\"]*)['\"]").matcher(shown(activity));
        while (m.find()) {
            if (m.group(1).contains(part)) {
                return m.group(1);
            }
        }
        throw new AssertionError("no link with " + part);
    }

    /** A tap on a link of the page: the WebView asks its client whether the app takes the address. */
    static boolean follow(BaseViewActivity activity, String url) {
        HubsWebViewArticleReader reader = reader(activity);
        return shadowOf(reader.webView).getWebViewClient().shouldOverrideUrlLoading(reader.webView, url);
    }

    @Test
    public void aCardOpensTheReaderWithTheArticle() throws Exception {
        BaseViewActivity activity = HubSectionsTest.startToHome();
        openArticle(activity, "News", "Five quiet riverside parks for the winter");

        assertEquals(View.VISIBLE, activity.findViewById(R.id.web_panel).getVisibility());
        String page = shown(activity);
        assertTrue(page.contains("These five parks keep their powered sites open all year"));
        assertTrue(page.contains("Book a few days ahead on long weekends"));
        // The body's first image is left out (the card's image heads the page).
        assertFalse(page.contains("news-1001.jpg&w=800"));
        assertEquals("article://1001", shadowOf(reader(activity).webView).getLastLoadDataWithBaseURL().historyUrl);

        // Opened again, an article comes from the copy saved the first time, and shows as it did then
        reopen(activity, "Five quiet riverside parks for the winter");
        assertEquals(page, shown(activity));

        // A saved copy that can't be read is fetched again
        activity.findViewById(R.id.hubs_webview_floating_button).performClick();
        HubSectionsTest.idle(1000);
        FileOutputStream damaged = RuntimeEnvironment.getApplication().openFileOutput("101_1002", Context.MODE_PRIVATE);
        damaged.write("half a saved article".getBytes());
        damaged.close();
        HubSectionsTest.tap(activity.getWindow().getDecorView(), GridView.class, "New dump points open on the Newell Highway");
        assertTrue(waitForPage(15000, activity, "Councils along the Newell Highway have opened"));

        // A video article opened again keeps its description
        activity.findViewById(R.id.hubs_webview_floating_button).performClick();
        HubSectionsTest.idle(1000);
        activity.onBackPressed();
        HubSectionsTest.idle(500);
        openArticle(activity, "Road Trips", "Along the Kings Highway to the coast");
        page = shown(activity);
        assertTrue(page.contains("Forest, a long descent and fish and chips at the end."));
        reopen(activity, "Along the Kings Highway to the coast");
        assertEquals(page, shown(activity));
    }
}
