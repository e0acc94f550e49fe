/*
 * Wraps one USB connection to an iOS device and frames mux packets over it. Outgoing data gets an
 * 8-byte header of protocol and total length and is queued as an asynchronous UsbRequest. A
 * WaiterThread blocks in requestWait, returns finished output requests to a pool and passes
 * completed reads to onUsbInput. onUsbInput rebuilds fragmented packets in packetBuffer, marks the
 * device active on a version reply and hands TCP segments to the listener. Building the object
 * starts the waiter thread, whose first version packet also starts the TrustEstablisher; stop
 * reports removal, ends the thread and closes the connection.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.mux;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import com.dd.plist.NSObject;
import com.velnenor.xperiatransfermobile.ios.iossync.app.CommandCenter;
import com.velnenor.xperiatransfermobile.ios.iossync.lockdown.TrustEstablisher;
import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * Object representing an USB interface.
 * Holds UsbInterface, UsbDeviceConnection and creates a TrustEstablisher.
 */
public class IOSDeviceUSB implements IOSDevice {
    private static final String KEY = "usb";

    /**
     * Maximum USB packet size
     */
    public static final int USB_MRU = 16384, USB_MTU = USB_MRU * 3;

    /**
     * Maximum packetBuffer size
     */
    public static final int DEVICE_MRU = 65536;

    /**
     * Used both as values of mState and as opcodes passed to onDeviceEvent.
     */
    public final static int DEVICE_CONNECTED = 1, DEVICE_REMOVED = 2;

    /**
     * Protocol field of the mux header: 0 selects the 12-byte version header, 6 selects the
     * 20-byte TCP header.
     */
    public final static int PROTOCOL_VERSION = 0, PROTOCOL_TCP = 6;

    private static final boolean DEBUG = false;

    private final MuxCallback mCb;

    private UsbDevice mUsbDevice;

    private UsbInterface mIfc;

    private UsbDeviceConnection mConnection;

    /**
     * mUuid keys the escrow bag in CommandCenter and appears in toString, while getUuid returns
     * mSerial instead.
     */
    private String mUuid, mSerial;

    private UsbEndpoint mIn, mOut;

    private int mFd;

    /**
     * Set to true only when a version reply arrives and never set back to false here.
     */
    private boolean mActive;

    private IOSDeviceListener mListener;

    /**
     * Gathers the fragments of one mux packet across USB reads; position 0 means no packet is
     * partly received.
     */
    private ByteBuffer packetBuffer;

    /**
     * Once stop sets DEVICE_REMOVED, sendUsb and receiveUsb refuse to queue anything.
     */
    private int mState;

    private boolean mIsReconnecting;

    /**
     * Guards the waiter thread reference and its mStop flag, which the waiter loop, rePair and
     * stop all touch.
     */
    private final Object mWaiterThreadLock = new Object();

    private UsbRequestPool mUsbRequestOutPool = new UsbRequestPool();

    private LinkedList<UsbMessage> mOutMessages = new LinkedList<UsbMessage>();

    /**
     * Accessed without locking, because only the waiter thread adds to it or removes from it.
     */
    private LinkedList<UsbMessage> mInMessages = new LinkedList<UsbMessage>();

    private WaiterThread mWaiterThread;

    private final Context mContext;

    private TrustEstablisher mTrustEstablisher;

    /**
     * Attached to each queued UsbRequest as client data, so a completed request can be matched
     * back to its buffer and length.
     */
    class UsbMessage {
        UsbRequest request;

        ByteBuffer bb;

        int length;

        UsbMessage(final UsbRequest req, final ByteBuffer bb, final int length) {
            this.request = req;
            this.bb = bb;
            this.length = length;
        }
    }

    /**
     * Only output requests come from this pool; input reuses one request that is queued again
     * after every read.
     */
    private class UsbRequestPool {
        LinkedList<UsbRequest> mList;

        public UsbRequestPool() {
            mList = new LinkedList<UsbRequest>();
        }

        /**
         * Hands back the most recently returned request, or makes a new one when the pool is
         * empty.
         */
        public synchronized UsbRequest get() {
            if (mList.isEmpty()) {
                return new UsbRequest();
            }
            return mList.removeLast();
        }

        public synchronized void returnToPool(final UsbRequest req) {
            if (req != null) {
                mList.addLast(req);
            }
        }
    }

    /**
     * onTcpInput gets the payload buffer together with its byte count; onDeviceEvent gets
     * DEVICE_CONNECTED or DEVICE_REMOVED.
     */
    interface IOSDeviceListener {
        void onTcpInput(IOSDeviceUSB device, TCPHeader hdr, ByteBuffer payload, int nWritten);

