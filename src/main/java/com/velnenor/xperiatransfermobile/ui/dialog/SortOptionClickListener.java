package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;

/**
 * Reports the tapped list position to the host through SortAppsDialogListener, then dismisses the
 * sort dialog; 0 is name, 1 size and 2 last used.
 */
class SortOptionClickListener implements DialogInterface.OnClickListener {
    final SortAppsDialog dialog;

    SortOptionClickListener(SortAppsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.listener.onSortOptionSelected(this.dialog, which);
        this.dialog.dismiss();
    }
}
