/*
 * Button click handler that hands the tap to the transfer-completed activity's onNext.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.view.View;

class NextClickListener implements View.OnClickListener {
    final TransferCompletedActivity activity;

    NextClickListener(TransferCompletedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onNext();
    }
}
