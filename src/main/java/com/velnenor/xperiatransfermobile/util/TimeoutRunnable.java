/*
 * After the timeout it marks the task stopped, calls onTimeout, then cancels the task with
 * interruption unless it has already finished.
 */
package com.velnenor.xperiatransfermobile.util;

import android.os.AsyncTask;

class TimeoutRunnable implements Runnable {

    final private TimedAsyncTask task;

    TimeoutRunnable(TimedAsyncTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.running = false;
        task.onTimeout();
        if(task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
        task.handler.removeCallbacks(this);
    }
}
