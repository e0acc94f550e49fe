package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.content.DialogInterface;

/**
 * Retry button handler that returns the activity to sign-in through returnToSignIn.
 */
class ICloudBaseRetryClickListener implements DialogInterface.OnClickListener {

    private final ICloudBaseActivity activity;

    ICloudBaseRetryClickListener(ICloudBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.returnToSignIn();
    }
}
