package com.velnenor.xperiatransfermobile.ios.iossync.lockdown;

import com.velnenor.xperiatransfermobile.ios.iossync.crypto.Crypto;
import com.velnenor.xperiatransfermobile.ios.iossync.crypto.SSL;
import com.velnenor.xperiatransfermobile.ios.iossync.db.Settings;
import com.velnenor.xperiatransfermobile.ios.iossync.db.SettingsDB;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.IOSDevice;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.IOSDeviceTCP;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.IOSSocketManager;
import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * 
 * Contains the connection to a usbmux service/device. The <code>mSSL</code>
 * variable is set, if the service is using SSL.
 * 
 */
public class IOSService {

    private static final boolean DEBUG = false;

    private Plist mPlist;
    private IOSSocketManager.TCPConnection mConn;
    private IOSSocketManager mSocketManager;
    private SSL mSSL;
    private boolean mWifi = false;

    private InetAddress mIpAddress;
    private SSLSocket mSslSocket;
    private SSLContext mSslContext;

    private ServiceDescriptor mServiceDescriptor;

    private IOSDevice mDevice;

    /** 
     * Creates a new service.
     * 
     * @param socketManager the socketmanager to use
     * @param iosDevice a USB or a TCP device
     * @param sd the service descriptor
     */
    public IOSService(IOSSocketManager socketManager, IOSDevice iosDevice,
                    ServiceDescriptor sd) throws IOException {
        init(socketManager, iosDevice, sd);
    }

    /**
     * Creates a new service, logging instead of throwing initialization errors.
     * 
     * @param socketManager the socketmanager to use
     * @param iosDevice a USB or a TCP device
     * @param sd the service descriptor
     * @param is_Wifi not used
     */
    public IOSService(IOSSocketManager socketManager, IOSDevice iosDevice, ServiceDescriptor sd,
                    boolean is_Wifi) {

        try {
            init(socketManager, iosDevice, sd);
        } catch (IOException e) {
            TransferLog.e("Exception in IOSService", e);
        }
    }

    /** Get the socketmanager. */
    public IOSSocketManager getSocketManager() {
        return mSocketManager;
    }

    /** Get the mux connection. */
    public IOSSocketManager.TCPConnection getConnection() {
        return mConn;
    }

    /** Get the connected device. */
    public IOSDevice getDevice() {
        return mDevice;
    }

    /** 
     * Initialize the service.
     * 
     * @param socketManager the socketmanager to use
     * @param iosDevice a USB or a TCP device
     * @param sd the service descriptor
     * @throws IOException if creating the SSL failed. 
     */
    private void init(IOSSocketManager socketManager, IOSDevice iosDevice, ServiceDescriptor sd)
                    throws IOException {
        mSocketManager = socketManager;
        mDevice = iosDevice;
        mServiceDescriptor = sd;

        if (iosDevice instanceof IOSDeviceTCP) {
            mIpAddress = ((IOSDeviceTCP) iosDevice).getIpAddress();
        }

        if (mWifi) {
            Settings mSettings = SettingsDB.getInstance(socketManager.getContext()).getSettings();
            initSSL(mSettings);
            connectSSL(mIpAddress, sd.getPort());
        } else {
            try {
                mConn = mSocketManager.connectBlock(iosDevice, (short)sd.getPort());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while connecting");
            }
            // Needs to call startSSL only when SSL on a connected service is turned on
            if (sd.isEnableSessionSsl()) {
                Settings mSettings = SettingsDB.getInstance(socketManager.getContext())
                                .getSettings();
                startSSL(mSettings);
            }
        }
    }