        void onDeviceEvent(IOSDeviceUSB iosDeviceUSB, int opcode);
    }

    /**
     * Reads the serial and file descriptor from conn, so the connection must already be open; the
     * waiter thread started here sends a version packet right away.
     */
    public IOSDeviceUSB(final UsbDevice dev, final UsbInterface ifc,
            final UsbDeviceConnection conn, final UsbEndpoint inputEndpoint,
            final UsbEndpoint outputEndpoint, final Context context, final MuxCallback cb) {
        this.mCb = cb;
        mUsbDevice = dev;
        mIfc = ifc;
        mConnection = conn;
        mSerial = conn.getSerial();
        mIn = inputEndpoint;
        mOut = outputEndpoint;
        mFd = conn.getFileDescriptor();
        mActive = false;
        packetBuffer = ByteBuffer.allocate(DEVICE_MRU);
        mState = DEVICE_CONNECTED;

        mContext = context;
        mTrustEstablisher = new TrustEstablisher(context, this);

        mWaiterThread = new WaiterThread();
        mWaiterThread.start();
    }

    /**
     * A running waiter thread is kept and a fresh version packet is sent, which starts trust
     * establishment again; otherwise a new thread is started, which sends one.
     */
    public void rePair() {
        if (mTrustEstablisher == null) {
            mTrustEstablisher = new TrustEstablisher(mContext, this);
        }
        final boolean running;
        synchronized (mWaiterThreadLock) {
            // A thread that is still alive but already told to stop counts as not running, so it
            // is interrupted and replaced.
            running = mWaiterThread.isAlive() && !mWaiterThread.mStop;
            if (!running) {
                mWaiterThread.mStop = true;
                mWaiterThread.interrupt();
            }
        }
        if (running) {
            sendVersion(1, 0);
            return;
        }

        mWaiterThread = new WaiterThread();
        mWaiterThread.start();
    }

    public UsbDevice getUsbDevice() {
        return mUsbDevice;
    }

    public String getName() {
        return mUsbDevice.getDeviceName();
    }

    public String getSerial() {
        return mSerial;
    }

    public boolean isActive() {
        return mActive;
    }

    /**
     * Builds the 12-byte version header: id in big-endian, then ver and a zero word byte-swapped.
     * For example, sendVersion(1, 0) gives 00 00 00 01 followed by eight zero bytes.
     */
    public boolean sendVersion(final int id, final int ver) {
        ByteBuffer bb = ByteBuffer.allocate(12);
        bb.putInt(id);
        bb.putInt(Integer.reverseBytes(ver));
        bb.putInt(Integer.reverseBytes(0));
        // Rewinds the buffer so sendMux copies all 12 bytes from the start.
        bb.position(0);
        return sendMux(PROTOCOL_VERSION, bb, null);
    }

    /**
     * Packs the header and optional payload behind the 8-byte mux header and queues the result.
     * For a TCP packet with a 100-byte payload, pktLen = 100 + 20 + 8 = 128.
     */
    public boolean sendMux(final int proto, final ByteBuffer bbHdr, final ByteBuffer bbPayload) {
        int hdrLen = 0;
        int pktLen = 0;

        switch (proto) {
            case PROTOCOL_VERSION:
                // The start call below runs on every version packet sent, including each one sent
                // from rePair.
                hdrLen = 12;
                // Start TrustEstablisher when the first usb packet is sent.
                mTrustEstablisher.start();
                break;

            case PROTOCOL_TCP:
                hdrLen = 20;
                break;

            default:
                TransferLog.e("Unsupported protocol");
        }

        if (bbPayload != null) {
            pktLen = bbPayload.remaining();
        }

        // The extra 8 bytes cover the protocol and length ints written first.
        pktLen += hdrLen + 8;

        ByteBuffer packet = ByteBuffer.allocate(pktLen);
        packet.putInt(proto);
        packet.putInt(pktLen);
        // put copies from bbHdr's current position, so callers must pass the header rewound, as
        // sendVersion does.
        packet.put(bbHdr);
        if (bbPayload != null) {
            packet.put(bbPayload);
            bbPayload.position(bbPayload.limit());
        }

        return sendUsb(packet, pktLen);
    }

    /**
     * The result only reports whether the write was queued; the waiter thread sees it complete
     * later and returns the request to the pool.
     */
    public boolean sendUsb(final ByteBuffer bb, final int len) {

        if (mState != DEVICE_CONNECTED) {
            TransferLog.e("Tried to send on closed device!");
            return false;
        }

        UsbRequest req = mUsbRequestOutPool.get();
        req.initialize(mConnection, mOut);

        UsbMessage msg = new UsbMessage(req, bb, len);
        req.setClientData(msg);

        synchronized (mOutMessages) {
            mOutMessages.add(msg);
        }

        return req.queue(bb, len);
    }

