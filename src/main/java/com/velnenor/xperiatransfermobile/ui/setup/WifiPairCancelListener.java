package com.velnenor.xperiatransfermobile.ui.setup;

import android.content.DialogInterface;

/**
 * OnCancelListener for {@link WifiPairActivity} that cancels the ongoing connection procedure.
 */
class WifiPairCancelListener implements DialogInterface.OnCancelListener {

    final WifiPairActivity activity;

    /**
     * Constructs the WifiPairCancelListener instance.
     * @param activity Reference to {@code WifiPairActivity}.
     */
    WifiPairCancelListener(WifiPairActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The monitor is deactivated and dismissed is set before the dialog closes and pairing
        // stops. cancelled is set only after stopPairing returns, and the result is reported last.
        activity.pairingMonitor.setActive(false);
        activity.dismissed = true;
        dialog.dismiss();
        activity.stopPairing();
        activity.cancelled = true;
        activity.reportResult("cancelled");
    }
}
