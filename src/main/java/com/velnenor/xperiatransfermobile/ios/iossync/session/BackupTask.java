/*
 * Runs one iPhone backup on a worker thread and stores its outcome under BACKUP_PROCESS in the
 * session's stepResults. When AFC is allowed, the notification loop starts before runSession. Any
 * exception becomes ERROR_NETWORK and also closes the notification proxy.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.session;

import com.velnenor.xperiatransfermobile.ios.iossync.app.IosSyncManager;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * Backups iPhone.
 */
class BackupTask implements Runnable {
    final SyncSession controller;
    final String deviceId;

    BackupTask(SyncSession controller, String deviceId) {
        this.controller = controller;
        this.deviceId = deviceId;
    }

    @Override
    public void run() {
        SyncSession.StepResult stepResult = SyncSession.StepResult.ERROR_OTHER;
        try {
            if (IosSyncManager.getInstance().isAfcAllowed()) {
                controller.startNotificationLoop();
            }
            stepResult = controller.runSession(deviceId);
        } catch (Exception e) {
            TransferLogger.error("Backup failed", e);
            stepResult = SyncSession.StepResult.ERROR_NETWORK;
            controller.closeNotificationProxy();
        } finally {
            SyncSession.StepResult result = stepResult;
            // Whatever runSession returned, a missing channel or missing stored device data turns
            // the result into ERROR_OTHER.
            if (controller.channel == null || controller.channel.getDevice().getStoredData() == null) {
                result = SyncSession.StepResult.ERROR_OTHER;
            }
            controller.stepResults.put(SyncSession.SyncStep.BACKUP_PROCESS, result);
            controller.finishSession();
        }
        // running is cleared only after finishSession has returned.
        controller.running = false;
    }
}
