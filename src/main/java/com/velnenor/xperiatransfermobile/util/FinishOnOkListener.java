package com.velnenor.xperiatransfermobile.util;

import android.content.DialogInterface;

/**
 * Used to call finish on positive button click in alternate version of dialog.
 */
class FinishOnOkListener implements DialogInterface.OnClickListener {

    final AppComponentUtils.VersionAlternativeDialog dialog;

    FinishOnOkListener(final AppComponentUtils.VersionAlternativeDialog dlg) {
        dialog = dlg;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int which) {
        // Closes the host activity of the alternative version dialog when OK is pressed.
        dialog.getActivity().finish();
    }
}
