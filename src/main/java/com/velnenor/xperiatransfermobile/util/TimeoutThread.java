/*
 * Its run only posts the task's timeout runnable on the task's handler, delayed by timeoutMillis.
 */
package com.velnenor.xperiatransfermobile.util;

class TimeoutThread extends Thread {

    final private TimedAsyncTask task;

    TimeoutThread(TimedAsyncTask task) {
        this.task = task;
    }

    @Override
    public void run() {

        task.handler.postDelayed(task.timeoutTask, task.timeoutMillis);
    }
}
