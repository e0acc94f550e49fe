/*
 * OK handler for BatteryLowDialog; cancelling rather than dismissing also runs any cancel listener
 * set on the dialog.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;

class BatteryLowOkListener
        implements android.content.DialogInterface.OnClickListener {

    final BatteryLowDialog dialog;

    BatteryLowOkListener(BatteryLowDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int unused) {
        dialogInterface.cancel();
    }
}
