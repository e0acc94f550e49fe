package com.velnenor.xperiatransfermobile.ui.setup;

import android.content.DialogInterface;

/**
 * OnClickListener for {@link CloudConnectionActivity} that does back pressed on the activity.
 */
class BackPressedClickListener implements DialogInterface.OnClickListener {

    final CloudConnectionActivity activity;

    /**
     * Constructs the BackPressedClickListener instance.
     * @param activity Reference to {@code CloudConnectionActivity}.
     */
    BackPressedClickListener(CloudConnectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is dismissed first, so back navigation runs with no dialog from this screen
        // still current.
        activity.dismissCurrentDialog();
        activity.onBackPressed();
    }

}
