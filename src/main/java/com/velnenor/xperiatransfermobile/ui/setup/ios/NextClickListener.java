/*
 * Forwards a click on its view to the device list activity's onNext, passing no view or position
 * data.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.view.View;

class NextClickListener implements View.OnClickListener {

    private final ICloudDeviceListActivity activity;

    NextClickListener(ICloudDeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onNext();
    }
}
