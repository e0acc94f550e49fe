/*
 * Reports the end of a call-restore operation to the agent. Each of the done, failed and cancelled
 * callbacks logs which case occurred and counts down the agent's restoreLatch once. Progress and
 * restore-complete callbacks do nothing.
 */
package com.velnenor.xperiatransfermobile;

import com.velnenor.libxtadditionals.LibOperationListener;
import com.velnenor.libxtadditionals.OperationContent;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

class CallRestoreListener implements LibOperationListener {
    CallRestoreListener(XperiaBackupAgent agent) {
        this.agent = agent;
    }

    @Override
    public void onOperationDone(OperationContent operationContent) {
        TransferLogger.debug("XperiaBackupAgent.restoreCalls.onOperationDone");
        agent.restoreLatch.countDown();
    }

    @Override
    public void onOperationFailed(OperationContent operationContent) {
        TransferLogger.debug("XperiaBackupAgent.restoreCalls.onOperationFailed");
        agent.restoreLatch.countDown();
    }

    @Override
    public void onOperationCancelled() {
        TransferLogger.debug("XperiaBackupAgent.restoreCalls.onOperationCancelled");
        agent.restoreLatch.countDown();
    }

    /**
     * Left empty so that progress reports never count down the latch; only the three end states
     * above do.
     */
    @Override
    public void onOperationProgress(long progress) {
    }

    @Override
    public void onRestoreComplete() {
    }

    final XperiaBackupAgent agent;
}
