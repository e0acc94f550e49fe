package com.velnenor.libxtadditionals.importers.conversation;

/**
 * Common base for conversation items, ordered by their timestamp.
 */
 public class Child implements Comparable<Child>{
    protected String mType;
    protected String mTimestamp;
    protected long mThreadId;

    /**
     * Timestamps compare as strings, so numeric order holds only when they have equal length. For
     * example, "999" sorts after "1000". Both timestamps must be non-null.
     */
    public int compareTo(Child o) {
        return this.mTimestamp.compareTo(o.mTimestamp);
    }
}
