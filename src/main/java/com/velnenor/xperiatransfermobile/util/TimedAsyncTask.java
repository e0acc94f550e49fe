package com.velnenor.xperiatransfermobile.util;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

public abstract class TimedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    volatile boolean running = false;

    public TimedAsyncTask(int timeoutMillis) {
        this(timeoutMillis, false);
    }

    public TimedAsyncTask(int timeoutMillis, boolean running) {

        // The Handler binds to the constructing thread's looper, so the timeout and its
        // cancellation run on that thread; a thread without a looper uses the main looper.
        if (Looper.myLooper() == null) {
            handler = new Handler(Looper.getMainLooper());
        } else {
            handler = new Handler();
        }
        this.timeoutMillis = timeoutMillis;
        this.running = running;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    protected Result doInBackground(Params... params) {
        // The timeout clock starts when background work begins, not at construction.
        running = true;
        startTimeoutThread();
        return processInBackground(params);
    }

    /**
     * Does the actual background work; cancelled if the timeout expires first.
     */
    protected abstract Result processInBackground(Params... params);

    @Override
    protected void onPostExecute(Result result) {
        // Removing the pending timeout first keeps onTimeout from firing after a result has been
        // delivered.
        cancelTimeout();
        running = false;
        onResult(result);
    }

    protected abstract void onTimeout();

    protected abstract void onResult(Result result);

    Runnable timeoutTask = new TimeoutRunnable(this);

    Handler handler;

    int timeoutMillis;

    private void startTimeoutThread() {
        handler.postDelayed(timeoutTask, timeoutMillis);
    }

    private void cancelTimeout() {
        handler.removeCallbacks(timeoutTask);
    }
}
