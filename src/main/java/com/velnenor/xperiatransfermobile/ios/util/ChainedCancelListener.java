/*
 * Dialog button listener that cancels the dialog first, then passes the same dialog and button to
 * the wrapped listener.
 */
package com.velnenor.xperiatransfermobile.ios.util;

import android.content.DialogInterface;

final class ChainedCancelListener implements DialogInterface.OnClickListener {
    final DialogInterface.OnClickListener delegate;

    ChainedCancelListener(final DialogInterface.OnClickListener listener) {
        delegate = listener;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.cancel();
        delegate.onClick(dialog, which);
    }
}
