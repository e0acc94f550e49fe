/*
 * Runnable that carries a pairing status code and refreshes the pairing screen according to it.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

class PairingStatusTask implements Runnable {

    private final PairingActivity activity;

    private final int status;

    PairingStatusTask(PairingActivity activity, int status) {
        this.activity = activity;
        this.status = status;
    }

    @Override
    public void run() {
        // Status values 2 and 3 show the post-pairing view unless sync has already started. The
        // screen is refreshed for every status.
        if ((status == 2
                || status == 3)
                && !activity.iosSync.isSyncStarted()) {
            activity.showPostPairing();
        }

        activity.updateScreen();
    }
}
