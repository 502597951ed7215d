/*
 * Opens an article, then hands three of its link addresses in turn to the reader's WebView client,
 * as a tap would. The http link must be taken by the app and shown in the ext_article_view
 * fragment, which Back removes while the reader stays. The https link must start a browser view
 * intent with the same address, and the tel: link a dial intent with the number as its data.
 */
package com.evrelio.nswcaravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.evrelio.nswcaravan.activity.BaseViewActivity;
import com.evrelio.nswcaravan.hubs.ui.HubsExternalLinkWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * C5: an article's http links open in the in-app web view (Back returns to the article), its https
 * links in the browser and its phone numbers in the dialer.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleLinksTest {

    @Test
    public void linksOpenInTheAppTheBrowserOrTheDialer() {
        BaseViewActivity activity = HubSectionsTest.startToHome();
        ArticleReadTest.openArticle(activity, "News", "Five quiet riverside parks for the winter");

        // follow returns true when the app takes the address itself rather than letting the
        // WebView load it.
        assertTrue(ArticleReadTest.follow(activity, ArticleReadTest.link(activity, "parks/riverside.html")));
        HubSectionsTest.idle(500);
        Fragment viewer = activity.getSupportFragmentManager().findFragmentByTag("ext_article_view");
        assertTrue(viewer instanceof HubsExternalLinkWebView && viewer.isVisible());
        WebView web = (WebView) viewer.getView().findViewById(R.id.ext_webview);
        assertEquals("http://www.publisher.example/parks/riverside.html", shadowOf(web).getLastLoadedUrl());
        // Back closes only the external web view fragment; the reader fragment must still be
        // found.
        activity.onBackPressed();
        HubSectionsTest.idle(500);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ext_article_view"));
        assertNotNull(ArticleReadTest.reader(activity));

        ArticleReadTest.follow(activity, ArticleReadTest.link(activity, "maps/murray-river.html"));
        // Started intents are read from the shadow in the order they were started, so the browser
        // intent is taken before the link to the dialer is followed.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.publisher.example/maps/murray-river.html", browser.getDataString());

        ArticleReadTest.follow(activity, ArticleReadTest.link(activity, "tel:"));
        Intent dialer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dialer.getAction());
        assertEquals("tel:0255501234", dialer.getDataString());
    }
}
