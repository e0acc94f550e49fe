package com.velnenor.xperiatransfermobile.content.sender;

import com.velnenor.libxtadditionals.LibPreparationListener;

/**
 * Listens for the end of the home transfer preparation done by
 * libxtadditionals and then runs
 * {@link SenderTransferController#startExtraction()} on a new thread.
 */
class SenderPreparationListener implements LibPreparationListener {

    /**
     * Package-visible so PreparationRunnable can reach the controller.
     */
    final SenderTransferController controller;

    /**
     * Constructor.
     *
     * @param controller The controller whose extraction is started
     *                   once the preparation has finished.
     */
    SenderPreparationListener(final SenderTransferController controller) {
        this.controller = controller;
    }

    @Override
    public void onPreparationFinished() {
        // A separate thread lets the library callback return without waiting for extraction setup.
        final Thread prepareThread = new Thread(new PreparationRunnable(this));
        prepareThread.start();
    }
}
