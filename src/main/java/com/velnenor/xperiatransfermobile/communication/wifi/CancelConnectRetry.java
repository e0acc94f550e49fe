/*
 * Runnable posted after a failed cancelConnect; it keeps the failing listener so that its count is
 * still available after the 50 ms delay.
 */
package com.velnenor.xperiatransfermobile.communication.wifi;

import com.velnenor.xperiatransfermobile.util.TransferLogger;

class CancelConnectRetry implements Runnable {
    final CancelConnectListener cancelListener;

    CancelConnectRetry(CancelConnectListener cancelConnectListener) {
        this.cancelListener = cancelConnectListener;
    }

    @Override
    public void run() {
        TransferLogger.debug("XTMWifi", "Attempting to cancel connect, attempts left: " + this.cancelListener.attemptsLeft);
        // Passing the count minus one makes each retry use up one attempt.
        this.cancelListener.controller.cancelConnectAttempt(this.cancelListener.attemptsLeft - 1);
    }
}
