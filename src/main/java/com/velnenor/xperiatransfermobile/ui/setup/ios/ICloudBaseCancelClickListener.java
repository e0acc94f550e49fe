package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.content.DialogInterface;

/**
 * Cancel button handler. Like the other buttons, it calls returnToSignIn on the activity.
 */
class ICloudBaseCancelClickListener implements DialogInterface.OnClickListener {

    private final ICloudBaseActivity activity;

    ICloudBaseCancelClickListener(ICloudBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.returnToSignIn();
    }
}