    /** Close the connection, making sure everything is closed. */
    public void close() {
        if (mSocketManager != null && mConn != null) {
            mSocketManager.close(mConn);
            mConn = null;
            mSocketManager = null;

            if (mSslSocket != null) {
                try {
                    mSslSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mSslSocket = null;
            }
        }
    }

    /**
     * Get the <code>Plist</code>.
     * 
     * @return the <code>Plist</code>.
     */
    public Plist getPlist() {
        if (mPlist == null) {
            mPlist = new Plist(this);
        }
        return mPlist;
    }

    /**
     * Send data from the buffer (position -> limit)
     * 
     * @param buf the buffer to send
     * @return true if all data was sent
     */
    public boolean send(ByteBuffer buf) throws IOException {
        if (mDevice.isStopped())
            return false;

        if (mSslSocket != null) {

            return sendSSL(mSslSocket, buf);

        } else if (mSSL == null) { 
            return mSocketManager.send(mConn, buf);
        }

        // sending through SSL directly instead of SocketManager
        int sent = mSSL.write(buf);
        return (sent > 0);
    }

    /**
    * Reads usbmux packet from the mux_connection into 'buf'. Clients are
    * responsible to pass a buffer that is large enough to hold the data.
    *
    * @param buf a ByteBuffer to read into
    * @return number of bytes that was read from the connection
    * @exception IOException if an I/O error occurs while receiving data
    */
    public int recv(ByteBuffer buf) throws IOException {
        return recv(buf, 0);
    }

   /**
    * Reads usbmux packet from the mux_connection into 'buf'. Clients are
    * responsible to pass a buffer that is large enough to hold the data.
    * Blocks at most 'timeout' ms.
    *
    * @param buf a ByteBuffer to read into
    * @param timeout ms to wait
    * @return number of bytes that was read from the connection
    * @exception IOException if an I/O error occurs while receiving data
    */
    public int recv(ByteBuffer buf, long timeout) throws IOException {

        if (mDevice.isStopped())
            return -1;

        try {
            if (mSslSocket != null) {
                int read = readSSL(mSslSocket, buf, timeout);
                return read;
            } else if (mSSL == null) {
                int read = mSocketManager.readBlock(mConn, buf, timeout);
                return read;
            }

            // read with a timeout
            int read = mSSL.read(buf, timeout);
            return read;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while receiving");
        }
    }

    /**
     * Open an SSL connection and start the SSL handshake.
     * 
     * @param settings the settings containing the certificate and key.
     * @throws IOException if the SSL connection could not be opened.
     */
    private void startSSL(Settings settings) throws IOException {

        byte[] cert = settings.getRootCert();
        byte[] pKey = settings.getRootPrivateKey();

        Crypto crypto = new Crypto();

        Crypto.CertContainer container = crypto.getCertContainer(cert, pKey);

        SSL ssl = new SSL(container.getCertificate(), container.getKeyPair().getPrivate());

        ssl.setSocketManager(mSocketManager);
        ssl.setConnection(mConn);
        ssl.doHandshake();

        mSSL = ssl;
    }

    /** 
     * Initialize the SSL connection.
     * 
     * @param settings the settings containing the certificate and key.
     */
    private void initSSL(Settings settings) {

        TransferLog.i();

        byte[] cert = settings.getRootCert();
        byte[] pKey = settings.getRootPrivateKey();

        Crypto crypto = new Crypto();

        Crypto.CertContainer container = crypto.getCertContainer(cert, pKey);

        mSSL = new SSL(container.getCertificate(), container.getKeyPair().getPrivate());
        mSslContext = mSSL.getSslContext();

    }

    /** 
     * Connect to the remote IOS device through SSL
     * 
     * @param ipAddress the address to connect to
     * @param port the port number
     */
    private void connectSSL(InetAddress ipAddress, int port) {

        TransferLog.i("address: " + ipAddress + " port: " + port);

        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();

        try {
            mSslSocket = (SSLSocket) factory.createSocket(ipAddress, port);
            TransferLog.i("SSL socket: " + mSslSocket);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Read data from the stream
     * 
     * @param sslSocket the socket to read from
     * @param buf the buffer to read into
     * @param timeout milliseconds to wait
     * @return number of bytes that was read from the stream
     */
    private int readSSL(SSLSocket sslSocket, ByteBuffer buf, long timeout) {

        try {
            InputStream is = sslSocket.getInputStream();
            int read = is.read(buf.array(), buf.position(), buf.remaining());

            int oldTimeout = sslSocket.getSoTimeout();
            sslSocket.setSoTimeout((int)timeout);

            TransferLog.i("is.avail(): " + is.available() + " is: " + is);

            sslSocket.setSoTimeout(oldTimeout);
            if (read < 0) {
                return 0;
            }

            buf.position(buf.position() + read);
            return read;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Send the data over the SSL connection
     * 
     * @param sslSocket the socket to send the data over
     * @param buf the buffer containing the data to send
     * @return true if succeeded to send
     */
    private boolean sendSSL(SSLSocket sslSocket, ByteBuffer buf) {

        try {
            OutputStream os = sslSocket.getOutputStream();
            os.write(buf.array(), buf.position(), buf.remaining());
            buf.position(buf.limit()); // Update position, so that sent part can't be sent again.

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }
}
