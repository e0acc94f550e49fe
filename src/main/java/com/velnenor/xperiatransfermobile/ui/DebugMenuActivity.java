/*
 * Fills a ListView with the strings of the debug_list_titles array, in resource order, through a
 * CheckableListAdapter using the platform multiple-choice row layout; this activity adds no
 * listeners of its own.
 */
package com.velnenor.xperiatransfermobile.ui;

import android.os.Bundle;
import android.widget.ListView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ui.adapter.CheckableListAdapter;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Debug menu that shows the debug options as a checkable list.
 */
public class DebugMenuActivity extends TransitionActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_menu);

        ListView debugList = (ListView)findViewById(R.id.debug_list);
        // A raw ArrayList, so the adapter receives an untyped list of the title strings.
        ArrayList debugItemList = new ArrayList();
        Collections.addAll(debugItemList,
                getResources().getStringArray(R.array.debug_list_titles));
        debugList.setAdapter(new CheckableListAdapter(this,
                android.R.layout.simple_list_item_multiple_choice, debugItemList));
    }
}
