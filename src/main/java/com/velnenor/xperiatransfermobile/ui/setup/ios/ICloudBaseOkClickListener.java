package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.content.DialogInterface;

/**
 * OK button handler that returns the activity to sign-in through returnToSignIn.
 */
class ICloudBaseOkClickListener implements DialogInterface.OnClickListener {

    private final ICloudBaseActivity activity;

    ICloudBaseOkClickListener(ICloudBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.returnToSignIn();
    }
}
