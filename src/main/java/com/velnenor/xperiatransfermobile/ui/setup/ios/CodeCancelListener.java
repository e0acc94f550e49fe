package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.content.DialogInterface;

/**
 * Listens for cancellation of a dialog and, if the entered code was wrong or
 * a new code is being tried, cancels the verification for the current
 * authentication method.
 */
class CodeCancelListener implements DialogInterface.OnCancelListener {

    final ICloudEnterVerificationCodeActivity activity;

    /**
     * @param activity The activity the listener is attached to.
     */
    CodeCancelListener(ICloudEnterVerificationCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only WRONG_CODE and TRYING_NEW_CODE cancel the pending verification. Every other state
        // just closes the dialog.
        switch (activity.state) {
            case WRONG_CODE:
            case TRYING_NEW_CODE:
                // twoFactorAuth selects the cancel call that matches the method in use.
                if (activity.twoFactorAuth) {
                    activity.connectionService.reverseLastStep();
                } else {
                    activity.connectionService.stepBack();
                }
                break;
            default:
                break;
        }
        // Dismissal happens in every state, after any cancel call.
        dialog.dismiss();
    }
}
