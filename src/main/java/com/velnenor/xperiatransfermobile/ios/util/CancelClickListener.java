/*
 * Dialog button listener that does nothing but cancel the dialog it belongs to.
 */
package com.velnenor.xperiatransfermobile.ios.util;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.cancel();
    }
}
