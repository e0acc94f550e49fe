/*
 * Builds a single-button prompt asking the user to connect to a network. Title, text and the OK
 * label are fixed; only the click action comes from the caller. Once created, the dialog ignores
 * touches outside it.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.velnenor.xperiatransfermobile.R;

public class ConnectToNetworkToStartTransferDialog extends SonyDialogBase {

    public ConnectToNetworkToStartTransferDialog build(Activity context,
                                                       @NonNull DialogInterface.OnClickListener positiveButtonClickListener) {
        initView(context);
        setTitle(R.string.connect_to_network_to_start_transfer_title);
        setText(R.string.connect_to_network_to_start_transfer_text);
        setPositiveButton(R.string.ok_button, positiveButtonClickListener);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Disable touches outside the dialog
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
