/*
 * Carries an extraction result from the status callback onto the UI thread and switches
 * SelectUploadActivity from its preparing state to its content list. It writes directly into the
 * activity's package-visible fields, so the activity's extractor and transfer callback must
 * already exist when it runs.
 */
package com.velnenor.xperiatransfermobile.ui.sender.cloud;

import android.view.View;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

import java.util.List;

/**
 * Applies the extraction result on the UI thread. content must be a List of content items, or the
 * unchecked cast throws.
 */
class ExtractionDoneTask implements Runnable {
    final SelectUploadActivity activity;
    final Object content;

    ExtractionDoneTask(SelectUploadActivity activity, Object content) {
        this.activity = activity;
        this.content = content;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        activity.showContentItems((List) content);
        activity.showLoading();
        // The transfer callback rejoins ConnectionMonitor only while an upload is marked in
        // progress. That lets a resumed upload react to connectivity changes.
        // SelectUploadActivity.releaseResources removes it again.
        if (AppPreferences.isXtcloudUploadInProgress(
                activity.getApplicationContext())) {
            ConnectionMonitor.getInstance(activity.getApplicationContext()).addListener(
                    activity.transferCallback);
        }
        activity.extractor.stopExtraction(activity);
        activity.setStep(R.string.cloud_content_list_title);
        activity.contentShown = true;
        activity.setTitleProgress(View.GONE);
        activity.setSpaceVisibility(View.VISIBLE);
    }
}
