package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.os.CountDownTimer;

import com.velnenor.xperiatransfermobile.R;

/**
 * Manages the resends button countdown for the ICloudEnterVerificationCodeActivity.
 */
class ResendCountdownTimer extends CountDownTimer {

    final ICloudEnterVerificationCodeActivity activity;

    /**
     * Creates the timer with the specified time and update interval.
     *
     * @param millisUntilDone Number of milliseconds the timer should count
     *                        down before it finishes.
     * @param interval Number of milliseconds between timer updates.
     * @param activity The ICloudEnterVerificationCodeActivity the timer is
     *                 associated with.
     */
    ResendCountdownTimer(ICloudEnterVerificationCodeActivity activity,
                                 long millisUntilDone, long interval) {
        // The interval sets how often onTick refreshes the countdown label.
        super(millisUntilDone, interval);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Whole seconds left, truncated.
        long secondsLeft = millisUntilFinished / 1000;
        // Values are rounded down, so 4999 ms shows 4 while almost five seconds remain.
        actualizeSecondsLeft(secondsLeft);
    }

    private void actualizeSecondsLeft(long secondsLeft) {
        activity.resendButton.setText(
                activity.getString(R.string.resend_button_countdown, secondsLeft));
    }

    @Override
    public void onFinish() {
        // Enable resend button
        activity.resendButton.setText(activity.getString(R.string.resend_button));
        // This is the only place the button is enabled again. Cancelling the timer skips onFinish
        // and leaves the button disabled.
        activity.resendButton.setEnabled(true);
    }
}
