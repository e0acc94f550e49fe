/*
 * Opens and runs connections to a device, either as a plain socket for a WifiDevice or as a
 * TCP-like exchange of headers carried in UsbMuxDevice messages. For USB, connectDevice sends a
 * SYN and lists the connection; the device then calls onMessage as its listener, which matches
 * replies by ports, completes the handshake, copies payloads into the connection's inBuffer and
 * schedules delayed ACKs, while read and receive drain that buffer. awaitConnection blocks on a
 * lock condition that onMessage and onStateChanged signal. getInstance keeps one manager per
 * Context, and socket connections skip the buffering and use the socket streams directly.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.mux;

import android.content.Context;

import com.velnenor.xperiatransfermobile.util.TransferLogger;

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

public class TcpMuxManager implements UsbMuxDevice.UsbListener {
    /**
     * getInstance matches managers by Context identity; access to this list is synchronized on the
     * list itself.
     */
    private static List<TcpMuxManager> instances = new ArrayList<TcpMuxManager>();
    /**
     * awaitConnection waits on condition; notifyConnectionEvent and onStateChanged signal it.
     */
    private Lock lock = new ReentrantLock();
    private Condition condition = lock.newCondition();
    /**
     * A synchronized list, but each iteration still holds its monitor, as iterating a
     * synchronizedList requires.
     */
    private List<Connection> connections = Collections.synchronizedList(new ArrayList<Connection>());
    private Connection pendingConnection = null;
    /**
     * Runs the AckTimerTask instances that send delayed acknowledgements.
     */
    private Timer timer;
    private Context context;

    private ConnectionListener listener;

    /**
     * Candidate local port for the next USB connection, moved by nextSequence past ports in use.
     */
    private short nextSeq = 1;

    private long bytesReceived = 0;
    private final Object countLock = new Object();
    /**
     * Makes sendPacket build each header from the connection counters and send it before another
     * packet is started.
     */
    private final Object sendLock = new Object();

    private TcpMuxManager(Context context) {
        this.context = context;
        timer = new Timer();
    }

    public static TcpMuxManager getInstance(Context context) {
        synchronized (instances) {
            for (TcpMuxManager socketManager : instances) {
                if (socketManager.getContext() == context) {
                    return socketManager;
                }
            }
            TcpMuxManager manager = new TcpMuxManager(context);
            instances.add(manager);
            return manager;
        }
    }

    public Context getContext() {
        return context;
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    /**
     * onMessage passes the incoming header's destination as localPort, because the device's
     * destination is this side's port.
     */
    private Connection findConnection(MuxDevice device, short localPort, short remotePort) {
        synchronized (connections) {
            for (int i = 0; i < connections.size(); i++) {
                Connection conn = connections.get(i);
                if (conn.device == device) {
                    // USB ports are stored as ints sign-extended from shorts, so comparing with
                    // the short arguments also works for ports above 32767.
                    if (localPort == conn.localPort && remotePort == conn.remotePort) {
                        return conn;
                    }
                }
            }
            return null;
        }
    }

    // Picks a local port that is not used by any open connection, 0 if none is free.
    private short nextSequence() {
        // Each pass scans the list once, stepping nextSeq over each connection whose port equals
        // it, and a pass with no step returns. Example: nextSeq 1 with ports 1 and 2 listed in
        // that order reaches 3 in the first pass, and the second pass returns 3.
        for (int i = 0xFFFF; i != 0; i--) {
            short sequence = nextSeq;
            synchronized (connections) {
                for (Connection conn : connections) {
                    if (conn.localPort == nextSeq) nextSeq++;
                }
            }
            // nextSeq stays on the returned port, so a later call steps past it only once
            // connectDevice has added the new connection to the list.
            if (sequence == nextSeq) return nextSeq;
        }
        return 0;
    }

    public Connection connect(MuxDevice device, short destPort) throws IOException {
        if (device == null) {
            return null;
        }
        // Masking turns the signed short into the unsigned port, e.g. (short) -32768 becomes
        // 32768.
        if (device instanceof WifiDevice) {
            return connectSocket((WifiDevice) device, destPort & 0xFFFF);
        } else if (device instanceof UsbMuxDevice){
            return connectDevice((UsbMuxDevice) device, destPort);
        }
        return null;
    }

    private Connection connectSocket(WifiDevice device, int destPort) throws IOException {
        InetAddress addr = device.getAddress();
        Socket socket = new Socket();
        try {
            // Reads block at most 60 s and the connect attempt at most 10 s; a failed connect
            // closes the socket before the exception propagates.
            socket.setSoTimeout(60000);
            socket.connect(new InetSocketAddress(addr, destPort), 10000);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        if (socket.isConnected()) {
            SocketConnection conn = new SocketConnection();
            conn.device = device;
            conn.remotePort = destPort;
            conn.localPort = (short) socket.getLocalPort();
            // State 2 right away, since socket.connect has already completed the handshake.
            conn.state = 2;
            conn.socket = socket;
            conn.input = socket.getInputStream();
            conn.output = socket.getOutputStream();
            if (listener != null) {
                listener.onConnectionEvent(ConnectionListener.CONNECTION_CONNECTED, conn);
            }
            return conn;
        } else {
            return null;
        }
    }

    /**
     * Makes this manager the device's listener, replacing any other, so onMessage receives the
     * replies. The connection is listed before its SYN goes out, so onMessage finds it however
     * soon the device answers; if the SYN was not handed to the device it is unlisted and null is
     * returned.
     */
    private Connection connectDevice(UsbMuxDevice device, short destPort) {
        if (device.getListener() == null) {
            device.setListener(this);
        }
        if (device.getListener() != this) {
            TransferLogger.error("Warning, socket managers competing for the same IOSDevice");
            device.setListener(this);
        }
        lock.lock();
        TcpConnection conn = null;
        try {
            conn = new TcpConnection();

            TcpHeader hdr = new TcpHeader();
            hdr.setSyn(true);
            hdr.setDestPort(destPort);
            hdr.setSourcePort(nextSequence());

            // This window is sent only with the SYN; onMessage later replaces conn.window with the
            // device's advertised value, which sendPacket then echoes.
            conn.window = 1 * 512;
            hdr.setWindow(conn.window);
            conn.state = 1;
            conn.localPort = hdr.getSourcePort();
            conn.remotePort = hdr.getDestPort();
            conn.device = device;
            // inBuffer holds received bytes between bufferInput and drainBuffer, and its
            // 262144-byte size is the limit bufferInput waits on.
            conn.inBuffer = ByteBuffer.allocate(262144);
            conn.outBuffer = ByteBuffer.allocate(262144);

            synchronized (connections) {
                connections.add(conn);
            }
            if (!device.sendMessage(hdr, null)) {
                TransferLogger.error("Failed sendTCP in connect()");
                synchronized (connections) {
                    connections.remove(conn);
                }
                conn = null;
            }
        } finally {
            lock.unlock();
        }
        return conn;
    }

    /**
     * Blocks until onMessage moves the connection to 2 (connected) or 5 (refused), or until
     * onStateChanged moves it to 6 because the device was removed. State 6 gives null. A refused
     * connection is returned as is, so check its state.
     */
    public Connection awaitConnection(MuxDevice device, short destPort) throws IOException, InterruptedException {
        if (device instanceof WifiDevice) {
            return connectSocket((WifiDevice) device, destPort & 0xFFFF);
        }
        // The lock is held from before the SYN until condition.await releases it, so a reply's
        // signalAll, which needs the same lock, cannot come before this thread waits;
        // connectDevice takes this reentrant lock again.
        lock.lock();
        Connection connection = connect(device, destPort);
        pendingConnection = connection;
        try {
            // connect gives null for a null device, an unknown device type or a failed SYN send,
            // and then no wait happens and null is returned.
            while ((connection != null) && (connection.state != 2) && (connection.state != 6) && (connection.state != 5)) {
                condition.await();
            }
        } finally {
            pendingConnection = null;
            lock.unlock();
        }
        return (connection != null) && (connection.state == 6) ? null : connection;
    }

    public void closeConnection(Connection connection) {
        if (connection == null) {
            return;
        }
        if (connection instanceof SocketConnection) {
            closeSocket((SocketConnection) connection);
        } else if (connection instanceof TcpConnection){
            closeTcp((TcpConnection) connection);
        }
    }

    private void closeSocket(SocketConnection connection) {
        try {
            connection.output.close();
            connection.input.close();
            connection.socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void closeTcp(TcpConnection connection) {
        if (connection != null) {
            teardown(connection);
        }
    }

    private boolean sendPacket(TcpConnection conn, short flags, ByteBuffer payload) {
        synchronized (sendLock) {
            TcpHeader hdr = new TcpHeader();
            hdr.setDestPort((short) conn.remotePort);
            hdr.setSourcePort((short) conn.localPort);
            // seq is writtenBytes (bytes sent plus one for the SYN) and ack is sendSeq (bytes
            // received plus one for the device's SYN).
            hdr.setSeq(conn.writtenBytes);
            hdr.setAckSeq(conn.sendSeq);
            hdr.setWindow(conn.window);
            // ORing keeps the data offset set by the constructor, e.g. ACK 16 becomes 0x5010.
            hdr.setFlags((short) (flags | hdr.getFlags()));
            // The cast holds because only connectDevice creates TcpConnections, and it sets a
            // UsbMuxDevice.
            boolean result = ((UsbMuxDevice) conn.device).sendMessage(hdr, payload);
            conn.lastSentSeq = conn.sendSeq;
            conn.lastActivity = System.currentTimeMillis();
            // Every packet carries the current ack, so a pending delayed ACK is dropped; the task
            // still runs but sends nothing.
            if (conn.ackTimer != null) {
                conn.ackTimer.markCancelled();
            }
            return result;
        }
    }

    public boolean send(Connection connection, ByteBuffer data) throws IOException {
        if (connection == null) {
            return false;
        }
        if (connection instanceof SocketConnection) {
            return writeSocket((SocketConnection)connection, data);
        } else if (connection instanceof TcpConnection) {
            return queueData((TcpConnection)connection, data);
        }
        return false;
    }

    private boolean writeSocket(SocketConnection connection, ByteBuffer buffer) throws IOException {
        // Writes from the backing array at the buffer position, without adding any array offset,
        // then marks all remaining bytes as consumed.
        connection.output.write(buffer.array(), buffer.position(), buffer.remaining());
        buffer.position(buffer.limit());
        return true;
    }

    private boolean queueData(TcpConnection conn, ByteBuffer payload) {
        // The whole payload goes out at once as one ACK packet, and writtenBytes then grows by its
        // size whether or not the send succeeded. Example: 100 bytes after the handshake go out
        // with seq 1 and leave writtenBytes at 101.
        int count = payload.remaining();
        // 16 = ACK flag
        boolean result = sendPacket(conn, (short) 16, payload);
        conn.writtenBytes += count;
        return result;
    }

    public int read(Connection connection, ByteBuffer buffer) {
        if (connection == null) {
            return 0;
        }
        if (connection instanceof TcpConnection) {
            return drainBuffer((TcpConnection) connection, buffer);
        } else if (connection instanceof SocketConnection) {
            // 1 ms makes this a short poll; with no data the read timeout comes out as a
            // SocketTimeoutException, not a return of 0.
            return readSocket((SocketConnection) connection, buffer, 1);
        }
        return 0;
    }

    private int readSocket(SocketConnection conn, ByteBuffer inBuf, int waitMillis) {
        try {
            int ret = -1;
            try {
                int oldTimeout = conn.socket.getSoTimeout();
                // The timeout is changed only for this read and put back after a read that
                // returns; waitMillis 0 maps to 60000.
                if (oldTimeout != waitMillis) {
                    conn.socket.setSoTimeout(waitMillis == 0 ? 60000 : waitMillis);
                }
                ret = conn.input.read(inBuf.array(), inBuf.position(), inBuf.remaining());
                if (oldTimeout != waitMillis) {
                    conn.socket.setSoTimeout(oldTimeout);
                }

                // End of stream returns -1 without counting bytes or moving the buffer.
                if (ret < 0) return ret;

                synchronized (countLock) { bytesReceived += ret; }
                inBuf.position(inBuf.position() + ret);

            } catch (SocketTimeoutException e) {
                throw e;
            } catch (SocketException e) {
                TransferLogger.error("Socket was closed from the other end");
                throw e;
            }
            return ret;
        } catch (Throwable t) {
            // sneakyThrow lets IOExceptions leave this method, and read and receiveTimed, although
            // none of them declares one.
            throw sneakyThrow(t);
        }
    }

    private int drainBuffer(TcpConnection connection, ByteBuffer buffer) {
        // bufferLock is reentrant, so receiveBuffered can call this while it already holds the
        // lock.
        connection.bufferLock.lock();
        int available = buffer.remaining();
        // inBuffer's position is the write end set by bufferInput and readPosition is the read
        // start, so ready is the unread count. Example: 4096 bytes of room and 10000 unread copy
        // 4096.
        int ready = connection.inBuffer.position() - connection.readPosition;
        int count = (available <= ready ? available : ready);
        if (count != 0) {
            buffer.put(connection.inBuffer.array(), connection.readPosition, count);
            connection.readPosition += count;
            // Once everything is read, both ends go back to 0 so the whole buffer is free again.
            if (connection.readPosition == connection.inBuffer.position()) {
                connection.readPosition = 0;
                connection.inBuffer.clear();
            } else if (connection.readPosition > 0x20000) {
                int remaining = connection.inBuffer.position();
                connection.inBuffer.position(0);
                byte[] copy = connection.inBuffer.array().clone();
                connection.inBuffer.put(copy, connection.readPosition, remaining - connection.readPosition);
                connection.inBuffer.position(remaining - connection.readPosition);
                connection.readPosition = 0;
            }
        }
        connection.bufferLock.unlock();

        if (count >= 0){
            // TCP bytes are counted here, when the caller takes them; socket bytes are counted in
            // readSocket.
            synchronized (countLock) { bytesReceived += count; }
        }
        return count;
    }

    /**
     * millis 0 means no limit for TCP and 60 s for sockets. TCP returns 0 when the wait ends
     * without data, and -1 if the device was already closed on entry or the connection is closed.
     */
    public int receiveTimed(Connection connection, ByteBuffer buffer, long millis) throws InterruptedException {
        if (connection == null) {
            return 0;
        }
        if (connection instanceof SocketConnection) {
            return readSocket((SocketConnection) connection, buffer, (int) millis);
        } else if (connection instanceof TcpConnection) {
            return receiveBuffered((TcpConnection) connection, buffer, millis);
        }
        return 0;
    }

    private int receiveBuffered(TcpConnection conn, ByteBuffer outBuf, long millis) throws InterruptedException {
        if (conn.device.isClosed()) return -1;
        conn.bufferLock.lock();

        try {
            // Rechecked after each wakeup, because teardown's signalAll wakes readers without
            // adding data; the inner loop then sees state 4 and returns -1.
            while (conn.inBuffer.position() == conn.readPosition) {
                // Each slice is 500 ms, or millis if shorter, and counts in full even if await
                // returns early. Example: millis 1200 waits through up to three slices before
                // returning 0.
                long waitPeriod = 500;
                if (millis > 0 && millis < 500) waitPeriod = millis;
                boolean readData = false;
                long waited = 0;
                // wait in slices so that a closed device is noticed
                while ((!readData) && ((waited < millis) || (millis == 0)) && !conn.device.isClosed()) {
                    if (conn.device.isClosed() || conn.state == 4) {
                        return -1;
                    }
                    readData = conn.dataAvailable.await(waitPeriod, TimeUnit.MILLISECONDS);
                    waited += waitPeriod;
                }
                // A device that closes during the wait ends the loop without data, so this gives
                // 0, not -1.
                if (!readData) return 0; // timed out waiting for data
            }
            return drainBuffer(conn, outBuf);
        } finally {
            conn.bufferLock.unlock();
        }
    }

    public int receive(Connection connection, ByteBuffer buffer) throws InterruptedException {
        return receiveTimed(connection, buffer, 0);
    }

    private void teardown(TcpConnection conn) {
        conn.bufferLock.lock();
        // Once the state is 4, further calls do nothing.
        if ((conn != null) && (conn.state != 4)) {
            boolean sendRST = false;
            // An RST goes out for states 0 to 3, but not for 5 (refused) or 6 (device removed).
            if ((conn.state == 3) || (conn.state == 0) || (conn.state == 2) || (conn.state == 1)) {
                sendRST = true;
            }
            conn.state = 4;
            // Wakes every reader in receiveBuffered, which then returns -1.
            conn.dataAvailable.signalAll();
            if (listener != null) {
                listener.onConnectionEvent(ConnectionListener.CONNECTION_CLOSED, conn);
            }
            synchronized (connections) {
                // Once removed from the list, onMessage no longer finds the connection; the RST
                // below still uses its ports.
                connections.remove(conn);
            }
            conn.bufferLock.unlock();
            if (sendRST) {
                // 4 = RST flag
                sendPacket(conn, (short) 4, null);
            }
        } else {
            conn.bufferLock.unlock();
        }
    }

    /**
     * Listener first, then every awaitConnection waiter is woken. The caller must set the new state
     * before calling.
     */
    private void notifyConnectionEvent(Connection connection, int event) {
        if (listener != null) {
            listener.onConnectionEvent(event, connection);
        }
        lock.lock();
        condition.signalAll();
        lock.unlock();
    }

    /**
     * A removed device (2) answers no SYN, so its connections still in state 1 become 6 and every
     * awaitConnection waiter is woken.
     */
    @Override
    public void onStateChanged(UsbMuxDevice device, int state) {
        if (state != 2) {
            return;
        }
        lock.lock();
        synchronized (connections) {
            for (Connection conn : connections) {
                if (conn.device == device && conn.state == 1) {
                    conn.state = 6;
                }
            }
        }
        condition.signalAll();
        lock.unlock();
    }

    private void bufferInput(TcpConnection conn, ByteBuffer inBuf, int length) {
        conn.bufferLock.lock();
        // Waits until the payload fits, and >= keeps at least one byte free; e.g. position 262000
        // with length 144 waits. The lock is released while sleeping so drainBuffer can make room,
        // and a closed device drops the payload without acknowledging it.
        while (conn.inBuffer.position() + length >= 262144) {
            conn.bufferLock.unlock();
            TransferLogger.warn("inBuf overflow, pausing..");
            if (conn.device.isClosed()) {
                return;
            }
            // onMessage is synchronized, so while this sleeps no other incoming message for this
            // manager is handled.
            try {
                Thread.sleep(8L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            conn.bufferLock.lock();
        }
        // sendSeq becomes the ack number of the next packet; the ACK itself is put off 8 ms to
        // AckTimerTask, so any packet sent sooner carries it instead.
        conn.sendSeq += length;
        conn.ackTimer = new AckTimerTask(conn);
        timer.schedule(conn.ackTimer, 8L);
        // Copies from inBuf's position without moving it.
        conn.inBuffer.put(inBuf.array(), inBuf.position(), length);
        conn.ackedSeq += length;

        conn.dataAvailable.signal();
        conn.bufferLock.unlock();

        if (listener != null) {
            listener.onConnectionEvent(ConnectionListener.CONNECTION_DATA_READY, conn);
        }
    }

    @Override
    public synchronized void onMessage(UsbMuxDevice fromDevice, TcpHeader tcpHeader, ByteBuffer buffer, int length) {
        short srcPort = tcpHeader.getSourcePort();
        short destPort = tcpHeader.getDestPort();
        Connection connection = findConnection(fromDevice, destPort, srcPort);
        if (connection == null) {
            TransferLogger.error("Error in onTcpInput, conn == null");
            return;
        }
        TcpConnection conn = (TcpConnection) connection;
        // The pending delayed ACK is dropped here; bufferInput schedules a new one if this message
        // is buffered.
        if (conn.ackTimer != null) {
            conn.ackTimer.markCancelled();
        }
        if (conn != null) {
            // The device's seq, ack and window are stored as they arrive; the window replaces ours
            // and is echoed in later headers.
            conn.remoteSeq = tcpHeader.getSeq();
            conn.remoteWindowSeq = tcpHeader.getAckSeq();
            conn.window = tcpHeader.getWindow();
            // The RST payload is logged as UTF-8 reason text and reported as CONNECTION_RESET in
            // any state, so a refused connect reports RESET before REFUSED.
            if (tcpHeader.isRst()) {
                String reason = null;
                try {
                    reason = new String(buffer.array(), buffer.position(), length, "UTF-8");
                    TransferLogger.error("Connection (" + conn.localPort + "/" + conn.remotePort + ") was reset: " + reason);
                    if (listener != null) listener.onConnectionEvent(ConnectionListener.CONNECTION_RESET, conn);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // Only states 1 and 2 act on flags; in other states a message just updates the fields
            // above.
            if (conn.state == 1) {
                if (tcpHeader.isRst()) {
                    TransferLogger.error("Connection refused");
                    conn.state = 5;
                    notifyConnectionEvent(conn, ConnectionListener.CONNECTION_REFUSED);
                } else if (tcpHeader.isSyn() && tcpHeader.isAck()) {
                    // The SYN takes one sequence number on each side; both counters start at 0, so
                    // after the handshake seq and ack are both 1.
                    conn.writtenBytes += 1;
                    conn.sendSeq += 1;
                    conn.ackedSeq = conn.remoteSeq;
                    conn.state = 2;
                    // The last ACK of the handshake goes out before waiters learn of state 2.
                    sendPacket(conn, (short) 16, null);
                    notifyConnectionEvent(conn, ConnectionListener.CONNECTION_CONNECTED);
                }
            } else if (conn.state == 2) {
                if (tcpHeader.isRst()) {
                    TransferLogger.error("RST when in CONNECTED state");
                    // teardown sends an RST back, since the state is still 2.
                    teardown(conn);
                } else if (tcpHeader.isAck()) {
                    // Payload is accepted in state 2 only with ACK set; a length of 0 still
                    // schedules a delayed ACK.
                    bufferInput(conn, buffer, length);
                } else {
                    TransferLogger.warn("Weird flags from devicelist: " + Integer.toHexString(tcpHeader.getFlags()));
                }
            }
        } else {
            TransferLogger.error("iOSSync", "onTcpInput: Couldn't find matching connection");
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * localPort and remotePort are ints; for USB they hold sign-extended shorts, and for sockets
     * remotePort holds the unsigned port.
     */
    public class Connection {
        public MuxDevice device;
        int localPort;
        int remotePort;
        // 1 = SYN sent, 2 = connected, 4 = closed, 5 = refused, 6 = device removed before the answer
        int state;
    }

    /**
     * writtenBytes and sendSeq are this side's seq and ack counters; bufferLock guards inBuffer,
     * readPosition and the state change in teardown, and bufferInput and teardown signal
     * dataAvailable.
     */
    private class TcpConnection extends Connection {
        int writtenBytes;
        int sendSeq;
        int lastSentSeq;
        int remoteSeq;
        int remoteWindowSeq;
        int ackedSeq;
        short window;
        long lastActivity;
        ByteBuffer inBuffer;
        ByteBuffer outBuffer;
        private Lock bufferLock = new ReentrantLock();
        private Condition dataAvailable = bufferLock.newCondition();
        private int readPosition;
        private AckTimerTask ackTimer;
    }

    private class SocketConnection extends Connection {
        Socket socket;
        InputStream input;
        OutputStream output;
    }

    /**
     * Sends a bare ACK with the current sendSeq unless it was cancelled or another packet went out
     * in the last 8 ms; markCancelled only sets a flag, so the scheduled task still runs.
     */
    class AckTimerTask extends TimerTask {
        private TcpConnection connection;
        private boolean cancelled;
        AckTimerTask(TcpConnection conn) {
            this.connection = conn;
        }
        public void markCancelled() {
            cancelled = true;
        }

        @Override
        public void run() {
            if (System.currentTimeMillis() - connection.lastActivity > 8) {
                if (!cancelled) {
                    TcpMuxManager.this.sendPacket(connection, (short) 16, null);
                }
            }
        }
    }

    /**
     * Each event is delivered on the thread that caused it: CONNECTED from connectSocket and
     * onMessage, CLOSED from teardown, REFUSED and RESET from onMessage, and DATA_READY from
     * bufferInput.
     */
    public interface ConnectionListener {
        int CONNECTION_CONNECTED = 1;
        int CONNECTION_CLOSED = 2;
        int CONNECTION_REFUSED = 3;
        int CONNECTION_RESET = 4;
        int CONNECTION_DATA_READY = 5;

        void onConnectionEvent(int event, Connection connection);
    }
}
