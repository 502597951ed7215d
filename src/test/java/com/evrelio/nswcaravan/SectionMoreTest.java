package com.evrelio.nswcaravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.evrelio.nswcaravan.activity.BaseViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** C1: a section shows its first cards; More shows the next ones, then pages after its last article. */
@RunWith(RobolectricTestRunner.class)
public class SectionMoreTest {

    @Test
    public void moreShowsTheNextCardsThenPagesAfterTheLastArticle() {
        BaseViewActivity activity = HubSectionsTest.startToHome();
        View decor = activity.getWindow().getDecorView();
        HubSectionsTest.openSection(activity, "News", "Five quiet riverside parks for the winter");
        View row = HubSectionsTest.sectionList(activity).getChildAt(0);
        List<String> texts = AppHarness.texts(row);
        assertTrue(texts.contains("Coastal campgrounds reopen after repairs"));
        assertFalse(texts.contains("Packing list for your first long trip"));

        // The hub sent the first 6 of the 8 News articles: More shows 2 more of them, ...
        row.findViewById(R.id.hubs_section_more).performClick();
        assertTrue(HubSectionsTest.waitFor(10000, decor, "Packing list for your first long trip",
                "Towing speeds and the law in NSW"));
        assertFalse(AppHarness.texts(decor).contains("Farm stays that welcome caravans"));

        // ... then fetches the ones after the last one it has (1006) from the server, and is done.
        row = HubSectionsTest.sectionList(activity).getChildAt(0);
        row.findViewById(R.id.hubs_section_more).performClick();
        assertTrue(HubSectionsTest.waitFor(10000, decor, "Farm stays that welcome caravans",
                "Keeping the fridge cold off grid"));
        row = HubSectionsTest.sectionList(activity).getChildAt(0);
        assertEquals(View.GONE, row.findViewById(R.id.hubs_section_more).getVisibility());
    }
}
