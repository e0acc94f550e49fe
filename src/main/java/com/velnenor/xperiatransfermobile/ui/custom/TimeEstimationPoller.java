package com.velnenor.xperiatransfermobile.ui.custom;

/**
 * Posts an update of the estimated time left every three seconds while estimating.
 *
 */
class TimeEstimationPoller implements Runnable {

    final TimeEstimationView timeEstimationView;

    TimeEstimationPoller(final TimeEstimationView timeEstimationView) {
        this.timeEstimationView = timeEstimationView;
    }

    @Override
    public void run() {
        // Sleeps 3 s per round, so it must not run on the main thread. It posts one more update
        // after estimating turns false.
        while (timeEstimationView.estimating) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            timeEstimationView.mHandler.post(timeEstimationView.updateRunnable);
        }
    }
}
