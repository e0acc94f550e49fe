package com.velnenor.xperiatransfermobile.ui.setup;

import android.content.DialogInterface;

/**
 * OnClickListener for {@link CloudDeleteResultHandler}.
 */
class NoOpClickListener implements DialogInterface.OnClickListener {
    /**
     * The handler is kept but never read. A button click adds nothing beyond the dialog's own
     * behaviour.
     */
    final CloudDeleteResultHandler resultHandler;

    /**
     * Constructs the NoOpClickListener instance.
     * @param resultHandler CloudDeleteResultHandler.
     */
    NoOpClickListener(CloudDeleteResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismissal is handled by the dismiss listener
    }
}
