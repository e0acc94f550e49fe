/*
 * Shows simple alerts in one of two ways: the overloads that take an activity fill the shared base
 * layout, and build(int) shows a Google Play services error dialog. The error-code form stores its
 * code in the fragment arguments, and onCreateDialog picks the error dialog when that code is
 * non-zero; otherwise the base dialog wraps the view inflated by initView.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.common.GooglePlayServicesUtil;

public class SimpleAlertDialogFragment extends SonyDialogBase {

    private static final String EXTRA_ERROR_DIALOG = "errorDialog";

    public SimpleAlertDialogFragment build(Activity activity, int titleRes, int textRes) {
        initView(activity);
        setTitle(titleRes);
        setText(textRes);
        // An empty listener is still needed because the base button handler calls the listener
        // without a null check before dismissing.
        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // dialog closing does not trigger any action
            }
        });
        return this;
    }

    public SimpleAlertDialogFragment build(Activity activity, int titleRes) {
        initView(activity);
        setTitle(titleRes);
        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // dialog closing does not trigger any action
            }
        });
        return this;
    }

    public SimpleAlertDialogFragment build(
            Activity activity, int titleRes, int textRes, DialogInterface.OnClickListener positiveButtonListener) {
        initView(activity);
        setTitle(titleRes);
        setText(textRes);
        setPositiveButton(android.R.string.ok, positiveButtonListener);
        // Not cancellable, so the dialog closes through OK and the caller's listener runs first.
        setCancelable(false);
        return this;
    }

    @NonNull
    public SimpleAlertDialogFragment build(@NonNull Activity activity, int titleRes, @NonNull String text) {
        initView(activity);
        setTitle(titleRes);
        setText(text);
        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing needs to be done if the dialog is closing
            }
        });
        return this;
    }

    public SimpleAlertDialogFragment build(int errorDialog) {
        Bundle bundle = new Bundle();
        // The code goes in the arguments bundle rather than a field, so it survives fragment
        // recreation; no view is inflated on this path.
        bundle.putInt(EXTRA_ERROR_DIALOG, errorDialog);
        setArguments(bundle);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            int errorDialog = getArguments().getInt(EXTRA_ERROR_DIALOG);
            // A missing key reads as 0, which falls through to the base dialog; 555 is passed
            // unchanged as the request code.
            if (errorDialog != 0) {
                return GooglePlayServicesUtil.getErrorDialog(errorDialog, getActivity(), 555);
            }
        }
        return super.onCreateDialog(savedInstanceState);
    }
}
