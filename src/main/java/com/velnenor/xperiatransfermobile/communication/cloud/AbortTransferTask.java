/*
 * Aborts the running cloud transfer on a background thread by disconnecting the shared connection
 * held in CloudTransfer and then clearing it. doInBackground only delegates to abortTransfer, so
 * the abort can also be called directly.
 */
package com.velnenor.xperiatransfermobile.communication.cloud;

import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * An AsyncTask for aborting the currently running transfer
 */
final class AbortTransferTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
        return abortTransfer(params);
    }

    /**
     * Aborts the currently running transfer.
     */
    protected Void abortTransfer(Void... params) {
        TransferLogger.debug("Aborting transfer.");
        // Holding CloudTransfer.lock keeps the null check, the disconnect and the clearing
        // together against other code that synchronizes on the same lock.
        synchronized(CloudTransfer.lock) {
            try {
                if (CloudTransfer.currentConnection != null) {
                    CloudTransfer.currentConnection.disconnect();
                }
            } catch (NullPointerException npe) {
                TransferLogger.error("Error when closing the http stream", npe);
            }

            // Cleared even when disconnect threw, so later code never sees a half-closed
            // connection.
            CloudTransfer.currentConnection = null;
        }
        return null;
    }
}
