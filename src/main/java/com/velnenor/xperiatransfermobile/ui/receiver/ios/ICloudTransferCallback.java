package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.ui.custom.ContentTypeListener;

/**
 * Forwards the content type selected by the user to the activity.
 */
class ICloudTransferCallback implements ContentTypeListener {

    /** The controlled activity */
    final ICloudTransferActivity activity;

    /**
     * Constructor
     * @param activity the given activity.
     */
    ICloudTransferCallback(ICloudTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTypeSelected(final ContentType2 type) {
        // This is only a relay. The type reaches the activity unchanged, and nothing is checked
        // here, including null.
        activity.showUnavailableContentDialog(type);
    }
}
