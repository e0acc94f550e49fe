/*
 * Runs on the UI thread once the restore list is loaded. It starts preparing the home transfer
 * with the items and shows the ready-for-transfer notification, then moves the screen to the
 * content-list step.
 */
package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import android.view.View;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;

class RestoreListUiUpdater implements Runnable {
    final RestoreListUiCallback owner;

    RestoreListUiUpdater(RestoreListUiCallback callback) {
        owner = callback;
    }

    @Override
    public void run() {
        //noinspection unchecked
        owner.owner.activity.prepareHomeTransfer(owner.items, new RestoreListPreparationListener(this));

        // owner.owner.activity goes from the callback to its load task, then to that task's
        // restore list activity.
        owner.owner.activity.mNotificationHandler.showNotification(NotificationHandler.NotificationType.TYPE_SD_CARD_READY_FOR_TRANSFER, owner.owner.activity.isSender);
        owner.owner.activity.showLoading();
        owner.owner.activity.setStep(R.string.cloud_content_list_content_title);
        owner.owner.activity.setTitleProgress(View.GONE);
        owner.owner.activity.contentShown = true;
        owner.owner.activity.setSpaceVisibility(View.VISIBLE);
    }
}
