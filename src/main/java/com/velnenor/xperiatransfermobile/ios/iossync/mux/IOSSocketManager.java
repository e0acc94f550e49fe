/*
 * Opens and runs byte-stream connections to an iOS device, over a plain socket for IOSDeviceTCP or
 * over TCP-like headers for IOSDeviceUSB, with one manager kept per Context. For USB, connectUSB
 * sends a SYN and registers the connection, and the device then calls onTcpInput. That method
 * matches each packet to a connection, completes the handshake on SYN+ACK, and hands payload to
 * onDataInput, which buffers it and schedules a delayed ACK on mTimer. Readers drain inBuf with
 * readUSB or readBlockUSB under the per-connection read lock. connectBlock sleeps on mConnected
 * until onConnection or onDeviceEvent signals it. mSendLock serializes outgoing headers and
 * mCountLock guards the byte counter.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.mux;

import android.content.Context;

import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Creates and manages connections to a IOSDevice
 *
 */
public class IOSSocketManager implements IOSDeviceUSB.IOSDeviceListener {

    private static final boolean DEBUG = false;

    private static final boolean VERBOSE = false;

    /**
     * Managers are found by reference equality on Context; every access is synchronized on this
     * list.
     */
    private static List<IOSSocketManager> sManagerList = new ArrayList<IOSSocketManager>();

    /**
     * Milliseconds; set as SO_TIMEOUT on new sockets and used when a TCP readBlock is given a zero
     * timeout.
     */
    public static final int DEFAULT_SOCKET_TIMEOUT = 60000;

    /**
     * Milliseconds; both the delay before a delayed ACK and the sleep while waiting for room in a
     * full inBuf.
     */
    private static final long ACK_TIMEOUT = 8;

    private Context mContext;

    /**
     * Next local port candidate for USB connections, advanced by getFreePort past ports in use.
     */
    private short mNextFreePort = 1;

    /**
     * Only USB connections are added here (connectUSB), so findConnection and onDeviceEvent see
     * just those.
     */
    private List<TCPConnection> mConnections = Collections.synchronizedList(new ArrayList<TCPConnection>());

    /**
     * Connection currently awaited by connectBlock
     */
    private TCPConnection mConnBlock = null;

    /**
     * Held by connectBlock across connect and its wait; onConnection and onDeviceEvent must take
     * it to signal mConnected.
     */
    private Lock mConnectLock = new ReentrantLock();

    private Condition mConnected = mConnectLock.newCondition();

    private IOSSocketListener mListener;

    /**
     * One timer thread runs every AckTask.
     */
    private Timer mTimer;

    /**
     * Bytes handed to callers by readTCP and readUSB, summed over all connections; written under
     * mCountLock.
     */
    private long mTotalBytesReceived = 0;
    private final Object mCountLock = new Object();
    private final Object mSendLock = new Object();

    private IOSSocketManager(Context context) {
        mContext = context;
        mTimer = new Timer();
    }

    public static IOSSocketManager getInstance(Context context) {
        synchronized (sManagerList) {
            for (IOSSocketManager manager : sManagerList) {
                if (manager.getContext() == context) {
                    return manager;
                }
            }

            IOSSocketManager manager = new IOSSocketManager(context);
            sManagerList.add(manager);
            return manager;
        }
    }

    public Context getContext() {
        return mContext;
    }

    public void setIOSSocketListener(IOSSocketListener listener) {
        mListener = listener;
    }

    public long getTotalBytesReceived() {
        return mTotalBytesReceived;
    }

    /**
     * Matches on device identity and the local/remote port pair; onTcpInput passes the header's
     * dest as source because an inbound packet carries the ports swapped.
     */
    private TCPConnection findConnection(IOSDevice device, short source, short dest) {
        synchronized (mConnections) {
            for (int i = 0; i < mConnections.size(); i++) {
                TCPConnection conn = mConnections.get(i);
                if (conn.device != device) {
                    continue;
                }

                if (source == conn.source && dest == conn.dest) {
                    return conn;
                }
            }
        }
        return null;
    }

