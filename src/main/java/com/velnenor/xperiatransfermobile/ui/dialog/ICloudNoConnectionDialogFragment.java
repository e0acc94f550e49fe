package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.velnenor.xperiatransfermobile.R;

/**
 * Dialog which notifies the user when there has been a connection error to iCloud
 */
public class ICloudNoConnectionDialogFragment extends SonyDialogBase {

    /**
     * Single OK button. Unlike several dialogs here, it neither calls setCancelable(false) nor
     * blocks outside touches.
     */
    public ICloudNoConnectionDialogFragment build(Activity context,
                                                  DialogInterface.OnClickListener posButtonListener) {
        initView(context);
        setTitle(R.string.xt_connection_error_alert_title);
        setText(R.string.error_no_icloud_connection);
        setPositiveButton(R.string.ok_button, posButtonListener);
        return this;
    }
}
