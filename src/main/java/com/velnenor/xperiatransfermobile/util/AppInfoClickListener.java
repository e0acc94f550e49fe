package com.velnenor.xperiatransfermobile.util;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens this app's details in the system settings on positive button click, then closes the
 * host activity of the incompatible version dialog.
 */
class AppInfoClickListener implements DialogInterface.OnClickListener {

    final AppComponentUtils.VersionIncompatibleDialog dialog;

    AppInfoClickListener(final AppComponentUtils.VersionIncompatibleDialog dlg) {
        dialog = dlg;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int which) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", dialog.getActivity().getPackageName(), null));
        dialog.getActivity().startActivity(intent);
        dialog.getActivity().finish();
    }
}
