/*
 * Dialog button handler that closes the SD card restore list screen, whichever button was pressed,
 * since `which` is ignored.
 */
package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import android.content.DialogInterface;

class FinishActivityClickListener implements DialogInterface.OnClickListener {
    final SdCardRestoreListActivity activity;

    FinishActivityClickListener(SdCardRestoreListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
