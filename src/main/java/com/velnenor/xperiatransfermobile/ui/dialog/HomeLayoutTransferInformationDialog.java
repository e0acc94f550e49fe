/*
 * Builds a non-cancelable information dialog with caller-supplied title and text and fixed
 * OK/Cancel labels; both click actions come from the caller.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;

public class HomeLayoutTransferInformationDialog extends SonyDialogBase {

    public HomeLayoutTransferInformationDialog build(Activity context,
                                                     int title,
                                                     int text,
                                                     DialogInterface.OnClickListener positiveClickListener,
                                                     DialogInterface.OnClickListener negativeClickListener) {
        initView(context);
        setTitle(title);
        setText(text);
        setPositiveButton(R.string.ok_button, positiveClickListener);
        setNegativeButton(R.string.cancel_button, negativeClickListener);
        // Cancelling is turned off, so the user has to choose OK or Cancel.
        setCancelable(false);
        return this;
    }


}
