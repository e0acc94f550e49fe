package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import com.velnenor.xperiatransfermobile.util.ConversationUtil;
import android.view.View;


class CompletedNextClickListener implements View.OnClickListener {
    final SdCardTransferCompletedActivity activity;

    CompletedNextClickListener(SdCardTransferCompletedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The receiver may first be asked to change the default SMS app. Request code 1478 comes
        // back in onActivityResult, which then calls openRestoreComplete.
        if (activity.isSender) {
            activity.onFinish(v);
        } else {
            if (ConversationUtil.shouldRequestDefaultSmsAppPermission(activity.getApplicationContext())) {
                ConversationUtil.setAsDefaultSmsApp(activity,
                        ConversationUtil.REQUEST_CODE_DEFAULT_SMS_APP
                        /* handled in onActivityResult */);
            } else {
                activity.openRestoreComplete();
            }
        }
    }
}
