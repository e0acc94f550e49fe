/*
 * Receives the metadata fetched after a cloud login and decides whether the footer button may be
 * enabled or another login attempt must be scheduled. Both onResult and onDone close the current
 * dialog, which is the progress dialog opened for the login.
 */
package com.velnenor.xperiatransfermobile.ui.setup.cloud;

import android.text.TextUtils;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.communication.cloud.FileDescriptor2;
import com.velnenor.xperiatransfermobile.content.ResultCallback;

import java.util.Map;

/**
 * The getMetaData Callback for the expiration of Cloud content.
 * 
 */
class CloudExpirationCallback implements ResultCallback {

    final CloudLoginResponseListener loginListener;

    /**
     * See {@link CloudExpirationCallback}.
     */
    CloudExpirationCallback(CloudLoginResponseListener listener) {
        loginListener = listener;
    }

    @Override
    public void onResult(Map<String, String> metadataResult) {
        // TextUtils.isEmpty treats a missing key (null) and an empty value alike, so both lead to
        // a retry.
        boolean isContentCloudExpirationAvailable = !TextUtils.isEmpty(
                metadataResult.get("x-amz-expiration"));
        if (isContentCloudExpirationAvailable) {
            loginListener.activity.findViewById(R.id.footer_button).setEnabled(true);
        } else {
            /* no expiration metadata yet, schedule another attempt. */
            loginListener.activity.loginPending = false;
            loginListener.activity.scheduleRetry();
        }
        loginListener.activity.dismissCurrentDialog();
    }

    @Override
    public void onFailure(FileDescriptor2 descriptor) {
    }

    @Override
    public void onDone() {
        // loginPending is cleared first because scheduleRetry returns early while it is true; the
        // next attempt then runs 30 seconds later.
        loginListener.activity.loginPending = false;
        loginListener.activity.scheduleRetry();
        loginListener.activity.dismissCurrentDialog();
    }

}
