package com.velnenor.xperiatransfermobile.ui.setup;

import android.view.View;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ui.custom.TitleAndHelpIcon;

/**
 * The runnable that shows the subtitle of the title view in the activity.
 */
class TitleHelpIconRunnable implements Runnable {

    private final ContentListActivity activity;

    TitleHelpIconRunnable(ContentListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The subtitle is shown only while activity.contentShown is false; otherwise the runnable does
        // nothing.
        if (!activity.contentShown) {
            TitleAndHelpIcon titleIconView = (TitleAndHelpIcon) activity.findViewById(R.id.title);
            titleIconView.setSubtitleVisibility(View.VISIBLE);
        }
    }
}
