/*
 * Cancel-button listener for the version-conflict dialog on test builds. It finishes the activity
 * captured at construction without dismissing the dialog or reading the button index.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

class FinishActivityListener implements DialogInterface.OnClickListener {
    final VersionConflictDialog dialog;
    final Activity activity;

    FinishActivityListener(VersionConflictDialog dialog, Activity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
