/*
 * Opens a News article from the home screen and taps the floating button over the reader. It then
 * checks that the reader is gone, the web panel is hidden and the section's cards show again, and
 * that Back from there shows the home container.
 */
package com.evrelio.nswcaravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.evrelio.nswcaravan.activity.BaseViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C6: the reader's close button returns to the section's cards; Back from there returns home. */
@RunWith(RobolectricTestRunner.class)
public class CloseArticleTest {

    @Test
    public void closeReturnsToTheCardsAndBackToHome() {
        BaseViewActivity activity = HubSectionsTest.startToHome();
        View decor = activity.getWindow().getDecorView();
        ArticleReadTest.openArticle(activity, "News", "Five quiet riverside parks for the winter");

        activity.findViewById(R.id.hubs_webview_floating_button).performClick();
        // The idle step lets the close take effect before the checks. The headline looked for
        // belongs to one of the section's cards, not to the article that was open.
        HubSectionsTest.idle(1000);
        assertNull(ArticleReadTest.reader(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.web_panel).getVisibility());
        assertTrue(AppHarness.texts(decor).contains("New dump points open on the Newell Highway"));

        activity.onBackPressed();
        HubSectionsTest.idle(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_container).getVisibility());
    }
}
