/*
 * Dialog button handler that passes its stored boolean array to the activity's applySettings,
 * whichever button was clicked; the array is kept by reference, so later changes to it are what
 * gets applied.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.content.DialogInterface;

class CheckedItemsDialogListener implements DialogInterface.OnClickListener {
    private final ContentBaseActivity activity;
    private final boolean[] checkedItems;

    CheckedItemsDialogListener(ContentBaseActivity activity, boolean[] checkedItems) {
        this.activity = activity;
        this.checkedItems = checkedItems;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.applySettings(checkedItems);
    }

}
