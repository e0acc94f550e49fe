/*
 * Drives one USB connection that carries multiplexed packets. Each packet is an 8-byte prefix of
 * protocol and total length, then a 12-byte control header or 20-byte TCP header, then payload.
 * Sends are queued asynchronously on the out endpoint with pooled UsbRequests. A ReceiveThread
 * keeps a read queued on the in endpoint and waits on requestWait for completions of both
 * directions. It recycles finished sends and hands received bytes to processIncoming, which
 * reassembles split packets and routes control packets to onStateChanged and TCP packets to
 * onMessage. stop ends the receiver and closes the connection.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.mux;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import com.dd.plist.NSObject;
import com.velnenor.xperiatransfermobile.ios.iossync.app.IosSyncManager;
import com.velnenor.xperiatransfermobile.ios.iossync.device.LockdownWorker;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public class UsbMuxDevice implements MuxDevice {
    private String deviceId;
    private final DeviceListener sink;
    private UsbDevice usbDevice;
    private UsbInterface usbInterface;
    private UsbDeviceConnection connection;
    private String serial;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private int fileDescriptor;

    private boolean attached;
    /**
     * Becomes true once a control packet is received.
     */
    private boolean ready;
    /**
     * Collects a packet that arrived split over several reads; position 0 means nothing is
     * pending.
     */
    private ByteBuffer packetBuffer;
    // 1 = open, 2 = closed
    private int state;
    private final Context context;
    private LockdownWorker monitor;

    private UsbListener listener;
    private ReceiveThread receiver;
    /**
     * Guards the stopRequested hand-off between stop or restartReceiver and the receive loop.
     */
    private final Object lock = new Object();

    /**
     * Attached to a request as client data, so a completion from requestWait leads back to its
     * buffer.
     */
    class PendingRequest {
        UsbRequest request;
        ByteBuffer buffer;
        int length;

        PendingRequest(UsbRequest _request, ByteBuffer _buffer, int _length) {
            request = _request;
            buffer = _buffer;
            length = _length;
        }
    }

    /**
     * onStateChanged gets 1 when a control packet arrives and 2 from stop.
     */
    interface UsbListener {
        public void onStateChanged(UsbMuxDevice device, int state);
        public void onMessage(UsbMuxDevice device, TcpHeader header, ByteBuffer buffer, int size);
    }

    private class RequestPool {
        LinkedList<UsbRequest> pool = new LinkedList<UsbRequest>();

        public synchronized UsbRequest acquire() {
            if (pool.isEmpty()) {
                return new UsbRequest();
            }
            // Released requests are reused last-in first-out; queueSend initializes only new ones
            // on the out endpoint.
            return pool.removeLast();
        }

        public synchronized void release(UsbRequest request) {
            if (request != null) {
                pool.addLast(request);
            }
        }
    }
    private RequestPool requestPool = new RequestPool();
    private LinkedList<PendingRequest> pendingSends = new LinkedList<PendingRequest>();
    private LinkedList<PendingRequest> pendingReceives = new LinkedList<PendingRequest>();

    private class ReceiveThread extends Thread {
        public boolean stopRequested;
        Thread previous;

        public ReceiveThread() {
            setName("USBWaiter");
        }

        @Override
        public void run() {
            try {
                // Control message 1 with data 0; sendPacket also calls monitor.start() for it.
                UsbMuxDevice.this.sendControl(1, 0);

                // Handle no completion until the replaced thread has exited; its next completion,
                // at the latest the control send above, lets it see stopRequested.
                while (previous != null && previous.isAlive()) {
                    try {
                        previous.join();
                    } catch (InterruptedException e) {
                        // Keep waiting; stopRequested is checked below.
                    }
                }

                PendingRequest pending;
                // A request is queued again with its own buffer: a receive a stopped thread left
                // queued keeps its own. Its 65536 bytes also hold a fully reassembled packet.
                ByteBuffer buffer = ByteBuffer.allocate(65536);

                UsbRequest request = new UsbRequest();
                request.initialize(UsbMuxDevice.this.connection, UsbMuxDevice.this.inEndpoint);
                // Each read asks for at most 16384 bytes, so larger packets arrive over several
                // reads and are rejoined in processIncoming.
                UsbMuxDevice.this.queueReceive(request, buffer, 16384);

                // Four consecutive nulls end the thread. countNull is checked as 0, 1 and 2 with a
                // 50 ms sleep each time, and the check at 3 returns.
                int maxNull = 3;
                int countNull = 0;
                for (;;) {
                    request = null;
                    synchronized (lock) {
                        if (stopRequested) {
                            TransferLogger.info("receiveUSB thread stopped");
                            return;
                        }
                    }

                    try {
                        request = UsbMuxDevice.this.connection.requestWait();
                    }catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    if (request != null) {
                        // Only consecutive null results are counted
                        countNull = 0;
                        pending = (PendingRequest) request.getClientData();
                        // One wait delivers completions for both endpoints, so the endpoint
                        // separates finished sends from finished reads.
                        if (request.getEndpoint() == UsbMuxDevice.this.outEndpoint) {
                            synchronized (pendingSends) {
                                pendingSends.remove(pending);
                            }
                            // Return it to the pool instead of freeing it.
                            requestPool.release(request);
                        } else {
                            UsbMuxDevice.this.pendingReceives.remove(pending);
                            // Position 0 means the read brought no bytes, so the buffer is only
                            // queued again.
                            if (pending.buffer.position() > 0) {
                                UsbMuxDevice.this.processIncoming(pending);
                            }
                            UsbMuxDevice.this.queueReceive(request, pending.buffer, 16384);
                        }
                    } else {
                        TransferLogger.warn("requestWait returned null");
                        if (countNull++ >= maxNull) {
                            TransferLogger.error("Too many nulls in requestWait; stop receiveUSB");
                            return;
                        } else {
                            sleep(50);
                        }
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Flags and interrupts the current receive thread under lock, then starts a replacement that
     * joins it before handling completions. receiver must be non-null; stop sets it to null.
     * monitor is recreated here if absent because the new thread's first control send calls
     * monitor.start().
     */
    public void restartReceiver() {
        if (monitor == null) {
            monitor = new LockdownWorker(context, this);
        }

        synchronized (lock) {
            receiver.stopRequested = true;
            receiver.interrupt();
        }
        ReceiveThread previous = receiver;
        receiver = new ReceiveThread();
        receiver.previous = previous;
        receiver.start();
    }

    /**
     * monitor must be assigned before receiver.start(), since the thread's first sendControl
     * reaches monitor.start() in sendPacket. state 1 marks the device open for sends and reads.
     */
    public UsbMuxDevice(UsbDevice dev, UsbInterface iface, UsbDeviceConnection conn,
                        UsbEndpoint in, UsbEndpoint out, Context _context, DeviceListener deviceListener) {
        sink = deviceListener;
        usbDevice = dev;
        usbInterface = iface;
        connection = conn;
        serial = conn.getSerial();
        inEndpoint = in;
        outEndpoint = out;
        fileDescriptor = conn.getFileDescriptor();
        ready = false;
        packetBuffer = ByteBuffer.allocate(65536);
        state = 1;
        context = _context;

        monitor = new LockdownWorker(context, this);
        receiver = new ReceiveThread();

        receiver.start();
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public String getSerial() {
        return serial;
    }

    /**
     * Header layout is msg in big-endian order, data byte-reversed, then a zero word. Position is
     * reset to 0 so sendPacket copies all 12 bytes; sendControl(1, 0) therefore queues an 8 + 12 =
     * 20-byte packet.
     */
    public boolean sendControl(int msg, int data) {
        ByteBuffer buffer = ByteBuffer.allocate(12);
        buffer.putInt(msg);
        buffer.putInt(Integer.reverseBytes(data));
        buffer.putInt(Integer.reverseBytes(0));
        buffer.position(0);

        return sendPacket(0, buffer, null);
    }

    /**
     * Protocol and total length are written big-endian ahead of the header's remaining bytes and
     * the payload. For example, a TCP message with 100 payload bytes gives 8 + 20 + 100 = 128.
     */
    public boolean sendPacket(int proto, ByteBuffer header, ByteBuffer payload) {
        int header_size;

        // Protocol 0 is control, 6 is TCP
        switch (proto) {
            case 0:
                header_size = 12;
                monitor.start();
                break;
            case 6:
                header_size = 20;
                break;
            default:
                TransferLogger.error("Unsupported protocol");
                header_size = 0;
        }

        int payload_size = 0;
        if (payload != null) {
            payload_size = payload.remaining();
        }
        // 8 bytes for protocol and total length
        int total_size = 8 + header_size + payload_size;
        ByteBuffer packet = ByteBuffer.allocate(total_size);

        packet.putInt(proto);
        packet.putInt(total_size);
        packet.put(header);
        if (payload != null) {
            packet.put(payload);
            payload.position(payload.limit());
        }
        // The packet is queued asynchronously; true only means it was queued.
        return queueSend(packet, total_size);
    }

    /**
     * Refuses unless state is 1. A pooled request is initialized on the out endpoint only when
     * fresh, which is when its endpoint is null. It stays in pendingSends until the receive thread
     * sees its completion.
     */
    public boolean queueSend(ByteBuffer packet, int size) {
        if (state != 1) {
            TransferLogger.error("Tried to send on closed device!");
            return false;
        }

        UsbRequest request = requestPool.acquire();
        if (request.getEndpoint() == null) {
            request.initialize(connection, outEndpoint);
        }

        PendingRequest pending = new PendingRequest(request, packet, size);
        request.setClientData(pending);
        synchronized (pendingSends) {
            pendingSends.add(pending);
        }
        return request.queue(packet, size);
    }

    /**
     * The request is tracked in pendingReceives until its completion is handled in the receive
     * loop, which removes it.
     */
    private boolean queueReceive(UsbRequest request, ByteBuffer packet, int size) {
        if (state == 2) {
            TransferLogger.error("Tried to receive on closed device!");
            return false;
        }

        PendingRequest pending = new PendingRequest(request, packet, size);
        request.setClientData(pending);
        pendingReceives.add(pending);
        return request.queue(packet, size);
    }

    public boolean sendMessage(TcpHeader header, ByteBuffer payload) {
        return sendPacket(6, header.getBuffer(), payload);
    }

    private void dispatchMessage(TcpHeader header, ByteBuffer payload, int payloadSize) {
        if (listener != null) {
            listener.onMessage(this, header, payload, payloadSize);
        }
    }

    /**
     * size is the count of bytes this read delivered. A packet is handled only once its length
     * field matches the bytes gathered, whether from one read or from several.
     */
    private void processIncoming(PendingRequest pending) {
        int size = pending.buffer.position();
        pending.buffer.position(0);

        int proto = pending.buffer.getInt();
        int len = pending.buffer.getInt();

        // A partial packet is pending, so this read is appended and the length field at offset 4
        // is compared with the total. For example, a 20000-byte packet read as 16384 then 3616
        // bytes completes on the second call.
        if (packetBuffer.position() != 0) {
            // Overflowing 65536 bytes discards both the pending bytes and this read.
            if (packetBuffer.position() + size > 65536) {
                TransferLogger.error("packetBuffer overflow!");
                packetBuffer.position(0);
                return;
            }

            packetBuffer.put(pending.buffer.array(), 0, size);
            if (packetBuffer.getInt(4) != packetBuffer.position()) {
                return;
            }

            // Copies the whole packet back into the read buffer, which is also 65536 bytes.
            // Protocol is then read again from its start for the switch below.
            packetBuffer.flip();
            pending.buffer.position(0);
            pending.buffer.put(packetBuffer);

            len = pending.buffer.position();
            packetBuffer.clear();
            pending.buffer.position(0);

            proto = pending.buffer.getInt();
            pending.buffer.getInt();
        } else {
            // First read of a packet shorter than its length field: keep it and wait for the rest.
            if (size != len) {
                packetBuffer.put(pending.buffer.array(), 0, size);
                return;
            }
        }

        switch (proto) {
            case 0:
                // Skip the control header
                pending.buffer.getInt();
                pending.buffer.getInt();
                pending.buffer.getInt();
                ready = true;
                if (listener != null) {
                    listener.onStateChanged(this, 1);
                }
                break;
            case 6:
                TcpHeader header = TcpHeader.fromBuffer(pending.buffer);
                // Payload size leaves out the 8-byte prefix and 20-byte TCP header, so a 128-byte
                // packet gives 100.
                dispatchMessage(header, pending.buffer, len - 8 - 20);
                break;
            default:
                TransferLogger.error("Error: Got protocol " + proto);
                break;
        }
    }

    public UsbListener getListener() {
        return listener;
    }

    public void setListener(UsbListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDeviceId(String id) {
        deviceId = id;
    }

    @Override
    public String getDeviceId() {
        // Returns the id set by setDeviceId; stored data is keyed by it.
        return deviceId;
    }

    /**
     * The listener hears state 2 before being cleared, so no later message reaches it. state 2
     * makes queueSend and queueReceive refuse. Closing the connection makes isClosed return true.
     */
    @Override
    public void stop() {
        TransferLogger.debug();
        if (listener != null) {
            listener.onStateChanged(this, 2);
            listener = null;
        }
        state = 2;
        synchronized (lock) {
            if (receiver != null) {
                receiver.stopRequested = true;
                receiver.interrupt();
                receiver = null;
            }
        }
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    @Override
    public boolean isClosed() {
        return connection == null;
    }

    /**
     * The key is deviceId at call time, so setDeviceId should come first for the data to land
     * under this device.
     */
    @Override
    public void storeData(NSObject data) {
        IosSyncManager.getInstance().putDeviceKey(deviceId, data);
    }

    @Override
    public NSObject getStoredData() {
        return IosSyncManager.getInstance().getDeviceKey(deviceId);
    }

    @Override
    public boolean isAttached() {
        return attached;
    }

    public void setAttached(boolean attach) {
        attached = attach;
    }

    /**
     * Reports event 1 through Mux after clearing attached.
     */
    public void register() {
        attached = false;
        sink.onDeviceConnected(this);
    }

    /**
     * Forwards to onConnectionClosed, which Mux reports as event 4.
     */
    public void activate() {
        sink.onConnectionClosed(this);
    }

    /**
     * Reported by Mux as event 2.
     */
    public void detach() {
        sink.onDeviceDisconnected(this);
    }

    /**
     * Forwards to onDeviceError, which Mux reports as event 3.
     */
    public void update() {
        sink.onDeviceError(this);
    }

    @Override
    public String toString() {
        return "IOSDeviceUSB:" + deviceId;
    }
}
