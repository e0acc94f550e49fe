/*
 * Runnable that sets the transition_title TextView of SenderTransferActivity to the preparing
 * text. It changes a view, so it must run on the main thread.
 */
package com.velnenor.xperiatransfermobile.ui.sender;

import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;

class PreparingTitleRunnable implements Runnable {

    final SenderTransferActivity activity;

    /**
     * constructor.
     *
     * @param activity the activity
     */
    PreparingTitleRunnable(SenderTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ((TextView) activity.findViewById(R.id.transition_title))
                .setText(R.string.transfer_title_preparing);

    }
}
