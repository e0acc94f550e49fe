/*
 * Count-down timer that polls the sender service's current task. Once the task has finished, it
 * stops polling and closes the connection. If time runs out first, it cancels a task that is still
 * running and closes the connection. In both cases it clears the service's taskPollTimer reference
 * under stateLock.
 */
package com.velnenor.xperiatransfermobile.communication.transfer.service;

import android.os.AsyncTask;
import android.os.CountDownTimer;

import com.velnenor.xperiatransfermobile.communication.socket.Connection;

class TaskPollTimer extends CountDownTimer {
    final SenderService senderService;

    TaskPollTimer(SenderService senderService, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.senderService = senderService;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (senderService.currentTask != null && senderService.currentTask.getStatus() == AsyncTask.Status.FINISHED) {
            // After cancel, onFinish will not run, so this branch closes the connection and clears
            // the reference itself.
            cancel();
            Connection connection = senderService.getConnection();
            if (connection != null) {
                connection.close();
            }
            synchronized (senderService.stateLock) {
                // Cleared under lock so other code holding senderService.stateLock sees whether a
                // timer is still pending.
                senderService.taskPollTimer = null;
            }
        }
    }

    @Override
    public void onFinish() {
        if (senderService.currentTask != null && senderService.currentTask.getStatus() != AsyncTask
                .Status.FINISHED) {
            // cancel(true) also interrupts the task's thread if it is running.
            senderService.currentTask.cancel(true);
        }
        Connection connection = senderService.getConnection();
        if (connection != null) {
            connection.close();
        }
        synchronized (senderService.stateLock) {
            senderService.taskPollTimer = null;
        }
    }
}
