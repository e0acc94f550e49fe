/*
 * Cancel button of the development-signed update dialog: finishes the activity it was built with,
 * without touching the dialog or its OK and back listeners.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

class UpdateAppCancelListener implements DialogInterface.OnClickListener {

    final UpdateAppDialog dialog;

    final Activity activity;

    UpdateAppCancelListener(UpdateAppDialog dialog, Activity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
