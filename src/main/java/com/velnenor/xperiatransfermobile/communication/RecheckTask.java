/*
 * Runnable that ConnectionMonitor's scheduleRecheck posts with a delay; when run, it starts a
 * fresh connection probe on the thread pool executor.
 */
package com.velnenor.xperiatransfermobile.communication;

import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * Runnable that starts a new connection check
 *
 */
class RecheckTask implements Runnable {

    final ConnectionMonitor monitor;

    RecheckTask(ConnectionMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        TransferLogger.verbose("Rechecking connection...");
        // Storing the task in checkTask makes removeListeners see a running check, so removals
        // wait until this probe reports; the timeout is fixed at 5000 ms.
        monitor.checkTask = monitor.new ConnectionCheckTask(5000);
        monitor.checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
