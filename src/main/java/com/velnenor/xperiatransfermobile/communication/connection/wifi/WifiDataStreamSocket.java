/*
 * Sets up one TCP connection for a transfer, either by listening on a fixed port and accepting a
 * single peer or by dialing the host address with up to 20 attempts one second apart. It then
 * wraps the connected socket in a data input stream and a buffered data output stream. connect()
 * must run before the stream getters, which return null until then. close() sets a volatile flag
 * that stops the client retry loop and closes both sockets, so an accept blocked on another thread
 * ends with an IOException.
 */
package com.velnenor.xperiatransfermobile.communication.connection.wifi;

import com.velnenor.xperiatransfermobile.communication.connection.ConnectionUtil;
import com.velnenor.xperiatransfermobile.communication.connection.DataStreamSocket;
import com.velnenor.xperiatransfermobile.communication.connection.XTMDataInputStream;
import com.velnenor.xperiatransfermobile.communication.connection.XTMDataOutputStream;
import com.velnenor.xperiatransfermobile.util.TransferLog;
import com.velnenor.xperiatransfermobile.util.XTConstants;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Wifi connection, it will setup a streamsocket as a server, or clientsocket. If you
 * want a different streamsocket create a new one.
 */
public class WifiDataStreamSocket implements DataStreamSocket {

    /**
     * Created on the first server connect and reused by later server connects until close() sets
     * it back to null.
     */
    private ServerSocket mServerSocket = null;
    /**
     * Volatile because close() may run on a different thread from the one blocked in connect().
     */
    private volatile Socket mClientSocket = null;
    private XTMDataInputStream mDis;
    private XTMDataOutputStream mDos;
    private boolean mIsServer;
    /**
     * Set by close() and read on each pass of the retry loop; connectToServer resets it to false,
     * so a close() made before connect() does not stop a later attempt.
     */
    private volatile boolean mCancelConnectionAttempts;

    /**
     *
     * @param isServer TRUE for the creation of a serversocket, FALSE for the creation of a
     *                 clientsocket.
     */
    public WifiDataStreamSocket(boolean isServer) {
        mIsServer = isServer;
    }

    @Override
    public void connect() throws IOException {
        if (mIsServer) {
            waitForClientToConnect();
        } else {
            connectToServer();
        }
        // Both branches either leave mClientSocket connected or throw. Output is buffered, so
        // written bytes stay in memory until the stream is flushed.
        mDis = new XTMDataInputStream(mClientSocket.getInputStream());
        OutputStream bos = new BufferedOutputStream(mClientSocket.getOutputStream());
        mDos = new XTMDataOutputStream(bos);
    }

    private void connectToServer() throws IOException {
        boolean connectSuccess = false;
        // Each failure sleeps 1000 ms, so 20 failed attempts take at least 20 s, plus up to
        // XT_SOCKET_SETUP_TIMEOUT_MS for each connect that times out.
        int numberOfTries = 20;
        mCancelConnectionAttempts = false;
        TransferLog.d("TransferService.Connect to server");
        while (!connectSuccess && !mCancelConnectionAttempts) {
            if (numberOfTries <= 0) {
                break;
            }
            numberOfTries--;

            try {
                // Each attempt gets a new Socket, and its buffer sizes are set before connecting
                // so they apply to the new connection.
                mClientSocket = new Socket();
                mClientSocket.setReceiveBufferSize(XTConstants.SOCKET_BUFFER_SIZE);
                mClientSocket.setSendBufferSize(XTConstants.SOCKET_BUFFER_SIZE);
                attemptConnection(mClientSocket);
                connectSuccess = true;
                TransferLog.d("TransferService: socket connection established");

            } catch (IOException e) {
                TransferLog.e("Failed setting up socket connection, " + numberOfTries
                        + " remaining", e);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ce) {
                    // Restores the interrupt flag and gives up retrying, which leads to the
                    // IOException below.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // Reached after a success, a cancel, an interrupt or the last failed try; every case
        // except success throws.
        if (!connectSuccess) {
            throw new IOException("Connect to server failed: Failed setting up socket connection");
        }
    }

    private void attemptConnection(Socket s) throws IOException {
        // A newly made socket is never bound, so this branch always runs here. bind(null) picks an
        // ephemeral local port and address.
        if (!s.isBound()) {
            s.setReuseAddress(true);
            s.bind(null);
            TransferLog.d("attempting socket.connect to host address "
                    + ConnectionUtil.getHostAddress());
            s.connect(new InetSocketAddress(ConnectionUtil.getHostAddress(),
                    XTConstants.XT_SOCKET_SERVER_PORT),
                    XTConstants.XT_SOCKET_SETUP_TIMEOUT_MS
            );
        }
    }

    /**
     * Blocks in accept() until one peer connects; only one client socket is kept, so a second
     * connect replaces the reference to the first.
     */
    private void waitForClientToConnect() throws IOException {
        if (mServerSocket == null) {
            mServerSocket = new ServerSocket(XTConstants.XT_SOCKET_SERVER_PORT);
            mServerSocket.setReceiveBufferSize(XTConstants.SOCKET_BUFFER_SIZE);
        }
        TransferLog.d(" waiting for client to connect...");
        mClientSocket = mServerSocket.accept();
        mClientSocket.setReceiveBufferSize(XTConstants.SOCKET_BUFFER_SIZE);
        mClientSocket.setSendBufferSize(XTConstants.SOCKET_BUFFER_SIZE);
        TransferLog.d(" client connected!");
    }

    @Override
    public XTMDataInputStream getDataInputStream() {
        return mDis;
    }

    @Override
    public XTMDataOutputStream getDataOutputStream() {
        return mDos;
    }

    @Override
    public void close() {
        mCancelConnectionAttempts = true;
        TransferLog.d("Closing sockets");
        if (mClientSocket != null) {
            try {
                mClientSocket.close();
            } catch (IOException e) {
                //ignore
            }
            mClientSocket = null;
        }
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                //ignore
            }
            mServerSocket = null;
        }
    }

}
