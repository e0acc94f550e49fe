package com.velnenor.xperiatransfermobile.ui;

import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile.communication.cloud.CloudTransfer;

/**
 * Checks the version in the background and reports the result to the activity.
 */
class CompatibilityCheckTask extends AsyncTask<Void, Void, Boolean> {

    final CompatibilityCheckerActivity activity;

    CompatibilityCheckTask(CompatibilityCheckerActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return checkCompatibility(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onCheckResult(result);
    }

    protected Boolean checkCompatibility(Void... params) {
        return CloudTransfer.isVersionUpToDate(activity);
    }

    protected void onCheckResult(Boolean result) {
        if (result) {
            if (!activity.isFinishing()) { // In case user closes app during check
                activity.isFinishScreen();
            }
        } else {
            activity.showProgress(false);
        }
    }
}
