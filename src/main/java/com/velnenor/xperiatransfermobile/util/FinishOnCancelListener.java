/*
 * Negative-button handler for VersionIncompatibleDialog that finishes the dialog's hosting
 * activity. It keeps the dialog rather than the activity, so the activity is looked up at click
 * time.
 */
package com.velnenor.xperiatransfermobile.util;

import android.content.DialogInterface;

/**
 * Used to call finish on negative button click.
 */
class FinishOnCancelListener implements DialogInterface.OnClickListener {

    final AppComponentUtils.VersionIncompatibleDialog dialog;

    FinishOnCancelListener(final AppComponentUtils.VersionIncompatibleDialog dlg) {
        dialog = dlg;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int which) {
        dialog.getActivity().finish();
    }
}
