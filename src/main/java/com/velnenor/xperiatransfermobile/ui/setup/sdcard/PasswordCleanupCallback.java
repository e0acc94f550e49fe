/*
 * When temp-dir cleanup ends, resets the password screen: the attempt count goes back to zero, the
 * typed password is cleared, and the views are refreshed to match.
 */
package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import com.velnenor.xperiatransfermobile.content.sdcard.TempDirCleaner;

/**
 * Callback for when the cleanup has finished
 */
class PasswordCleanupCallback implements TempDirCleaner.CleanupCallback {
    final SdCardPasswordActivity activity;

    PasswordCleanupCallback(SdCardPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCleanedUp() {
        activity.attemptCount = 0;
        activity.clearPassword();
        activity.updateViews();
    }
}
