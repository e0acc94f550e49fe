/*
 * Runnable that sets the SD card screen's transition title to the restore-in-progress text, with
 * no check of state or sending side.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;

class RestoreTitleRunnable implements Runnable {

    final SdCardTransferInProgressActivity activity;

    RestoreTitleRunnable(final SdCardTransferInProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ((TextView) activity.findViewById(R.id.transition_title))
                .setText(R.string.restore_in_progress_screen_title);
    }

}
