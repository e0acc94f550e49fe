/*
 * Runnable that sets the title of the title_and_subtitle view in SenderExtractionActivity to the
 * ready text. It changes a view, so it must run on the main thread.
 */
package com.velnenor.xperiatransfermobile.ui.sender;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ui.custom.TitleAndHelpIcon;

class TitleReadyRunnable implements Runnable {

    final SenderExtractionActivity activity;

    /**
     * constructor.
     *
     * @param activity the activity
     */
    TitleReadyRunnable(SenderExtractionActivity activity) {
        this.activity = activity;
    }

    /**
     * If the current layout has no title_and_subtitle view, findViewById returns null and setTitle
     * throws a NullPointerException.
     */
    @Override
    public void run() {
        ((TitleAndHelpIcon) activity.findViewById(com.velnenor.xperiatransfermobile.R.id.title_and_subtitle))
                .setTitle(R.string.transfer_title_ready_for);
    }
}
