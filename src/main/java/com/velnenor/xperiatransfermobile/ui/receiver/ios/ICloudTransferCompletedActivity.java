package com.velnenor.xperiatransfermobile.ui.receiver.ios;

import android.app.Activity;
import android.content.Intent;

import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.ConversationUtil;

/**
 * iCloud variant of the completion screen. It counts iCloud transfers under their own preference
 * key.
 */
public class ICloudTransferCompletedActivity extends TransferCompletedActivity {

    @Override
    protected void countTransfer() {
        // Replaces the base counter, so an iCloud transfer is counted only under
        // "nbr_of_transfers_icloud".
        AppPreferences.incrementTransferCounter(this,
                "nbr_of_transfers_icloud");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The default SMS request is made by onNext. Calling onNext again continues to the
        // message reminder once the app is the default.
        if (resultCode == Activity.RESULT_OK
                && requestCode == ConversationUtil.REQUEST_CODE_DEFAULT_SMS_APP) {
            onNext();
        }
    }
}
