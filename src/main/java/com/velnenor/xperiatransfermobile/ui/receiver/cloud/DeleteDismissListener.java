/*
 * Runs when the deletion-complete dialog is dismissed. It hides the delete button and its note, so
 * that a deletion that succeeded cannot be started again from this screen.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.cloud;

import android.content.DialogInterface;
import android.view.View;

import com.velnenor.xperiatransfermobile.R;

class DeleteDismissListener implements DialogInterface.OnDismissListener {
    final DeleteResultCallback owner;
    DeleteDismissListener(DeleteResultCallback owner) {
        this.owner = owner;
    }
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        owner.activity.findViewById(R.id.delete_button).setVisibility(View.GONE);
        owner.activity.findViewById(R.id.delete_button_note).setVisibility(View.GONE);
    }
}
