/*
 * Progress poll for a CryptoFileTask: each run reports progress and, while totalSize is above
 * lastSize, posts itself again to the worker handler 50 ms later.
 */
package com.velnenor.xperiatransfermobile.util;

class PollRunnable implements Runnable {
    private static final int REFRESH_INTERVAL = 50;

    final CryptoFileTask mHolder;

    PollRunnable(CryptoFileTask holder) {
        mHolder = holder;
    }

    @Override
    public void run() {
        mHolder.reportProgress();
        if (mHolder.totalSize > mHolder.lastSize) {
            mHolder.workerHandler.postDelayed(this, REFRESH_INTERVAL);
        }
    }
}
