package com.velnenor.libxtadditionals;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** Records the outcome of a library operation and waits for it on the main looper. */
public class OperationWaiter implements LibOperationListener {
    public Boolean done;
    public long progress;
    public boolean restoreComplete;

    @Override
    public void onOperationDone(OperationContent content) {
        done = true;
    }

    @Override
    public void onOperationFailed(OperationContent content) {
        done = false;
    }

    @Override
    public void onOperationCancelled() {
        done = false;
    }

    @Override
    public void onOperationProgress(long value) {
        progress += value;
    }

    @Override
    public void onRestoreComplete() {
        restoreComplete = true;
    }

    /** Runs the main looper until the operation reported done or failed (at most 10 s). */
    public Boolean await() throws InterruptedException {
        for (int i = 0; i < 200 && done == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done;
    }
}
