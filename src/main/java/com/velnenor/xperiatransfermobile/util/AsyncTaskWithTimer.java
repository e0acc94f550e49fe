package com.velnenor.xperiatransfermobile.util;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/**
 * AsyncTask that posts a timeout when doInBackground starts. If the task has not
 * finished when the timeout fires, onTimeOut is called and the task is cancelled.
 */
public abstract class AsyncTaskWithTimer<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Set true on the background thread when work starts; set false on timeout or in
     * onPostExecute.
     */
    boolean mIsRunning = false;

    Handler mHandler;

    int mTimeOutMillis;

    Runnable mTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // onTimeOut runs before cancel, so it sees the task still unfinished.
            mIsRunning = false;
            onTimeOut();
            if (AsyncTaskWithTimer.this != null
                    && AsyncTaskWithTimer.this.getStatus() != Status.FINISHED) {
                // cancel(true) may interrupt the thread running doInBackgroundImpl.
                AsyncTaskWithTimer.this.cancel(true);
            }
            mHandler.removeCallbacks(this);
        }
    };

    public boolean isRunning() {
        return mIsRunning;
    }

    public AsyncTaskWithTimer(int timeOutMillis) {
        this(timeOutMillis, false);
    }

    public AsyncTaskWithTimer(int timeOutMillis, boolean isRunning) {
        // Use the current thread's looper, or the main looper if this thread has none
        if (Looper.myLooper() == null) {
            mHandler = new Handler(Looper.getMainLooper());
        } else {
            mHandler = new Handler();
        }
        mTimeOutMillis = timeOutMillis;
        mIsRunning = isRunning;
    }

    protected abstract Result doInBackgroundImpl(Params... args);

    protected abstract void onPostExecuteImpl(Result result);

    /** Called when the timeout happens */
    protected abstract void onTimeOut();

    @Override
    protected Result doInBackground(Params... args) {
        mIsRunning = true;
        createTimeoutTask();
        return doInBackgroundImpl(args);
    }

    @Override
    protected void onPostExecute(Result aResult) {
        // Removes the pending timeout so onTimeOut is not called for a task that finished in time.
        cancelTimeOutTask();
        mIsRunning = false;
        onPostExecuteImpl(aResult);
    }

    /**
     * Posts the runnable before doInBackgroundImpl starts. The timeout itself runs on the looper of
     * the thread that built this task (or the main looper if it had none), and the delay counts from
     * the post.
     */
    private void createTimeoutTask() {
        mHandler.postDelayed(mTimeOutRunnable, mTimeOutMillis); // timeout event
    }

    private void cancelTimeOutTask() {
        mHandler.removeCallbacks(mTimeOutRunnable);
    }
}
