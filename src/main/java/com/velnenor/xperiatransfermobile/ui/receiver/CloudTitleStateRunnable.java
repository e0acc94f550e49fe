/*
 * Runnable that sets the cloud screen's transition title for the state captured at construction.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;

class CloudTitleStateRunnable implements Runnable {

    final TransferState state;
    final CloudTransferInProgressActivity activity;

    CloudTitleStateRunnable(CloudTransferInProgressActivity activity, TransferState state) {
        this.activity = activity;
        this.state = state;
    }

    @Override
    public void run() {

        // Only UPLOADING and EXTRACTING change the title; every other state, such as DOWNLOADING
        // or RESTORING, leaves the current text as it is.
        switch (state) {
            case UPLOADING:
                ((TextView) activity.findViewById(R.id.transition_title))
                        .setText(R.string.xt_cloud_upload_in_progress_screen_title);
                break;
            case EXTRACTING:
                ((TextView) activity.findViewById(R.id.transition_title))
                        .setText(R.string.transfer_title_preparing);
                break;
            default:
                break;
        }
    }

}
