package com.velnenor.xperiatransfermobile.ui.dialog;

import com.velnenor.xperiatransfermobile.util.CustomizationManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.util.SignatureVerifier;

/**
 * Warns about a version conflict with the remote device. Test builds get a route to the internal
 * market and a cancel button. Other builds get only a store button.
 */
public class VersionConflictDialog extends DialogBase {
    DialogInterface.OnClickListener storeCallback;
    DialogInterface.OnClickListener cancelListener;
    private boolean isPrototypeDevice = false;

    /**
     * Builds a dialog, alerting the user about a version conflict between the
     * installed version of this app and the version on the remote device.
     *
     * @param activity
     *            The activity in which this dialog should be shown.
     * @param storeCallback
     *            A listener to be executed after traveling to store, can be null.
     * @param cancelListener
     *            A listener to be executed when the back key is pressed, can be null.
     */
    public VersionConflictDialog buildVersionConflictDialog(Activity activity,
        DialogInterface.OnClickListener storeCallback, DialogInterface.OnClickListener cancelListener) {

        // Must be set before populateText, which picks the title and body from it.
        isPrototypeDevice = SignatureVerifier.isTestBuild(activity);

        inflateContent(activity);
        populateText(activity);
        // Stored in fields because GoToStoreListener and VersionConflictKeyListener read them
        // after the dialog is built.
        this.storeCallback = storeCallback;
        this.cancelListener = cancelListener;

        if (isPrototypeDevice) {
            setPositiveButton(R.string.xt_extract_alert_version_conflict_goto_internal_market,
                new InternalMarketClickListener(this, activity));
            setNegativeButton(R.string.cancel_button,
                new FinishActivityListener(this, activity));

        } else {

            // The store button label depends on the region CustomizationManager reports.
            int goToStore = CustomizationManager.shouldUseBaiduStore(activity.getApplicationContext()) ?
                R.string.xt_extract_alert_version_conflict_goto_store_china :
                R.string.xt_extract_alert_version_conflict_goto_store;

            setPositiveButton(goToStore, new GoToStoreListener(this, activity));
        }

        return this;
    }

    /**
     * Touches outside are ignored, and back goes through VersionConflictKeyListener.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog builder = super.onCreateDialog(savedInstanceState);
        builder.setCanceledOnTouchOutside(false);
        builder.setOnKeyListener(new VersionConflictKeyListener(this));
        return builder;
    }

    /**
     * Overridable hook. UnsupportedClientVersionDialog replaces the texts and keeps the buttons.
     */
    protected void populateText(Context context) {
        setTitleRes(isPrototypeDevice ?
            R.string.error_title_cloud_unsupported_client_version
            : R.string.xt_extract_alert_version_conflict_title);
        setTextRes(isPrototypeDevice ?
            R.string.xt_extract_alert_version_conflict_body_prototype_devices
            : R.string.xt_extract_alert_version_conflict_body);
    }
}
