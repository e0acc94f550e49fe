package com.velnenor.xperiatransfermobile.ui.setup;

import java.util.Map;

import com.velnenor.xperiatransfermobile.communication.cloud.FileDescriptor2;
import com.velnenor.xperiatransfermobile.content.ResultCallback;

/**
 * The getMetaData Callback.
 * <p>
 * After metadata retrieval, the transfer mode will be set to true.
 * </p>
 */
class CloudStatusCallback implements ResultCallback {

    final CloudLoginCallback owner;

    /**
     * Constructor to set callback after a metadata fetch.
     * 
     * @param cloudLoginCallback The {@link CloudLoginCallback}.
     */
    CloudStatusCallback(CloudLoginCallback cloudLoginCallback) {
        owner = cloudLoginCallback;
    }

    @Override
    public void onResult(Map<String, String> metadataResult) {
        owner.activity.dismissCurrentDialog();
        // Map.get returns null when the key is absent, so updateContentState may receive null.
        owner.activity.updateContentState(metadataResult
                .get("x-amz-expiration"));
        owner.activity.setOptionsEnabled(true);
    }

    @Override
    public void onFailure(FileDescriptor2 descriptor) {
    }

    @Override
    public void onDone() {
        // Without a result the content state is reset to unchecked, yet transfer mode is still
        // enabled, as on success.
        owner.activity.contentState = ContentCheckState.NOT_CHECKED;
        owner.activity.dismissCurrentDialog();
        owner.activity.setOptionsEnabled(true);
    }

}
