/*
 * Declares abstract hooks into the activity manager for listing, launching and killing processes,
 * and for setting or clearing values keyed by name. ProcessInfo is a mutable data holder with
 * public fields, used as the element type of the process list and as the result of launchProcess.
 */
package com.velnenor.serviceextend;

import java.util.Set;

public abstract class ActivityManagerServiceExtend {
    public static class ProcessInfo {
        public String mName;
        public Set<String> mPkgSet;
        public int mPid;
        public int mProcState;
        public boolean mServiceB;
        public int mUid;

        public ProcessInfo() {
        }

        /**
         * Both branches print the same fields; only the package set differs, which prints as
         * "null" when unset so that a null set does not cause an exception.
         */
        public String toString() {
            if (this.mPkgSet != null) {
                return "ProcessInfo [name: " + this.mName + ", state: " + this.mProcState + ", mPid: " + this.mPid + ", uid: " + this.mUid + ", serviceB: " + this.mServiceB + ", pkgs: " + this.mPkgSet.toString() + "]";
            } else {
                return "ProcessInfo [name: " + this.mName + ", state: " + this.mProcState + ", mPid: " + this.mPid + ", uid: " + this.mUid + ", serviceB: " + this.mServiceB + ", pkgs: null]";
            }
        }
    }

    public abstract void clearAllServiceDuration();

    public abstract void clearServiceDurationIfExists(String str);

    public abstract int getEmptyRemainingCapacity();

    public abstract ProcessInfo[] getRunningProcessList();

    public abstract int getTopLmkThreshold();

    public abstract void killBackgroundProcessesSpecificUser(String packageName, int userId);

    /**
     * Returns a ProcessInfo that describes a process for the given name.
     */
    public abstract ProcessInfo launchProcess(String str);

    public abstract void setServiceDuration(String str, long j);
}
