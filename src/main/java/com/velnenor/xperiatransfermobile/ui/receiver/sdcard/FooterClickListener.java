/*
 * Routes a click on the footer button to the restore complete screen, which then asks whether to
 * keep or delete the restored backup.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.sdcard;

import android.view.View;

/**
 * Click listener for Footer(Finish) button.
 */
class FooterClickListener implements View.OnClickListener {
    final SdCardRestoreCompleteActivity activity;

    FooterClickListener(SdCardRestoreCompleteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showKeepBackupDialog();
    }
}
