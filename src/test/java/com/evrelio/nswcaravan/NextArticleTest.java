/*
 * Opens a News article from the home screen, reads the address of its up-next link, then follows
 * that link and waits for the next article's page. ArticleReadTest opens, reads and follows the
 * pages; HubSectionsTest starts the app to its home screen.
 */
package com.evrelio.nswcaravan;

import static org.junit.Assert.assertTrue;

import com.evrelio.nswcaravan.activity.BaseViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C3: "Up next" at the end of an article opens the section's next article. */
@RunWith(RobolectricTestRunner.class)
public class NextArticleTest {

    @Test
    public void upNextOpensTheNextArticle() {
        BaseViewActivity activity = HubSectionsTest.startToHome();
        ArticleReadTest.openArticle(activity, "News", "Five quiet riverside parks for the winter");
        // The link is read before following it because the page it comes from is replaced by the
        // next article.
        String next = ArticleReadTest.link(activity, "nexthub://");
        assertTrue(ArticleReadTest.shown(activity).contains("New dump points open on the Newell Highway"));

        ArticleReadTest.follow(activity, next);
        assertTrue(ArticleReadTest.waitForPage(15000, activity, "Councils along the Newell Highway have opened"));
        assertTrue(ArticleReadTest.shown(activity).contains("How to level your van on a sloping site"));
    }
}
