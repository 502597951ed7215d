package com.evrelio.nswcaravan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrelio.nswcaravan.activity.BaseViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * C2, C3: the last article of the last section with articles opens with nothing up next (the
 * library section after it has no articles to offer).
 */
@RunWith(RobolectricTestRunner.class)
public class LastArticleTest {

    @Test
    public void theLastSectionsLastArticleOffersNoNext() {
        BaseViewActivity activity = HubSectionsTest.startToHome();
        NextSectionTest.openLastCard(activity, "Club", "Club newsletter: May", "Club newsletter: February");
        assertTrue(ArticleReadTest.shown(activity).contains("Summer was busy and hot"));
        assertFalse(ArticleReadTest.shown(activity).contains("Up Next"));
    }

}
