/*
 * Handles a dialog button on the disclaimer screen by ending the activity with RESULT_CANCELED and
 * no data; unlike the accept path, storeAcceptance is never called here.
 */
package com.velnenor.xperiatransfermobile.ui.legal;

import android.app.Activity;
import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final InitialDisclaimerActivity activity;

    CancelClickListener(InitialDisclaimerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // RESULT_CANCELED makes the caller treat the disclaimer as declined.
        activity.setResult(Activity.RESULT_CANCELED, null);
        activity.finish();
    }
}
