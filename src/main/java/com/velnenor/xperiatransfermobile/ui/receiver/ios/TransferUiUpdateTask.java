/*
 * Runnable whose only work is to call updateUi on the transfer screen it was built with.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.ios;

class TransferUiUpdateTask implements Runnable {
    final TransferActivity activity;

    TransferUiUpdateTask(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.updateUi();
    }
}
