/*
 * Runs on the UI thread to show the backup list: it gives the callback's data to the activity as
 * content items, then moves the screen to the content-list step.
 */
package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import android.view.View;

import com.velnenor.xperiatransfermobile.R;

import java.util.List;

class BackupListUiUpdater implements Runnable {
    final BackupListUiCallback owner;

    BackupListUiUpdater(BackupListUiCallback callback) {
        owner = callback;
    }

    @Override
    public void run() {
        // Raw cast, so the stored data must be a List or this throws ClassCastException.
        owner.activity.showContentItems((List) owner.data);
        owner.activity.showLoading();
        owner.activity.setStep(R.string.cloud_content_list_content_title);
        owner.activity.setTitleProgress(View.GONE);
        owner.activity.contentShown = true;
        owner.activity.setSpaceVisibility(View.VISIBLE);
    }
}
