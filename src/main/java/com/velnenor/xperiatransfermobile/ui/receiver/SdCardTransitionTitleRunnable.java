/*
 * Runnable that sets the SD card screen's transition title for the status given at construction.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.TransferStatus;

class SdCardTransitionTitleRunnable implements Runnable {

    TransferStatus state;
    final SdCardTransferInProgressActivity activity;

    SdCardTransitionTitleRunnable(SdCardTransferInProgressActivity activity, TransferStatus state) {
        this.activity = activity;
        this.state = state;
    }

    @Override
    public void run() {

        // TRANSFER_IN_PROGRESS shows the backup title on the sending side and the restore title on
        // the receiving side; EXTRACTION_IN_PROGRESS shows the preparing title; any other status
        // leaves the title as it is.
        switch (state) {
            case TRANSFER_IN_PROGRESS:
                ((TextView) activity.findViewById(R.id.transition_title))
                        .setText(activity.isSender ? R.string.backing_up_title
                                : R.string.restore_in_progress_screen_title);
                break;
            case EXTRACTION_IN_PROGRESS:
                ((TextView) activity.findViewById(R.id.transition_title))
                        .setText(R.string.transfer_title_preparing);
                break;
            default:
                break;
        }
    }

}
