package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.content.DialogInterface;

/**
 * Dismiss button handler. Like the other buttons, it calls returnToSignIn on the activity.
 */
class ICloudBaseDismissClickListener implements DialogInterface.OnClickListener {

    private final ICloudBaseActivity activity;

    ICloudBaseDismissClickListener(ICloudBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.returnToSignIn();
    }
}
