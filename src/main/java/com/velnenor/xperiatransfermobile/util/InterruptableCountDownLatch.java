/*
 * A CountDownLatch whose waiters can be released early: interrupt() sets a flag and counts down to
 * zero, and await() then throws InterruptedException.
 */
package com.velnenor.xperiatransfermobile.util;

import java.util.concurrent.CountDownLatch;

public class InterruptableCountDownLatch extends CountDownLatch {
    private boolean interrupted = false;

    public InterruptableCountDownLatch(int count) {
        super(count);
    }

    @Override
    public void await() throws InterruptedException {
        super.await();
        if (interrupted) {
            throw new InterruptedException();
        }
    }

    public void interrupt() {
        // A latch that has already reached zero is never marked interrupted.
        if (getCount() == 0) {
            return;
        }
        interrupted = true;
        while (getCount() > 0) {
            countDown();
        }
    }
}
