/*
 * Click handler that ignores rapid repeated clicks and otherwise registers the activity's
 * networkListener with the ConnectionMonitor. What happens next depends on that listener's
 * connectivity callbacks.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import android.view.View;

import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;

/**
 * OnClickListener for {@link CloudDeviceModeActivity}.
 */
class DeviceModeClickListener implements View.OnClickListener {

    final CloudDeviceModeActivity activity;

    /**
     * Constructs the DeviceModeClickListener instance.
     * @param activity Reference to {@code CloudDeviceModeActivity}.
     */
    DeviceModeClickListener(CloudDeviceModeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Returning here keeps a rapid click from registering the listener again.
        if (activity.isRapidClick()) {
            return;
        }

        ConnectionMonitor.getInstance(activity).addListener(activity.networkListener);

    }

}
