/*
 * Declares abstract register and unregister hooks for a ProcessActiveCallback. The TYPE constants
 * are -1, 0, 1 and 2, for none, activity, service and empty.
 */
package com.velnenor.serviceextend;

import java.util.Set;

public abstract class ProcessStateWatcher {
    public final static int TYPE_ACTIVITY = 0;
    public final static int TYPE_EMPTY = 2;
    public final static int TYPE_NONE = -1;
    public final static int TYPE_SERVICE = 1;

    /**
     * onActive receives two ints, a string and a set of strings; the shown code does not say which
     * argument carries a TYPE value.
     */
    public interface ProcessActiveCallback {
        public void onActive(int i, int i2, String str, Set<String> set);
    }

    public abstract void register(ProcessActiveCallback processActiveCallback);

    public abstract void unregister(ProcessActiveCallback processActiveCallback);
}
