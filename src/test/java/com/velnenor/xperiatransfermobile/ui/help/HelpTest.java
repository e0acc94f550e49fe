/*
 * Drives the help screens through Robolectric. A click on a topic row yields an intent flagged as
 * FAQ. That intent builds a second HelpListActivity whose rows yield intents carrying a
 * HELP_ANCHOR extra, and that extra builds the HelpSubjectActivity page. Each activity is built
 * with setup(), which runs it to the resumed state. Started intents are read back from the
 * activity's shadow rather than launched.
 */
package com.velnenor.xperiatransfermobile.ui.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Help topics lead to the FAQ list and to help pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HelpTest {

    @Test
    public void topicsLeadToTheFaqAndItsPages() {
        HelpListActivity topics = Robolectric.buildActivity(HelpListActivity.class).setup().get();
        // Position 2 is the row whose intent carries isFaq. getNextStartedActivity pops the intent
        // the click produced, so it can be read only once.
        shadowOf((ListView) topics.findViewById(R.id.help_list)).performItemClick(2);
        Intent faqIntent = shadowOf(topics).getNextStartedActivity();
        assertTrue(faqIntent.getBooleanExtra("isFaq", false));

        HelpListActivity faq = Robolectric.buildActivity(HelpListActivity.class, faqIntent)
                .setup().get();
        ListView questions = (ListView) faq.findViewById(R.id.help_list);
        // The second question of the array is left out.
        assertEquals(2, questions.getAdapter().getCount());
        // Row 1 of the two shown gives anchor 2, so list position and anchor differ by one here.
        // The page built from that intent must show the Android transfer content.
        shadowOf(questions).performItemClick(1);
        Intent page = shadowOf(faq).getNextStartedActivity();
        assertEquals(2, page.getIntExtra("HELP_ANCHOR", -1));

        HelpSubjectActivity android = Robolectric.buildActivity(HelpSubjectActivity.class, page)
                .setup().get();
        assertNotNull(android.findViewById(R.id.android_transfer_content));
    }

    @Test
    public void aPageWithoutAnchorShowsTheDescription() {
        // Built without an intent, so there is no HELP_ANCHOR extra, and the title falls back to
        // the description title.
        HelpSubjectActivity page = Robolectric.buildActivity(HelpSubjectActivity.class)
                .setup().get();
        TextView title = (TextView) page.findViewById(R.id.transition_title);
        assertEquals(page.getString(R.string.help_description_title), title.getText().toString());
    }

    @Test
    public void aTopicRowPastTheLastCaseOpensNothing() {
        HelpListActivity topics = Robolectric.buildActivity(HelpListActivity.class).setup().get();
        // Calls the listener directly with position 3 and null view and parent. It must neither
        // touch those arguments nor start any activity for this position.
        new TopicItemClickListener(topics).onItemClick(null, null, 3, 3L);
        assertNull(shadowOf(topics).getNextStartedActivity());
    }
}
