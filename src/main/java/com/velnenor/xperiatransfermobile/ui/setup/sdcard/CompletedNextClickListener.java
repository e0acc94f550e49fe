package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import android.view.View;

import com.velnenor.xperiatransfermobile.util.DefaultSmsHelper;

class CompletedNextClickListener implements View.OnClickListener {
    final SdCardTransferCompletedActivity activity;

    CompletedNextClickListener(SdCardTransferCompletedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The receiver may first be asked to change the default SMS app. Request code 1478 comes
        // back in onActivityResult, which then calls onPeersChanged.
        if (activity.isSender) {
            activity.onFinish(v);
        } else {
            if (DefaultSmsHelper.shouldHandleDefaultSmsApp(activity.getApplicationContext())) {
                DefaultSmsHelper.requestDefaultSmsAppChange(activity, 1478 /* handled in onActivityResult */);
            } else {
                activity.onPeersChanged();
            }
        }
    }
}
