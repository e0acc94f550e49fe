package com.velnenor.xperiatransfermobile.content.sender;

/**
 * Starts the extraction of the controller once the preparation
 * done in libxtadditionals has finished
 * (see {@link SenderPreparationListener}).
 */
class PreparationRunnable implements Runnable {

    final SenderPreparationListener listener;

    /**
     * Constructor.
     *
     * @param listener The listener that holds the controller whose
     *                 extraction is started.
     */
    PreparationRunnable(final SenderPreparationListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Runs on the preparation thread. Whatever extractionCount holds then picks the mode, and
        // -1 uses the content lists.
        listener.controller.startExtraction();
    }
}
