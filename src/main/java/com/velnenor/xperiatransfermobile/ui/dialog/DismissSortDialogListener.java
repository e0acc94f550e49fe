package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;

/**
 * Cancel action for the sort dialog; it dismisses the SortAppsDialog fragment itself rather than
 * the DialogInterface it is handed.
 */
class DismissSortDialogListener implements DialogInterface.OnClickListener {
    final SortAppsDialog dialog;

    DismissSortDialogListener(SortAppsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.dismiss();
    }
}