    /**
     * Each pass bumps mNextFreePort past any connection whose source equals it, and a pass with no
     * change returns the value. Example: sources listed as 2 then 1 with candidate 1: pass one
     * gives 2, pass two gives 3, pass three changes nothing and returns 3. After 0xFFFF unsettled
     * passes it returns 0.
     */
    private short getFreePort() {
        for (int i = 0xFFFF; i != 0; i--) {
            short lastPort = mNextFreePort;

            synchronized (mConnections) {
                for (TCPConnection conn : mConnections) {
                    if (conn.source == mNextFreePort) {
                        mNextFreePort++;
                    }
                }
            }

            if (lastPort == mNextFreePort) {
                return mNextFreePort;
            }
        }

        return 0;
    }

    /**
     * TCP devices are connected synchronously, while USB only sends a SYN and returns a CONNECTING
     * connection. The mask turns the signed short into a port number, e.g. -1 becomes 65535.
     */
    public TCPConnection connect(IOSDevice device, short destPort) throws IOException {
        if (device == null) {
            return null;
        }

        if (device instanceof IOSDeviceTCP) {
            int port = (destPort & 0x0000FFFF);
            return connectTCP((IOSDeviceTCP) device, port);
        } else if (device instanceof IOSDeviceUSB) {
            return connectUSB((IOSDeviceUSB) device, destPort);
        }
        return null;
    }

    /**
     * Handle returned to callers for both transports; state holds one of the STATE_ constants
     * below.
     */
    public class TCPConnection {
        static final int STATE_INITIAL = 0;

        static final int STATE_CONNECTING = 1;

        static final int STATE_CONNECTED = 2;

        static final int STATE_CLOSING = 3;

        static final int STATE_CLOSED = 4;

        static final int STATE_REFUSED = 5;

        static final int STATE_DEAD = 6;

        public IOSDevice device;

        /**
         * Local and remote port numbers.
         */
        int source, dest;

        int state; // 0: Initial, 1: Connecting, 2: Connected, 3: Closing,
        // 4: Closed, 5: Refused, 6: Dead;
    }

    private class TCPConnectionTCP extends TCPConnection {
        Socket socket;

        InputStream inputStream;

        OutputStream outputStream;
    }

    private class TCPConnectionUSB extends TCPConnection {
        static final int INBUF_SIZE = 256 * 1024;

        static final int OUTBUF_SIZE = 256 * 1024;

        /**
         * Unread bytes lie between readPosition and position(); onDataInput appends at position()
         * and readUSB consumes from readPosition.
         */
        ByteBuffer inBuf;

        ByteBuffer outBuf;

        /**
         * Sequence and acknowledgement numbers from the latest header received from the peer.
         */
        int rxSeq, rxAckSeq;

        /**
         * Set to the peer's sequence number at the handshake, then increased by each received
         * payload length.
         */
        int rxReceived;

        /**
         * txSeq grows by each sent payload length (sendUSB); txAckSeq grows by each received
         * payload length, so every outgoing header acknowledges data already buffered.
         */
        int txSeq, txAckSeq;

        /**
         * txAckSeq value carried by the last header actually sent.
         */
        int txAcked;

        private int readPosition;

        /**
         * Time of the last header sent; AckTask skips its ACK if a header went out within
         * ACK_TIMEOUT.
         */
        long lastAckTime;

        /**
         * Most recently scheduled delayed ACK; earlier ones stay scheduled but are cancelled via
         * dontAck.
         */
        private AckTask ackTask;

        private Lock mReadLock = new ReentrantLock();

        private Condition mDataAvailable = mReadLock.newCondition();

        /**
         * 512 in the SYN, then overwritten with the peer's window from each inbound header and
         * echoed back in ours.
         */
        short window;
    }

