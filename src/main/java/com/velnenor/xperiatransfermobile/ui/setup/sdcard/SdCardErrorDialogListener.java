/*
 * Button handler for SD card error dialogs on the device-mode screen. Any button only dismisses
 * the current dialog and leaves the screen as it is.
 */
package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import android.content.DialogInterface;

class SdCardErrorDialogListener implements DialogInterface.OnClickListener {
    final SDCardDeviceModeActivity activity;

    SdCardErrorDialogListener(SDCardDeviceModeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.dismissCurrentDialog();
    }
}
