/*
 * Dialog button handler for choosing cloud sign-in. It checks connectivity first and opens the
 * sign-in screen only when internet is available.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.content.DialogInterface;
import android.content.Intent;

import com.velnenor.xperiatransfermobile.ui.dialog.IcloudConnectionErrorDialog;

class ICloudSignInClickListener implements DialogInterface.OnClickListener {

    private final IOSSelectSourceActivity activity;

    ICloudSignInClickListener(IOSSelectSourceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Without internet, it shows a connection error dialog wired to a DismissClickListener,
        // and sign-in is not started.
        if (!DeviceManager.isInternetAvailable(activity.getApplicationContext())) {
            IcloudConnectionErrorDialog fragment = new IcloudConnectionErrorDialog();

            activity.showDialogFragment(fragment.configure(activity, new DismissClickListener(this)));
        } else {
            Intent intent = new Intent(activity, ICloudSignInActivity.class);
            activity.startActivity(intent);
        }
    }
}
