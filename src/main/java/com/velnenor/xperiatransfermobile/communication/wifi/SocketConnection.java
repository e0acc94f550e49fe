/*
 * Provides one TCP link between the two devices. In server mode it listens on the fixed transfer
 * port and blocks until a peer connects; in client mode it dials the group owner's address on that
 * port, up to 20 times. connect() must succeed before the streams are used, because until then
 * both getters return null. close() can be called from another thread to end a client retry loop
 * or a blocked accept, and it releases both sockets.
 */
package com.velnenor.xperiatransfermobile.communication.wifi;

import com.velnenor.xperiatransfermobile.communication.socket.Connection;
import com.velnenor.xperiatransfermobile.communication.socket.ConnectionConfig;
import com.velnenor.xperiatransfermobile.communication.socket.ProtocolInputStream;
import com.velnenor.xperiatransfermobile.communication.socket.ProtocolOutputStream;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.XTConstants;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Class that wraps either a server socket or a client socket connection.
 */
public class SocketConnection implements Connection {
    private boolean server;

    private ServerSocket serverSocket = null;

    private Socket socket = null;

    /**
     * Volatile so that the client loop sees a close() made on another thread; it is reset to false
     * whenever a client connect begins.
     */
    private volatile boolean closed;

    private ProtocolInputStream input;

    private ProtocolOutputStream output;

    /**
     * Constructor.
     *
     * @param server whether the connection is server.
     */
    public SocketConnection(boolean server) {
        this.server = server;
    }

    /**
     * Set up and acquire connection for socket.
     *
     * @throws IOException exception.
     */
    @Override
    public void connect() throws IOException {
        if (this.server) {
            acceptClient();
        } else {
            connectAsClient();
        }

        // Read once into a local because a concurrent close() may null the field, and that case is
        // reported as a closed connection.
        Socket connectedSocket = socket;
        if (connectedSocket == null) {
            throw new IOException("Connection closed");
        }
        input = new ProtocolInputStream(connectedSocket.getInputStream());
        output = new ProtocolOutputStream(new BufferedOutputStream(connectedSocket.getOutputStream()));
    }

    private void connectAsClient() throws IOException {
        boolean connected = false;
        int attempts = 20;
        closed = false;
        TransferLogger.debug("TransferService.Connect to server");
        // The test happens before the decrement, so there are at most 20 tries, and the failure
        // log shows the tries left, e.g. 19 after the first.
        while (!connected && !closed && attempts-- > 0) {
            try {
                // A new socket is made for each try because connectSocket skips a bound socket,
                // and a failed try can leave the old one bound.
                socket = new Socket();
                socket.setReceiveBufferSize(XTConstants.SOCKET_BUFFER_SIZE);
                socket.setSendBufferSize(XTConstants.SOCKET_BUFFER_SIZE);
                connectSocket(socket);
                connected = true;
                TransferLogger.debug("TransferService: socket connection established");
            } catch (IOException e1) {
                TransferLogger.error("Failed setting up socket connection, " + attempts
                        + " remaining", e1);
                // Pauses one second between tries; an interrupt restores the flag and ends the
                // loop, which then throws below.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

        }
        if (!connected) {
            throw new IOException("Connect to server failed: Failed setting up socket connection");
        }
    }

    private void connectSocket(Socket client) throws IOException {
        if (!client.isBound()) {
            client.setReuseAddress(true);
            // bind(null) picks an ephemeral local port, and setReuseAddress must come before the
            // bind to take effect.
            client.bind(null);
            TransferLogger.debug("attempting socket.connect to host address "
                    + ConnectionConfig.getGroupOwnerAddress());
            client.connect(new InetSocketAddress(ConnectionConfig.getGroupOwnerAddress(),
                    XTConstants.XT_SOCKET_SERVER_PORT), XTConstants.XT_SOCKET_SETUP_TIMEOUT_MS);
        }
    }

    private void acceptClient() throws IOException {
        // The listening socket is created once and kept, so a later connect accepts a new peer on
        // the same port.
        if (serverSocket == null) {
            serverSocket = new ServerSocket(XTConstants.XT_SOCKET_SERVER_PORT);
            serverSocket.setReceiveBufferSize(XTConstants.SOCKET_BUFFER_SIZE);
        }
        TransferLogger.debug(" waiting for client to connect...");
        // Blocks until a peer connects; if close() shuts the server socket meanwhile, accept
        // throws and connect() fails with that IOException.
        socket = serverSocket.accept();
        socket.setReceiveBufferSize(XTConstants.SOCKET_BUFFER_SIZE);
        socket.setSendBufferSize(XTConstants.SOCKET_BUFFER_SIZE);
        TransferLogger.debug(" client connected!");
    }

    /**
     * Get protocol input stream.
     *
     * @return protocol input stream.
     */
    @Override
    public ProtocolInputStream getInputStream() {
        return input;
    }

    /**
     * Get protocol output stream.
     *
     * @return protocol output stream.
     */
    @Override
    public ProtocolOutputStream getOutputStream() {
        return output;
    }

    /**
     * Close connection.
     */
    @Override
    public void close() {
        // Set first so that a running client loop stops at its next check; close errors are
        // ignored so the second socket is still closed.
        closed = true;
        TransferLogger.debug("Closing sockets");
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // NOP
            }
            socket = null;
        }
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                // NOP
            }
            serverSocket = null;
        }
    }
}
