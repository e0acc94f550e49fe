/*
 * Computes time left as remaining bytes divided by the view's current transfer rate, truncated to
 * int, and shows it; for example 10,000,000 bytes left at 2,000,000 per second gives 5.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

/**
 * Updates the estimated time left from the transfer speed and the remaining bytes.
 *
 */
class TimeEstimationUpdater implements Runnable {

    final TimeEstimationView timeEstimationView;

    TimeEstimationUpdater(final TimeEstimationView timeEstimationView) {
        this.timeEstimationView = timeEstimationView;
    }

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        float bytesPerSecond = timeEstimationView.calculateTransferSpeed(timeEstimationView.transferredBytes,
                now);
        int timeLeft = (int) ((timeEstimationView.totalSize - timeEstimationView.transferredBytes) / bytesPerSecond);

        timeEstimationView.showTimeLeft(timeLeft);
    }
}