    /**
     * Closes the output stream, input stream and socket in that order; an IOException from one
     * skips the rest and is only printed. The listener is not notified.
     */
    private void closeTCP(TCPConnectionTCP conn) {
        try {
            conn.outputStream.close();
            conn.inputStream.close();
            conn.socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void closeUSB(TCPConnectionUSB conn) {
        if (conn != null) {
            destroyConnectionUSB(conn);
        }
    }

    public void close(TCPConnection conn) {
        if (conn == null) {
            return;
        }

        if (conn instanceof TCPConnectionTCP) {
            closeTCP((TCPConnectionTCP) conn);
        } else if (conn instanceof TCPConnectionUSB) {
            closeUSB((TCPConnectionUSB) conn);
        }
    }

    /**
     * Synchronized on a send lock, not on the manager that onTcpInput holds, so the timer thread,
     * senders and the input callback build and send headers one at a time. Flags are ORed in to
     * keep the data offset set by the TCPHeader constructor.
     */
    private boolean sendTCPUSB(TCPConnectionUSB conn, short flags, ByteBuffer data) {
        // Any header carries txAckSeq, so sending one counts as an ACK: the bookkeeping below
        // cancels the pending delayed ACK and refreshes lastAckTime.
        synchronized (mSendLock) {
            TCPHeader hdr = new TCPHeader();
            hdr.setDest((short) conn.dest);
            hdr.setSource((short) conn.source);
            hdr.setSeq(conn.txSeq);
            hdr.setAckSeq(conn.txAckSeq);
            hdr.setWindow(conn.window);
            flags |= hdr.getFlags();
            hdr.setFlags(flags);

            boolean retval = ((IOSDeviceUSB) conn.device).sendTCP(hdr, data);

            conn.txAcked = conn.txAckSeq;
            conn.lastAckTime = System.currentTimeMillis();
            if (conn.ackTask != null) {
                conn.ackTask.dontAck();
            }
            return retval;
        }
    }

    public boolean send(TCPConnection conn, ByteBuffer data) throws IOException {
        if (conn == null) {
            return false;
        }

        if (conn instanceof TCPConnectionTCP) {
            return sendTCP((TCPConnectionTCP) conn, data);
        } else if (conn instanceof TCPConnectionUSB) {
            return sendUSB((TCPConnectionUSB) conn, data);
        }

        return false;
    }

    /**
     * Writes from the backing array starting at position, so data must be array-backed, then marks
     * the whole buffer consumed.
     */
    private boolean sendTCP(TCPConnectionTCP conn, ByteBuffer data) throws IOException {
        conn.outputStream.write(data.array(), data.position(), data.remaining());
        data.position(data.limit());
        return true;
    }

    private boolean sendUSB(TCPConnectionUSB conn, ByteBuffer data) {
        // Length is taken before the send; txSeq advances by it whether or not sendTCPUSB
        // succeeded.
        int len = data.remaining();
        boolean retval = sendTCPUSB(conn, TCPHeader.TCP_FLAG_ACK, data);
        conn.txSeq += len;
        return retval;
    }

    /**
     * For USB this returns only what is already buffered. For TCP it reads with a 1 ms socket
     * timeout, so an idle socket throws SocketTimeoutException unchecked.
     */
    public int read(TCPConnection conn, ByteBuffer data) {
        if (conn == null) {
            return 0;
        }

        int retval = 0;

        if (conn instanceof TCPConnectionUSB) {
            retval = readUSB((TCPConnectionUSB) conn, data);
        } else if (conn instanceof TCPConnectionTCP) {
            retval = readTCP((TCPConnectionTCP) conn, data, 1);
        }

        return retval;
    }

    /**
     * Swaps SO_TIMEOUT around one read. Example: prevTimeout 60000 and timeout 1 sets 1, reads,
     * then restores 60000. With timeout 0 and prevTimeout 60000, timeout becomes 60000, so nothing
     * is changed or restored. Returns -1 at end of stream.
     */
    private int readTCP(TCPConnectionTCP conn, ByteBuffer data, int timeout) {
        int retval = 0;
        int prevTimeout = 0;

        try {
            try {
                prevTimeout = conn.socket.getSoTimeout();
                if (prevTimeout != timeout) {
                    if (timeout == 0) {
                        // A zero timeout falls back to the default instead of blocking indefinitely
                        timeout = DEFAULT_SOCKET_TIMEOUT;
                    }
                    conn.socket.setSoTimeout(timeout);
                }

                retval = conn.inputStream.read(data.array(), data.position(), data.remaining());
                if (prevTimeout != timeout) {
                    conn.socket.setSoTimeout(prevTimeout);
                }

                if (retval < 0) {
                    retval = -1;
                } else {
                    synchronized (mCountLock) { mTotalBytesReceived += retval; }
                    data.position(data.position() + retval);
                }
            } catch (SocketTimeoutException e) {
                throw e;
            }
            catch (SocketException e) {
                // A SocketException is logged as a peer close and rethrown to the outer handler.
                TransferLog.e("Socket was closed from the other end");
                throw e;
            }
        } catch (IOException e) {
            // Rethrown unchecked, the public read methods declare no IOException
            throw sneakyThrow(e);
        }

        return retval;
    }

    /**
     * Copies min(data.remaining(), unread) bytes. When reading empties the buffer it is cleared.
     * Once readPosition passes half the buffer, the unread tail moves to the front: position
     * 200000 and readPosition 150000 leave 50000 bytes at offset 0, with readPosition 0.
     */
    private int readUSB(TCPConnectionUSB conn, ByteBuffer data) {
        conn.mReadLock.lock();
        int bytes = data.remaining();
        int count = conn.inBuf.position() - conn.readPosition;

        if (bytes > count) {
            bytes = count;
        }

        if (bytes != 0) {
            data.put(conn.inBuf.array(), conn.readPosition, bytes);
            conn.readPosition += bytes;

            if (conn.readPosition == conn.inBuf.position()) {
                conn.readPosition = 0;
                conn.inBuf.clear();
            } else if (conn.readPosition > TCPConnectionUSB.INBUF_SIZE / 2) {
                int pos = conn.inBuf.position();
                conn.inBuf.position(0);
                // The source is a copy of the array because the moved region and its destination
                // share the same backing array.
                byte[] temp = conn.inBuf.array().clone();
                conn.inBuf.put(temp, conn.readPosition, pos - conn.readPosition);
                conn.inBuf.position(pos - conn.readPosition);
                conn.readPosition = 0;
            }
        }

        conn.mReadLock.unlock();

        if (bytes >= 0) {
            synchronized (mCountLock) { mTotalBytesReceived += bytes; }
        }

        return bytes;
    }

    /**
     * Timeout is in milliseconds. Zero means the 60 s default for TCP but waiting with no limit
     * for USB.
     */
    public int readBlock(TCPConnection conn, ByteBuffer data, long timeout) throws InterruptedException {
        if (conn == null) {
            return 0;
        }

        int retval = 0;
        if (conn instanceof TCPConnectionTCP) {
            retval = readTCP((TCPConnectionTCP) conn, data, (int) timeout);
        } else if (conn instanceof TCPConnectionUSB) {
            retval = readBlockUSB((TCPConnectionUSB) conn, data, timeout);
        }
        return retval;
    }

    /**
     * Returns -1 if the device is stopped or the connection closed, 0 on timeout, otherwise the
     * bytes read. Waits in slices of at most 500 ms so a stopped device is noticed. The timeout
     * counts slices, e.g. 1200 ms allows three 500 ms slices.
     */
    private int readBlockUSB(TCPConnectionUSB conn, ByteBuffer data, long timeout) throws InterruptedException {

        if (conn.device.isStopped()) {
            return -1;
        }

        conn.mReadLock.lock();

        try {
            // Loop re-checks for unread bytes after every wake-up, since a signal does not
            // guarantee data is still there.
            while (conn.inBuf.position() == conn.readPosition) {
                boolean ret = false;
                long remaining = 0;
                long sleepTime = 500;

                if (timeout > 0 && timeout < sleepTime) {
                    sleepTime = timeout;
                }
                // With timeout 0 the loop keeps waiting in 500 ms slices until data arrives, the
                // device stops or the connection is CLOSED.
                while (!ret && (remaining < timeout || timeout == 0) && !conn.device.isStopped()) {
                    if (conn.device.isStopped() || conn.state == TCPConnection.STATE_CLOSED) {
                        return -1;
                    }

                    ret = conn.mDataAvailable.await(sleepTime, TimeUnit.MILLISECONDS);
                    remaining += sleepTime;
                }

                if (!ret) {
                    return conn.device.isStopped() ? -1 : 0;
                }
            }

            // readUSB locks mReadLock again; the lock is reentrant, so the finally below releases
            // this method's own hold.
            return readUSB(conn, data);
        } finally {
            conn.mReadLock.unlock();
        }
    }

    public int readBlock(TCPConnection conn, ByteBuffer data) throws InterruptedException {
        return readBlock(conn, data, 0);
    }

    /**
     * Connects with a 10 s timeout and closes the socket before rethrowing on failure. The
     * connection is not added to mConnections, and the listener gets SOCKET_CONNECTED.
     */
    private TCPConnection connectTCP(IOSDeviceTCP device, int port) throws IOException {
        TCPConnectionTCP connection = null;

        InetAddress host = device.getIpAddress();
        Socket socket = new Socket();
        try {
            socket.setSoTimeout(DEFAULT_SOCKET_TIMEOUT);

            socket.connect(new InetSocketAddress(host, port), 10000);
        } catch (IOException e) {
            socket.close();
            throw e;
        }

        if (socket.isConnected()) {
            connection = new TCPConnectionTCP();
            connection.device = device;
            connection.dest = port;
            // The local port is cut to a short, so e.g. 40000 is stored as -25536.
            connection.source = (short) socket.getLocalPort();
            connection.state = TCPConnection.STATE_CONNECTED;

            connection.socket = socket;
            connection.inputStream = socket.getInputStream();
            connection.outputStream = socket.getOutputStream();

            if (mListener != null) {
                mListener.onEvent(IOSSocketListener.SOCKET_CONNECTED, connection);
            }

            return connection;
        }

        return null;
    }

    /**
     * Makes this manager the device's listener so onTcpInput and onDeviceEvent arrive here, taking
     * over from any other manager. The connection is registered only after its SYN is sent, and
     * only if sending succeeded.
     */
    private TCPConnection connectUSB(IOSDeviceUSB device, short port) {
        if (device.getDeviceListener() == null) {
            device.setDeviceListener(this);
        }
        if (device.getDeviceListener() != this) {
            TransferLog.e("Warning, socket managers competing for the same IOSDevice");
            device.setDeviceListener(this);
        }

        TCPConnectionUSB connection = null;

        mConnectLock.lock();

        try {
            TCPHeader hdr = new TCPHeader();
            hdr.setFlagSYN(true);
            hdr.setDest(port);
            hdr.setSource(getFreePort());

            connection = new TCPConnectionUSB();
            connection.window = 512;
            hdr.setWindow(connection.window);
            connection.state = TCPConnection.STATE_CONNECTING;
            connection.source = (int) hdr.getSource();
            connection.dest = (int) hdr.getDest();
            connection.device = device;
            connection.inBuf = ByteBuffer.allocate(TCPConnectionUSB.INBUF_SIZE);
            connection.outBuf = ByteBuffer.allocate(TCPConnectionUSB.OUTBUF_SIZE);

            // A false return leaves the connection unregistered and the method returns null.
            if (device.sendTCP(hdr, null)) {
                synchronized (mConnections) {
                    mConnections.add(connection);
                }
            } else {
                connection = null;
                TransferLog.e("Failed sendTCP in connect()");
            }
        } finally {
            mConnectLock.unlock();
        }

        return connection;
    }

    /**
     * mConnectLock is held across connect and the wait loop; await releases it, and onConnection
     * or onDeviceEvent must take it to signal. A refused connection is returned with state
     * REFUSED, and only DEAD (the device was removed before it answered) gives null, so callers
     * must check state.
     */
    public TCPConnection connectBlock(IOSDevice device, short port) throws IOException, InterruptedException {
        if (device instanceof IOSDeviceTCP) {
            return connectTCP((IOSDeviceTCP) device, (int) port & 0x0000FFFF);
        }

        mConnectLock.lock();
        // connect runs while mConnectLock is held, so a SYN+ACK handled on another thread cannot
        // signal before await releases the lock.
        TCPConnection conn = connect(device, port);

        // Records the connection being awaited for the duration of the wait; cleared in the
        // finally block.
        mConnBlock = conn;
        try {
            // A null connection (send failure or unknown device type) skips the wait and is
            // returned as null.
            while (conn != null && conn.state != TCPConnection.STATE_CONNECTED && conn.state != TCPConnection.STATE_REFUSED && conn.state != TCPConnection.STATE_DEAD) {
                mConnected.await();
            }
        } finally {
            mConnBlock = null;
            mConnectLock.unlock();
        }

        if (conn != null && conn.state == TCPConnection.STATE_DEAD) {
            return null;
        }

        return conn;
    }

    /**
     * CONNECTED comes from connectTCP and the USB handshake, CLOSED from destroyConnectionUSB,
     * REFUSED from an RST while connecting, RESET from any RST, and READ after data is buffered.
     */
    public interface IOSSocketListener {

        public static final int SOCKET_CONNECTED = 1;
        public static final int SOCKET_CLOSED = 2;
        public static final int SOCKET_REFUSED = 3;
        public static final int SOCKET_RESET = 4;
        public static final int SOCKET_READ = 5;

        public void onEvent(int event, TCPConnection conn);
    }

    /**
     * A removed device answers no SYN, so its connections still CONNECTING become DEAD and every
     * connectBlock waiter is woken.
     */
    @Override
    public void onDeviceEvent(IOSDeviceUSB device, int event) {
        if (event != IOSDeviceUSB.DEVICE_REMOVED) {
            return;
        }
        // States change under mConnectLock so a waiter cannot test state between the update and
        // signalAll.
        mConnectLock.lock();
        synchronized (mConnections) {
            for (TCPConnection conn : mConnections) {
                if (conn.device == device && conn.state == TCPConnection.STATE_CONNECTING) {
                    conn.state = TCPConnection.STATE_DEAD;
                }
            }
        }
        mConnected.signalAll();
        mConnectLock.unlock();
    }

    /**
     * Repeated calls return at once because of the CLOSED state. RST goes only to states that may
     * still be open on the peer. It is sent after releasing the read lock.
     */
    private void destroyConnectionUSB(TCPConnectionUSB conn) {
        conn.mReadLock.lock();
        if (conn == null || conn.state == TCPConnection.STATE_CLOSED) {
            conn.mReadLock.unlock();
            return;
        }

        // Every state except REFUSED and DEAD may still be open on the peer (CLOSED returned
        // above).
        boolean reset = (conn.state == TCPConnection.STATE_CLOSING || conn.state == TCPConnection.STATE_INITIAL || conn.state == TCPConnection.STATE_CONNECTED
                || conn.state == TCPConnection.STATE_CONNECTING);

        conn.state = TCPConnection.STATE_CLOSED;
        // Wakes readBlockUSB waiters, which then see CLOSED and return -1.
        conn.mDataAvailable.signalAll();

        if (mListener != null) {
            mListener.onEvent(IOSSocketListener.SOCKET_CLOSED, conn);
        }

        synchronized (mConnections) {
            // Removal means later packets for these ports are no longer matched by findConnection.
            mConnections.remove(conn);
        }
        conn.mReadLock.unlock();

        if (reset) {
            // sendTCPUSB uses only the connection's own fields, so the RST can still go out after
            // removal.
            sendTCPUSB(conn, TCPHeader.TCP_FLAG_RST, null);
        }
    }

    /**
     * Wakes every connectBlock waiter; each rechecks its connection state itself.
     */
    private void onConnection(TCPConnection conn, int event) {
        // The listener runs before the waiters are woken.
        if (mListener != null) {
            mListener.onEvent(event, conn);
        }

        mConnectLock.lock();
        mConnected.signalAll();
        mConnectLock.unlock();
    }

    /**
     * Runs inside onTcpInput, holding the manager monitor. While the packet would not fit, it
     * releases the read lock and sleeps ACK_TIMEOUT so a reader can drain. Example: position
     * 262000 plus len 200 reaches 262144, so it waits. If the device stops while waiting it
     * returns and the packet is dropped.
     */
    private void onDataInput(TCPConnectionUSB conn, ByteBuffer data, int len) {
        conn.mReadLock.lock();

        while (len + conn.inBuf.position() >= TCPConnectionUSB.INBUF_SIZE) {
            conn.mReadLock.unlock();

            TransferLog.w("inBuf overflow, pausing..");
            if (conn.device.isStopped()) {
                return;
            }
            try {
                Thread.sleep(ACK_TIMEOUT);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            conn.mReadLock.lock();
        }

        // The next header sent acknowledges this data, and the timer sends a bare ACK after
        // ACK_TIMEOUT if nothing else goes out first.
        conn.txAckSeq += len;
        conn.ackTask = new AckTask(conn);
        mTimer.schedule(conn.ackTask, ACK_TIMEOUT);

        conn.inBuf.put(data.array(), data.position(), len);
        conn.rxReceived += len;
        // signal wakes one readBlockUSB waiter.
        conn.mDataAvailable.signal();
        conn.mReadLock.unlock();

        if (mListener != null) {
            mListener.onEvent(IOSSocketListener.SOCKET_READ, conn);
        }
    }

    /**
     * Synchronized on the manager, so inbound packets are handled one at a time. The header's
     * ports are swapped relative to the stored connection.
     */
    @Override
    public synchronized void onTcpInput(IOSDeviceUSB device, TCPHeader hdr, ByteBuffer packet, int length) {
        TCPConnectionUSB conn = null;

        int source = hdr.getSource();
        int dest = hdr.getDest();
        conn = (TCPConnectionUSB) findConnection(device, (short) dest, (short) source);

        if (conn == null) {
            TransferLog.e("Error in onTcpInput, conn == null");
            return;
        }

        // Cancels the previous delayed ACK; onDataInput schedules a new one for this packet's
        // data.
        if (conn.ackTask != null) {
            conn.ackTask.dontAck();
        }

        if (conn != null) {
            conn.rxSeq = hdr.getSeq();
            conn.rxAckSeq = hdr.getAckSeq();
            conn.window = hdr.getWindow();

            // Any RST payload is decoded as UTF-8 for the log, and SOCKET_RESET fires before state
            // handling, so a refused SYN yields RESET then REFUSED.
            if (hdr.getFlagRST()) {
                String error = "";
                try {
                    error = new String(packet.array(), packet.position(), length, "UTF-8");
                    TransferLog.e("Connection (" + conn.source + "/" + conn.dest + ") was reset: " + error);

                    if (mListener != null) {
                        mListener.onEvent(IOSSocketListener.SOCKET_RESET, conn);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            if (conn.state == TCPConnection.STATE_CONNECTING) {
                if (hdr.getFlagRST()) {
                    TransferLog.e("Connection refused");

                    conn.state = TCPConnection.STATE_REFUSED;
                    onConnection(conn, IOSSocketListener.SOCKET_REFUSED);

                } else if (hdr.getFlagSYN() && hdr.getFlagACK()) {
                    // The SYN consumes one sequence number in each direction; starting from the
                    // default 0 both become 1.
                    conn.txSeq = conn.txSeq + 1;
                    conn.txAckSeq = conn.txAckSeq + 1;

                    conn.rxReceived = conn.rxSeq;

                    conn.state = TCPConnection.STATE_CONNECTED;
                    // The handshake ACK is sent before connectBlock waiters are woken.
                    sendTCPUSB(conn, TCPHeader.TCP_FLAG_ACK, null);

                    onConnection(conn, IOSSocketListener.SOCKET_CONNECTED);
                }
            } else if (conn.state == TCPConnection.STATE_CONNECTED) {
                if (hdr.getFlagRST()) {
                    TransferLog.e("RST when in CONNECTED state");

                    // destroyConnectionUSB sees CONNECTED and so sends an RST back as well.
                    destroyConnectionUSB(conn);
                } else if (hdr.getFlagACK()) {
                    // A pure ACK with zero length still goes through onDataInput, scheduling an
                    // ACK and firing SOCKET_READ. Packets arriving in other states only update the
                    // fields above.
                    onDataInput(conn, packet, length);
                } else {
                    TransferLog.w("Weird flags from devicelist: " + Integer.toHexString(hdr.getFlags()));
                }
            }
        } else {
            TransferLog.e("iOSSync", "onTcpInput: Couldn't find matching connection");
        }

    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Delayed ACK for received data: sends a bare ACK only if no header went out for more than
     * ACK_TIMEOUT and it was not cancelled. Example: data at t schedules a run at t+8 ms, and a
     * send at t+3 sets mDontAck so the run does nothing.
     */
    class AckTask extends TimerTask {

        private TCPConnectionUSB mConn;

        /**
         * Set by sendTCPUSB and onTcpInput once a newer header or packet makes this ACK redundant.
         */
        private boolean mDontAck;

        AckTask(TCPConnectionUSB conn) {
            mConn = conn;
        }

        public void dontAck() {
            mDontAck = true;
        }

        @Override
        public void run() {
            if (System.currentTimeMillis() - mConn.lastAckTime > ACK_TIMEOUT && !mDontAck) {
                sendTCPUSB(mConn, TCPHeader.TCP_FLAG_ACK, null);
            }
        }
    }
}
