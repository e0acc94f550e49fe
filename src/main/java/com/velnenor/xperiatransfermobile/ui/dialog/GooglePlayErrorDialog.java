package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.velnenor.xperiatransfermobile.R;

/**
 * Shows either a custom-layout message or, when its arguments carry a non-zero error code, the
 * dialog GooglePlayServicesUtil builds for that code. The configure methods set the custom content
 * and differ only in which parts are shown, which buttons exist and whether the dialog can be
 * cancelled; onCreateDialog decides at creation time which of the two dialogs appears.
 */
public class GooglePlayErrorDialog extends DialogBase {

    public GooglePlayErrorDialog configureWithMessage(Activity activity, int titleRes,
            int messageRes) {
        inflateContent(activity);

        setTitleRes(titleRes);
        setTextRes(messageRes);
        // Closing comes only from ButtonClickListener's dismiss, since this listener does nothing.
        setPositiveButton(android.R.string.ok, new NoOpPositiveListener(this));

        return this;
    }

    public GooglePlayErrorDialog configureTitleOnly(Activity activity, int titleRes) {
        inflateContent(activity);

        setTitleRes(titleRes);
        // No body text is set, so the text view keeps the layout's own visibility.
        setPositiveButton(android.R.string.ok, new NoOpNegativeListener(this));

        return this;
    }

    public GooglePlayErrorDialog configureWithListener(Activity activity, int titleRes,
                int messageRes, DialogInterface.OnClickListener listener) {
        inflateContent(activity);

        setTitleRes(titleRes);
        setTextRes(messageRes);
        setPositiveButton(android.R.string.ok, listener);
        // Back and outside taps are disabled, leaving the OK button and its listener as the only
        // way out.
        setCancelable(false);

        return this;
    }

    public GooglePlayErrorDialog configureWithButtons(Activity activity,
                                                      int titleRes,
                                                      int messageRes,
                                                      DialogInterface.OnClickListener positiveListener,
                                                      DialogInterface.OnClickListener negativeListener) {
        inflateContent(activity);

        setTitleRes(titleRes);
        setTextRes(messageRes);

        // Both actions come from the caller, and with cancelling disabled these two buttons are
        // the only exits.
        setPositiveButton(R.string.sender_receiver_connection_information_button, positiveListener);
        setNegativeButton(R.string.cancel_button, negativeListener);

        setCancelable(false);

        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Example: arguments holding errorDialog=2 give the Google Play services dialog with
        // request code 555; a missing key reads as 0 and falls back to contentView, so a configure
        // method must have run.
        if (getArguments() != null) {
            int errorCode = getArguments().getInt("errorDialog");
            if (errorCode != 0) {
                return GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(), 555);
            }
        }

        return super.onCreateDialog(savedInstanceState);
    }

}
