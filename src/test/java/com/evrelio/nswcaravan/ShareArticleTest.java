package com.evrelio.nswcaravan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evrelio.nswcaravan.activity.BaseViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C4: the article's share icon offers the article's title and address to the share sheet. */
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
        assertEquals("https://www.publisher.example/news/1001.html", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
