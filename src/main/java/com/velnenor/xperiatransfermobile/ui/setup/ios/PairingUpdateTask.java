/*
 * Runnable that only calls the pairing activity's updateScreen, so a screen refresh can be queued
 * as a task.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

class PairingUpdateTask implements Runnable {

    private final PairingActivity activity;

    PairingUpdateTask(PairingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.updateScreen();
    }
}
