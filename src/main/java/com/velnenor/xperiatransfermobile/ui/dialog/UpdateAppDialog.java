/*
 * Builds an update-required dialog whose text and buttons depend on whether the app is development
 * signed. Call build before showing it. build sets the flag that initText reads, stores the OK and
 * back listeners in package-private fields for the store and back-key listeners, and picks the
 * buttons. onCreateDialog then turns off outside taps and installs the back-key handling.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.util.ApkSignatureUtil;
import com.velnenor.xperiatransfermobile.util.CustomizationManager;

/**
 * Dialog to inform user that application need to be updated
 */
public class UpdateAppDialog extends SonyDialogBase {

    private static final String BAIDU_URI = "https://mobile.baidu.com/item?type=soft&docid=11637881";
    private static final String MARKET_URI = "market://details?id=";
    /**
     * Read by GoToStoreClickListener after the store is opened; may be null.
     */
    DialogInterface.OnClickListener mOkClickListener;
    /**
     * Read by UpdateAppBackKeyListener; null makes back cancel the dialog instead.
     */
    DialogInterface.OnClickListener mBackClickListener;

    private boolean mIsPrototypeDevice = false;

    /**
     * @param activity
     *            Activity
     * @param okListener
     *            OnClickListener
     * @param backListener
     *            OnClickListener
     */
    public UpdateAppDialog build(Activity activity, DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener backListener) {

        // Must be set before initText, which picks title and body from it; an overriding initText
        // runs after it too.
        mIsPrototypeDevice = ApkSignatureUtil.isDevelopmentSigned(activity);
        initView(activity);
        initText(activity);

        mOkClickListener = okListener;
        mBackClickListener = backListener;

        // Development-signed builds get an internal-market button plus a cancel that finishes the
        // activity. Other builds get a single store button, so back is their only other exit.
        if (mIsPrototypeDevice) {
            setPositiveButton(R.string.xt_extract_alert_version_conflict_goto_internal_market,
                    new InternalMarketClickListener(this, activity));
            setNegativeButton(R.string.cancel_button, new UpdateAppCancelListener(this, activity));
        } else {
            final boolean useBaiduStore = CustomizationManager.shouldUseBaiduStore(activity
                    .getApplicationContext());
            setPositiveButton(
                    useBaiduStore ? R.string.xt_extract_alert_version_conflict_goto_store_china
                            : R.string.xt_extract_alert_version_conflict_goto_store,
                    new GoToStoreClickListener(this, activity));
        }

        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // With outside taps off, the buttons and the back key are the only ways out of the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new UpdateAppBackKeyListener(this));
        return dialog;
    }

    protected void initText(Context context) {
        setTitle(mIsPrototypeDevice ? R.string.error_title_cloud_unsupported_client_version
                : R.string.xt_extract_alert_version_conflict_title);
        setText(mIsPrototypeDevice ? R.string.xt_extract_alert_version_conflict_body_prototype_devices
                : R.string.xt_extract_alert_version_conflict_body);
    }
}
