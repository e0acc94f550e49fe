/*
 * Runs on the Timer thread. It advances the view's message index and then sends an empty message
 * to the view's handler, leaving any UI work to that handler's thread.
 */
package com.velnenor.xperiatransfermobile.ui.custom.progress;

import android.os.Message;

import java.util.TimerTask;

class ProgressTimerTask extends TimerTask {
    private final BaseContentProgressView view;

    ProgressTimerTask(final BaseContentProgressView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.messageIndex++;
        view.handler.sendMessage(new Message());
    }
}
