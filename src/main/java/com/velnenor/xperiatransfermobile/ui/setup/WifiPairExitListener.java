package com.velnenor.xperiatransfermobile.ui.setup;

import android.content.DialogInterface;

/**
 * OnClickListener for {@link WifiPairActivity} that ends the connection procedure.
 */
class WifiPairExitListener implements DialogInterface.OnClickListener {

    final WifiPairActivity activity;

    /**
     * Constructs the WifiPairExitListener instance.
     * @param activity Reference to {@code WifiPairActivity}.
     */
    WifiPairExitListener(WifiPairActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // pairingListener may be null, so it is reactivated only when present.
        if (activity.pairingListener != null) {
            activity.pairingListener.setActive(true);
        }
        // cancel() also fires any cancel listener set on the dialog, and this happens before the
        // activity finishes.
        dialog.cancel();
        activity.finish();
    }
}
