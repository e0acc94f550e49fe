package com.velnenor.xperiatransfermobile.ui.dialog;

import com.velnenor.xperiatransfermobile.util.StorageUtils;
import android.app.Activity;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

/**
 * Picks one of two contents when configured: if StorageUtils reports encrypted storage it asks the
 * user to turn encryption off, with Settings and Cancel; otherwise it shows an encrypted-card
 * alert with an image and a single OK.
 */
public class EncryptionDialog extends DialogBase {

    public EncryptionDialog configure(Activity activity) {
        inflateContent(activity);

        // Checked once at configure time; a change while the dialog is open does not switch its
        // content.
        if (StorageUtils.isStorageEncrypted(activity)) {
            setTitleRes(R.string.turn_off_encryption_title);
            setTextRes(R.string.turn_off_encryption_text);
            setPositiveButton(R.string.settings_button, new OpenSecuritySettingsListener(this));
            setNegativeButton(R.string.cancel_button, new CancelEncryptionListener(this));
        } else {
            setTitleRes(R.string.xt_extract_alert_encrypted_title);
            setImageRes(R.drawable.sd_card_encrypted);
            setTextRes(R.string.xt_extract_alert_encrypted_body);
            setPositiveButton(android.R.string.ok, new OkEncryptionListener(this));
        }

        return this;
    }
}
