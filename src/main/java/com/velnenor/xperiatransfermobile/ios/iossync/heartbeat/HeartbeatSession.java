/*
 * Keeps a device heartbeat alive over a secure connection. start sets the running flag and
 * launches a HeartbeatTask thread, which answers requests while the flag holds. stop only clears
 * the flag, so the thread ends after its current receive, which waits up to 10 seconds, and then
 * closes the session.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.heartbeat;

import com.velnenor.xperiatransfermobile.ios.iossync.device.SecureConnection;
import com.velnenor.xperiatransfermobile.ios.iossync.device.ServiceInfo;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.MuxDevice;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.TcpMuxManager;

import java.io.IOException;

public class HeartbeatSession extends SecureConnection {
    /**
     * Volatile so the worker thread sees stop() and its own error handling without locking.
     */
    volatile boolean running = false;
    private Thread thread;

    public HeartbeatSession(TcpMuxManager tcpMuxManager, MuxDevice muxDevice, ServiceInfo serviceInfo)
            throws IOException {
        super(tcpMuxManager, muxDevice, serviceInfo);
        getPlistTransport().setFormat(2);
    }

    public void start() {
        this.running = true;
        this.thread = new Thread(new HeartbeatTask(this));
        this.thread.start();
    }

    public void stop() {
        this.running = false;
    }

    public boolean isRunning() {
        return this.running;
    }
}
