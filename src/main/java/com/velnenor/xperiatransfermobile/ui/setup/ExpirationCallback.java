/*
 * Receives the metadata fetch started by CloudExpirationListener and reports to that listener's
 * activity. A result map closes the current dialog and forwards the x-amz-expiration value, and
 * onDone also closes the dialog.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import com.velnenor.xperiatransfermobile.communication.cloud.FileDescriptor2;
import com.velnenor.xperiatransfermobile.content.ResultCallback;

import java.util.Map;

/**
 * ResultCallback for cloud expiration.
 */
class ExpirationCallback implements ResultCallback {

    final CloudExpirationListener parent;

    /**
     * Constructs the ExpirationCallback instance.
     * @param parent CloudExpirationListener.
     */
    ExpirationCallback(CloudExpirationListener parent) {
        this.parent = parent;
    }

    /**
     * Failures do nothing here, so the dialog stays open unless onDone is called.
     */
    @Override
    public void onFailure(FileDescriptor2 fileDescriptor) {
    }

    @Override
    public void onResult(Map<String, String> result) {
        parent.activity.dismissCurrentDialog();
        // Map.get gives null when the map has no x-amz-expiration entry.
        parent.activity.updateContentState(result.get("x-amz-expiration"));
    }

    @Override
    public void onDone() {
        parent.activity.dismissCurrentDialog();
    }
}
