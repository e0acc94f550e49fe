/*
 * Runs the worker loop of a heartbeat session. It waits up to 10 seconds for a dictionary and
 * answers each one with a dictionary whose Command is "Polo". It repeats until the session flag
 * clears or the device is missing or closed. On every exit it clears the flag and closes the
 * session.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.heartbeat;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.IOException;

class HeartbeatTask implements Runnable {
    final HeartbeatSession session;

    HeartbeatTask(HeartbeatSession heartbeatSession) {
        this.session = heartbeatSession;
    }

    @Override
    public void run() {
        // The condition is rechecked on each pass, so a null or non-dictionary receive sends
        // nothing and simply loops.
        while (this.session.running && this.session.getDevice() != null && !this.session.getDevice().isClosed()) {
            try {
                NSObject received = this.session.getPlistTransport().receivePlistWithTimeout(10000L);
                if (received != null && (received instanceof NSDictionary)) {
                    NSDictionary request = (NSDictionary) received;
                    received = request.objectForKey("SupportsSleepyTime");
                    NSObject interval = request.objectForKey("Interval");
                    // The device's heartbeat options are read but not acted on
                    boolean supportsSleepyTime = received != null && (received instanceof NSNumber) && ((NSNumber) received).boolValue();
                    boolean hasNumericInterval = interval != null && (interval instanceof NSNumber);
                    // Checked again because the flag or the device may have changed during the
                    // receive wait, so no reply goes to a stopped or closed session.
                    if (this.session.running && !this.session.getDevice().isClosed()) {
                        NSDictionary polo = new NSDictionary();
                        polo.put("Command", "Polo");
                        this.session.getPlistTransport().sendPlist(polo);
                    }
                }
            } catch (IOException e) {
                TransferLogger.error("Error in heartbeat", e);
                // Clearing the flag makes this the last pass, so any IOException ends the
                // heartbeat.
                this.session.running = false;
            }
        }
        this.session.running = false;
        this.session.close();
    }
}
