/* Stand-in for Google Play services sign-in (not available off Google Play); called members only. */
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

/** The stand-in's tasks are complete when made, so await returns at once. */
public final class Tasks {
    private Tasks() {
    }

    public static <T> T await(Task<T> task) throws ExecutionException, InterruptedException {
        try {
            return task.getResult(Exception.class);
        } catch (Exception e) {
            throw new ExecutionException(e);
        }
    }
}
