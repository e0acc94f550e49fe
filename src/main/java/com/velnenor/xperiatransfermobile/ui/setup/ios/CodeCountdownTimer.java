/*
 * Countdown whose ticks do nothing. When the time runs out, it tells the source-selection activity
 * to show its method selection, passing true.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.os.CountDownTimer;

class CodeCountdownTimer extends CountDownTimer {

    private final IOSSelectSourceActivity activity;

    CodeCountdownTimer(IOSSelectSourceActivity activity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    @Override
    public void onFinish() {
        activity.showMethodSelection(true);
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }
}
