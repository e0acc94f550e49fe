/*
 * Shows a help list in one of two modes: the topic list, or the FAQ list when the launching intent
 * carries isFaq set to true. onCreate sets the layout before populateList because the populate
 * methods look up the list and title views in it. Each mode loads a string array from resources
 * into an ArrayAdapter and attaches a click listener that turns a row position into the next
 * screen. The topic list's third row reopens this activity in FAQ mode.
 */
package com.velnenor.xperiatransfermobile.ui.help;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;

import java.util.ArrayList;
import java.util.Collections;

public class HelpListActivity extends TransitionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        setContentView(R.layout.activity_help_list);

        // Intents without extras default to the topic list.
        boolean isFaq = intent.getExtras() != null && intent.getBooleanExtra("isFaq", false);
        populateList(isFaq);
    }

    @Override
    protected int getTitleTextColor() {
        return getResources().getColor(R.color.title_text_color);
    }

    private void populateList(final boolean isFaq) {
        final ListView listView = (ListView) findViewById(R.id.help_list);
        // A mutable list is used so the FAQ branch can remove an entry before the adapter sees it.
        final ArrayList<String> items = new ArrayList<>();
        if (isFaq) {
            populateFaq(listView, items);
        } else {
            populateTopics(listView, items);
        }
    }

    private void populateFaq(final ListView listView, final ArrayList<String> items) {
        //set the FAQ title
        final TextView title = (TextView) findViewById(R.id.transition_title);
        title.setText(R.string.help_faq_title);
        //fill list with questions
        final String[] questions = getResources().getStringArray(R.array.help_list_faq_titles);
        // Removing index 1 shifts later questions up by one, so FaqItemClickListener position 1
        // refers to the array's third question. The array needs at least two entries, or remove
        // throws.
        Collections.addAll(items, questions);
        //leave out the second question
        items.remove(1);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener(new FaqItemClickListener(this));
    }

    private void populateTopics(final ListView listView, final ArrayList<String> items) {
        final String[] titles = getResources().getStringArray(R.array.help_list_titles);
        Collections.addAll(items, titles);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener(new TopicItemClickListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // No items are added here, so the options menu stays empty.
        return true;
    }

}
