/*
 * Opens HelpSubjectActivity for a tapped FAQ row, choosing the page through the HELP_ANCHOR extra.
 */
package com.velnenor.xperiatransfermobile.ui.help;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class FaqItemClickListener implements AdapterView.OnItemClickListener {
    private final HelpListActivity activity;

    FaqItemClickListener(final HelpListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {
        Intent intent = new Intent(activity, HelpSubjectActivity.class);
        // Row 0 maps to anchor 6, the IOS_BEFORE_STARTING topic, and row 1 maps to anchor 2,
        // ANDROID_BEFORE_STARTING, as HelpSubjectActivity.showHelpTopic defines them. Positions
        // refer to the list after HelpListActivity drops the second question.
        switch (position) {
            case 0:
                intent.putExtra("HELP_ANCHOR", 6);
                break;
            case 1:
                intent.putExtra("HELP_ANCHOR", 2);
                break;
            // Other rows pass no anchor, so HelpSubjectActivity opens its description page.
            default:
                break;
        }
        activity.startActivity(intent);
    }
}
