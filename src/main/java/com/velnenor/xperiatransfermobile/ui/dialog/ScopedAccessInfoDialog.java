/*
 * Shows a non-cancellable notice that access to the external SD card must be granted, with its
 * text and target chosen by platform level. On releases newer than P the button opens the in-app
 * SDCardDeviceModeActivity; on P and older it opens the system storage volume access settings. The
 * caller's listener handles Cancel.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ui.setup.sdcard.SDCardDeviceModeActivity;

/**
 * Informs user to accept scoped access for external sd card
 */
public class ScopedAccessInfoDialog extends SonyDialogBase {

    /**
     * @param listener Listener for Cancel Button
     */
    public ScopedAccessInfoDialog build(final Activity activity, DialogInterface.OnClickListener listener) {
        int messageId;
        int positiveId;
        int titleId;

        initView(activity);
        // Above P means API 29 and later; the click handler repeats the same test, so the button
        // label and the screen it opens stay matched.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            positiveId = R.string.ok_button;
            titleId = R.string.sd_card_permission_dialog_title_text;
            messageId = R.string.sd_card_permission_dialog_message_text;
        } else {
            positiveId = R.string.settings_button;
            titleId = R.string.xt_sd_card_removed_alert_title;
            messageId = R.string.sd_card_permission_needed_dialog_text;
        }
        setTitle(titleId);
        setText(messageId);
        setPositiveButton(positiveId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // handling external storage access
                Intent intent;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    intent = new Intent(activity, SDCardDeviceModeActivity.class);
                } else {
                    intent = new Intent("android.settings.STORAGE_VOLUME_ACCESS_SETTINGS");
                }
                startActivity(intent);
            }
        });
        setNegativeButton(R.string.cancel_button, listener);
        // Back presses and outside touches are ignored, so the dialog closes through its buttons,
        // each of which the base dismisses after its listener runs.
        setCancelable(false);
        return this;
    }

}
