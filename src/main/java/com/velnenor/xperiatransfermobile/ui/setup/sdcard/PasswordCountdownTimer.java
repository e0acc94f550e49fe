/*
 * Countdown that passes the remaining whole seconds to the password activity on each tick, and
 * tells it when time has run out.
 */
package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import android.os.CountDownTimer;

import java.util.concurrent.TimeUnit;

class PasswordCountdownTimer extends CountDownTimer {

    final SdCardPasswordActivity activity;

    PasswordCountdownTimer(SdCardPasswordActivity activity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // toSeconds truncates, so 2999 ms remaining is shown as 2.
        activity.updateCountdown((int) TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished));
    }

    @Override
    public void onFinish() {
        activity.onCountdownFinished();
    }
}
