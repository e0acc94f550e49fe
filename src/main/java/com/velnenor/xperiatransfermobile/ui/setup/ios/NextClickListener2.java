package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.view.View;

/**
 * Listens for clicks on the 'Next' button in this activity and forwards them
 * to the activity.
 */
class NextClickListener2 implements View.OnClickListener {

    final ICloudTrustedDeviceListActivity activity;

    /**
     * @param activity The activity listing the trusted devices.
     */
    NextClickListener2(ICloudTrustedDeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // All the logic lives in the activity's onNext. The clicked view is unused, so several
        // views may share this listener.
        activity.onNext();
    }
}
