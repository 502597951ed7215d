package com.evrelio.nswcaravan;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import com.evrelio.nswcaravan.activity.BaseViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C3, a section's end: its last article offers the next section's first article. */
@RunWith(RobolectricTestRunner.class)
public class NextSectionTest {

    @Test
    public void aSectionsLastArticleLeadsToTheNextSection() {
        BaseViewActivity activity = HubSectionsTest.startToHome();
        openLastCard(activity, "Road Trips", "Along the Kings Highway to the coast", "Western plains in spring");
        String next = ArticleReadTest.link(activity, "nextcategory://");
        assertTrue(ArticleReadTest.shown(activity).contains("Club newsletter: May"));

        ArticleReadTest.follow(activity, next);
        assertTrue(ArticleReadTest.waitForPage(15000, activity, "Welcome to the May newsletter"));
    }

    /** Opens the section, shows all its cards (More, More) and opens the last one. */
    static void openLastCard(BaseViewActivity activity, String section, String first, String last) {
        View decor = activity.getWindow().getDecorView();
        HubSectionsTest.openSection(activity, section, first);
        // Each More tap on the section list's first row shows more cards. Two taps reach the last
        // card here, and the idle between them lets the first tap's change settle before the row
        // is looked up again.
        HubSectionsTest.sectionList(activity).getChildAt(0).findViewById(R.id.hubs_section_more).performClick();
        HubSectionsTest.idle(500);
        HubSectionsTest.sectionList(activity).getChildAt(0).findViewById(R.id.hubs_section_more).performClick();
        // Waits up to ten seconds for the last card's title to be shown, since the tap needs that
        // cell.
        assertTrue(HubSectionsTest.waitFor(10000, decor, last));
        HubSectionsTest.tap(decor, GridView.class, last);
        assertTrue(ArticleReadTest.waitForPage(15000, activity, last));
    }
}
