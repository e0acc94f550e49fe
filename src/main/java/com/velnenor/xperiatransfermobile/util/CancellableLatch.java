package com.velnenor.xperiatransfermobile.util;

import java.util.concurrent.CountDownLatch;

/**
 * A CountDownLatch implementation which may be cancelled to force await to be unblocked.
 */
public class CancellableLatch extends CountDownLatch {
    private boolean cancelled = false;

    /**
     * Constructor. see CountDownLatch.
     * @param count initial count value.
     */
    public CancellableLatch(int count) {
        super(count);
    }

    /**
     * Like CountDownLatch.await(), but throws InterruptedException if cancelled.
     */
    @Override
    public void await() throws InterruptedException {
        super.await();
        // cancel() releases waiters by counting down to zero, so the flag is the only thing that
        // tells a cancel from a normal release.
        if (cancelled) throw new InterruptedException();
    }

    /**
     * Cancels this latch. Any waiting threads will awake with InterruptedException.
     * Any later calls to await() will throw InterruptedException almost immediately.
     */
    public void cancel() {
        // A latch that already reached zero stays uncancelled, and await keeps returning normally.
        if (getCount() == 0) return; // already counted down
        // The flag is set before counting down, so threads released by countDown see it.
        cancelled = true;
        while (getCount() > 0) {
            countDown();
        }
    }
}
