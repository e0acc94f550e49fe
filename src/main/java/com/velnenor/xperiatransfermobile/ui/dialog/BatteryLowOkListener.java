package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;

class BatteryLowOkListener
        implements android.content.DialogInterface.OnClickListener {

    final BatteryLowDialog dialog;

    BatteryLowOkListener(BatteryLowDialog batterylowdialog) {
        super();
        dialog = batterylowdialog;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int unused) {
        dialoginterface.cancel();
    }
}