    /**
     * Queues a read of up to len bytes; when the request completes, the waiter thread takes bb's
     * position as the number of bytes received.
     */
    private boolean receiveUsb(final UsbRequest req, final ByteBuffer bb, final int len) {
        if (mState == DEVICE_REMOVED) {
            TransferLog.e("Tried to receive on closed device!");
            return false;
        }

        UsbMessage msg = new UsbMessage(req, bb, len);
        req.setClientData(msg);

        mInMessages.add(msg);

        return req.queue(bb, len);
    }

    /**
     * Sends the buffer from getData as the 20-byte TCP header, followed by the payload.
     */
    public boolean sendTCP(final TCPHeader tcpHdr, final ByteBuffer bbPayLoad) {
        return sendMux(PROTOCOL_TCP, tcpHdr.getData(), bbPayLoad);
    }

    /**
     * Sends the first version packet, keeps one read queued and loops on requestWait. The loop
     * ends when mStop is set or requestWait returns null four times in a row.
     */
    private class WaiterThread extends Thread {
        public boolean mStop;

        public WaiterThread() {
            setName("USBWaiter");
        }

        @Override
        public void run() {
            int retries = 0;
            try {
                ByteBuffer bbIn;
                UsbRequest reqIn;

                UsbMessage msg;
                UsbRequest req;

                sendVersion(1, 0);

                // The buffer holds DEVICE_MRU bytes, but each read asks for at most USB_MRU
                // (16384).
                bbIn = ByteBuffer.allocate(DEVICE_MRU);
                reqIn = new UsbRequest();
                reqIn.initialize(mConnection, mIn);
                receiveUsb(reqIn, bbIn, USB_MRU);

                while (true) {
                    req = null;
                    synchronized (mWaiterThreadLock) {
                        if (mStop) {
                            TransferLog.i("receiveUSB thread stopped");
                            return;
                        }
                    }

                    try {
                        // stop sets mStop before it sets mConnection to null. A call made after
                        // that throws here and is treated as a null result, and the mStop check
                        // then ends the loop.
                        req = mConnection.requestWait();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    if (req != null) {
                        // consecutive null count restarts after every completed request
                        retries = 0;
                        msg = (UsbMessage) req.getClientData();
                        // requestWait returns whichever request completes, input or output, so the
                        // endpoint decides how it is handled.
                        if (req.getEndpoint() == mOut) {
                            synchronized (mOutMessages) {
                                mOutMessages.remove(msg);
                            }
                            mUsbRequestOutPool.returnToPool(req);
                        } else {
                            mInMessages.remove(msg);
                            // A read with position 0 brought no bytes and is not parsed.
                            if (msg.bb.position() > 0) {
                                onUsbInput(msg);
                            }
                            receiveUsb(req, bbIn, USB_MRU);
                        }
                    } else {
                        TransferLog.w("requestWait returned null");
                        // Up to three nulls in a row each pause 50 ms; the fourth ends the thread.
                        retries++;
                        if (retries <= 3) {
                            sleep(50);
                        } else {
                            TransferLog.e("Too many nulls in requestWait; stop receiveUSB");
                            return;
                        }
                    }
                }
            } catch (Throwable t) {
                // Any throwable ends the thread, including InterruptedException from sleep when
                // stop or rePair interrupts it.
                t.printStackTrace();
            }
        }
    }

    private void onTcpInput(final TCPHeader hdr, final ByteBuffer payload, final int payloadLen) {
        if (mListener != null) {
            mListener.onTcpInput(this, hdr, payload, payloadLen);
        }
    }

