package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.content.DialogInterface;

/**
 * OK button handler that re-runs the activity's peer handling through onPeersChanged.
 */
class ICloudBaseOkClickListener implements DialogInterface.OnClickListener {

    private final ICloudBaseActivity activity;

    ICloudBaseOkClickListener(ICloudBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.onPeersChanged();
    }
}
