/*
 * Turns a tapped help topic row into the next screen. Rows 0 and 1 open HelpSubjectActivity at
 * anchors 0 and 1, the description and compatibility pages. Row 2 reopens HelpListActivity in FAQ
 * mode.
 */
package com.velnenor.xperiatransfermobile.ui.help;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class TopicItemClickListener implements AdapterView.OnItemClickListener {
    private final HelpListActivity activity;

    TopicItemClickListener(final HelpListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {
        // Starts as null so that rows without a case reach the check below with nothing to start.
        Intent intent = null;
        switch (position) {
            case 0:
                intent = new Intent(activity, HelpSubjectActivity.class);
                intent.putExtra("HELP_ANCHOR", 0);
                break;
            case 1:
                intent = new Intent(activity, HelpSubjectActivity.class);
                intent.putExtra("HELP_ANCHOR", 1);
                break;
            case 2:
                intent = new Intent(activity, HelpListActivity.class);
                // HelpListActivity reads this flag with getBooleanExtra to switch to the FAQ list.
                intent.putExtra("isFaq", true);
                break;
            default:
                break;
        }
        // Rows past the last case have no page to open.
        if (intent != null) {
            activity.startActivity(intent);
        }
    }
}
