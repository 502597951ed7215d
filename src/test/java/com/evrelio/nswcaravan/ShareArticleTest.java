package com.evrelio.nswcaravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evrelio.nswcaravan.activity.BaseViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C4: the article's share icon offers its title and address to the share sheet. */
@RunWith(RobolectricTestRunner.class)
public class ShareArticleTest {

    @Test
    public void shareOffersTheArticleToTheShareSheet() {
        BaseViewActivity activity = HubSectionsTest.startToHome();
        ArticleReadTest.openArticle(activity, "News", "Five quiet riverside parks for the winter");
        ArticleReadTest.follow(activity, ArticleReadTest.link(activity, "sharetime://"));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Five quiet riverside parks for the winter", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // An item of type "articles" is shared as its page on the hub's share site.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/51/section/101/article/1001"));
    }
}
