package com.velnenor.xperiatransfermobile.ui.setup;

import android.content.DialogInterface;

/**
 * Dismisses the current dialog when clicked.
 */
class ContentListCancelListener implements DialogInterface.OnClickListener {

    final ContentListActivity activity;

    /**
     * Constructor to set used variables
     * 
     * @param contentListActivity ContentListActivity
     */
    ContentListCancelListener(ContentListActivity contentListActivity) {
        activity = contentListActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both arguments are ignored, and any click only closes the current dialog.
        activity.dismissCurrentDialog();
    }
}
