/*
 * Keeps the device's heartbeat service answered on a background thread so the connection stays
 * alive. startHeartbeat sets a shared volatile flag and starts a thread that reads plists and
 * replies to each dictionary with a Polo command. stopHeartbeat only clears the flag. The thread
 * exits once the flag is cleared, the device is gone or stopped, or a read or send fails, and then
 * it closes the service itself.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.heartbeat;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.velnenor.xperiatransfermobile.ios.iossync.lockdown.IOSService;
import com.velnenor.xperiatransfermobile.ios.iossync.lockdown.ServiceDescriptor;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.IOSDevice;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.IOSSocketManager;
import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.io.IOException;

/**
 * Handles the heartbeat service of the connection to the iOS device. A thread receives
 * the heartbeat requests and answers them so that the connection stays alive.
 */
public class Heartbeat extends IOSService {

    private static final boolean DEBUG = false;

    public static final String HEARTBEAT_SERVICE = "com.apple.mobile.heartbeat";

    /**
     * Written by the caller's thread and by the worker thread; volatile so each sees the other's
     * changes.
     */
    volatile boolean mHeartbeatActive = false;

    private Thread mHeartbeatThread;


    public Heartbeat(IOSSocketManager iosSocketManager, IOSDevice iosDevice,ServiceDescriptor serviceDescriptor) throws IOException{
        super(iosSocketManager, iosDevice, serviceDescriptor);
        // Puts the plist connection in mode 2 before any heartbeat traffic is read.
        this.getPlist().setMode(2);
    }

    public void startHeartbeat() {
        mHeartbeatActive = true;

        mHeartbeatThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The flag is only checked between reads, so a stop takes effect after the current
                // receive returns.
                while (mHeartbeatActive == true && getDevice() != null && !getDevice().isStopped()) {
                    try {
                        // A null or non-dictionary result is skipped and the loop reads again.
                        NSObject nsObject = getPlist().receivePlist(10000L);
                        if (nsObject != null && (nsObject instanceof NSDictionary)) {
                            // Parse Heartbeat
                            NSDictionary nsDictionary = (NSDictionary) nsObject;
                            NSObject eSupportsSleepyTime = nsDictionary.objectForKey("SupportsSleepyTime");
                            NSObject interval = nsDictionary.objectForKey("Interval");

                            boolean supportsSleepyTime = false;
                            if (eSupportsSleepyTime != null && eSupportsSleepyTime instanceof NSNumber) {
                                supportsSleepyTime = ((NSNumber) eSupportsSleepyTime).boolValue();
                            }


                            // Response with Polo
                            if (mHeartbeatActive == true  && !getDevice().isStopped()) {
                                NSDictionary eCommand = new NSDictionary();
                                eCommand.put("Command", "Polo");
                                getPlist().sendPlist(eCommand);
                            }
                        }
                    } catch (IOException e) {
                        TransferLog.e( "Error in heartbeat", e);
                        // Any I/O failure ends the loop instead of retrying.
                        mHeartbeatActive = false;
                    }
                }
                // Cleared here too, so isActive reports false when the loop ends because the
                // device stopped or went away.
                mHeartbeatActive = false;

                // Heartbeat was stopped, close the socket.
                close();
            }
        });

        mHeartbeatThread.start();
    }

    /**
     * Does not wait for the thread; the socket is closed on the worker thread after it leaves its
     * loop.
     */
    public void stopHeartbeat() {
        mHeartbeatActive = false;
    }

    public boolean isActive () {
        return mHeartbeatActive;
    }

}