    /**
     * A read whose byte count differs from its header length starts packetBuffer, and later reads
     * are added until the length stored at offset 4 equals the bytes gathered. For example, a
     * 20000-byte packet read as 16384 and then 3616 bytes is complete on the second read.
     */
    private void onUsbInput(final UsbMessage msg) {
        int nBytes = msg.bb.position();

        msg.bb.position(0);
        int proto = msg.bb.getInt();
        int pktLen = msg.bb.getInt();

        // On a follow-on read the two ints just read are payload bytes, not a header; they are
        // replaced after the packet is rebuilt.
        if (packetBuffer.position() != 0) {
            // An overflow drops both the partial packet and this read.
            if ((packetBuffer.position() + nBytes) > DEVICE_MRU) {
                TransferLog.e("packetBuffer overflow!");
                packetBuffer.position(0);
                return;

            }
            packetBuffer.put(msg.bb.array(), 0, nBytes);
            if (packetBuffer.getInt(4) == packetBuffer.position()) {
                // The whole packet is copied back into msg.bb from offset 0, and msg.bb has
                // capacity DEVICE_MRU, so the parsing below works the same as for a single read.
                packetBuffer.flip();

                // re-read the packet
                msg.bb.position(0);
                msg.bb.put(packetBuffer);
                nBytes = msg.bb.position();

                packetBuffer.clear();

                msg.bb.position(0);
                proto = msg.bb.getInt();
                pktLen = msg.bb.getInt();
            } else {
                // Packet fragment
                return;
            }
        } else {
            if (nBytes != pktLen) {
                // Packet fragment
                packetBuffer.put(msg.bb.array(), 0, nBytes);
                return;
            }
        }

        switch (proto) {
            // A version reply needs at least 20 bytes: 8 of mux header and 12 of version header.
            case PROTOCOL_VERSION:
                // Version reply received: the device is now active.
                if (nBytes < 8 + 12) {
                    TransferLog.e("Error: version packet too short: " + nBytes);
                    break;
                }
                int version, major, minor;
                version = msg.bb.getInt();
                major = msg.bb.getInt();
                minor = msg.bb.getInt();
                // Set before the listener is told, so it already sees isActive as true.
                mActive = true;
                if (mListener != null)
                    mListener.onDeviceEvent(this, DEVICE_CONNECTED);
                break;
            case PROTOCOL_TCP:
                // A TCP packet needs at least 28 bytes: 8 of mux header plus 20 of TCP header. For
                // example, a 128-byte packet passes on 100 payload bytes.
                if (nBytes < 8 + 20) {
                    TransferLog.e("Error: TCP packet too short: " + nBytes);
                    break;
                }
                TCPHeader hdr = TCPHeader.fromBuffer(msg.bb);
                onTcpInput(hdr, msg.bb, nBytes - 8 - 20);
                break;
            default:
                TransferLog.e("Error: Got protocol " + proto);
                break;
        }
    }

    public IOSDeviceListener getDeviceListener() {
        return mListener;
    }

    public void setDeviceListener(final IOSDeviceListener listener) {
        this.mListener = listener;
    }

    @Override
    public void setUuid(final String uuid) {
        this.mUuid = uuid;
    }

    /**
     * Returns the USB serial rather than mUuid, which is the key used for the escrow bag.
     */
    @Override
    public String getUuid() {
        return this.getSerial();
    }

    /**
     * Tells the listener and detaches it first, then blocks further I/O, stops the waiter thread
     * and closes the connection.
     */
    @Override
    public void stop() {
        TransferLog.d();

        if (mListener != null) {
            mListener.onDeviceEvent(this, DEVICE_REMOVED);
            mListener = null;
        }
        mState = DEVICE_REMOVED;
        synchronized (mWaiterThreadLock) {
            if (mWaiterThread != null) {
                mWaiterThread.mStop = true;
                mWaiterThread.interrupt();
                mWaiterThread = null;
            }
        }
        if (mConnection != null) {
            mConnection.close();
            mConnection = null;
        }
    }

    @Override
    public boolean isStopped() {
        // A device counts as stopped only once stop has closed and cleared the connection.
        return (mConnection == null);
    }

    @Override
    public void setEscrowBag(final NSObject escrowBag) {
        // Stored under mUuid, so setUuid must come first; IOSDeviceTCP reads CommandCenter entries
        // by its own UUID.
        CommandCenter.getInstance().setEscrowBag(mUuid, escrowBag);
    }

    @Override
    public NSObject getEscrowBag() {
        return CommandCenter.getInstance().getEscrowBag(mUuid);
    }

    @Override
    public boolean isReconnecting() {
        return mIsReconnecting;
    }

    public void setReconnecting(final boolean isReconnecting) {
        this.mIsReconnecting = isReconnecting;
    }

    public void onReady() {
        // Clears the reconnecting flag.
        mIsReconnecting = false;
        // The callback therefore already sees isReconnecting as false.
        mCb.onReady(this);
    }

    /**
     * These methods pass each event unchanged to the MuxCallback given at construction.
     */
    public void onFailure() {
        mCb.onFailure(this);
    }

    public void onRemove() {
        mCb.onRemove(this);
    }

    public void onPasswordProtected() {
        mCb.onPasswordProtected(this);
    }

    @Override
    public String toString() {
        // Shows mUuid, not the serial, so before setUuid this prints "IOSDeviceUSB:null".
        return "IOSDeviceUSB:" + this.mUuid;
    }
}
