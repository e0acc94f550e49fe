/*
 * Opens a byte channel to one service on a device and hides which transport carries it: a plain
 * mux connection, a mux connection wrapped in an SSL engine, or a direct SSL socket. The
 * constructor picks the path once through initSession. writeBuffer and readTimeout then choose by
 * whether sslSocket or cryptoSession is set, and otherwise use the mux channel. Both crypto paths
 * load the root certificate and private key from the shared settings database, and the lazily
 * built PlistTransport is constructed on this object.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.device;

import com.velnenor.xperiatransfermobile.ios.iossync.crypto.CertificateGenerator;
import com.velnenor.xperiatransfermobile.ios.iossync.crypto.SslEngineWrapper;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.MuxDevice;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.TcpMuxManager;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.WifiDevice;
import com.velnenor.xperiatransfermobile.ios.iossync.pairing.Settings2;
import com.velnenor.xperiatransfermobile.ios.iossync.pairing.SettingsDatabase;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SecureConnection {
    // When set, the device is reached over a direct SSL socket instead of the mux channel
    private boolean connected=false;
    private TcpMuxManager muxManager;
    private MuxDevice device;
    /**
     * Set only on the mux path and stays null when the direct socket path is taken.
     */
    private TcpMuxManager.Connection muxChannel;
    private ServiceInfo portConfig;
    private SslEngineWrapper cryptoSession;
    private PlistTransport plistTransport;
    private InetAddress hostAddress;
    private SSLContext sslContext;
    private SSLSocket sslSocket;

    public SecureConnection(TcpMuxManager mux, MuxDevice device, ServiceInfo service) throws IOException {
        initSession(mux, device, service);
    }

    public TcpMuxManager getMuxManager() {
        return muxManager;
    }

    public MuxDevice getDevice() {
        return device;
    }

    private void initSession(TcpMuxManager mux, MuxDevice device, ServiceInfo service) throws IOException {
        this.muxManager=mux;
        this.device=device;
        portConfig=service;
        if (device instanceof WifiDevice) {
            hostAddress = ((WifiDevice)device).getAddress();
        }
        if (connected) {
            Settings2 settings = SettingsDatabase.getInstance(mux.getContext()).getOrCreateSettings();
            initCryptoDevice(settings);
            connectSsl(hostAddress, service.getPort());
        } else {
            try {
                // Blocks until the manager opens a channel to the service port; an interrupt
                // restores the thread's interrupt flag before it is rethrown as IOException, so
                // callers further up can still see it.
                muxChannel = muxManager.awaitConnection(device, (short) service.getPort());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
            // The handshake runs over the channel opened just above, so muxChannel must be set
            // before initCrypto is called.
            if (service.getSecure()) {
                Settings2 settings = SettingsDatabase.getInstance(mux.getContext()).getOrCreateSettings();
                initCrypto(settings);
            }
        }
    }

    public void close() {
        // Does nothing unless a mux channel is open; clearing both fields turns a repeat call into
        // a no-op.
        if (muxManager != null && muxChannel != null) {
            muxManager.closeConnection(muxChannel);
            muxChannel = null;
            muxManager = null;
            if (sslSocket != null) {
                try {
                    sslSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                sslSocket=null;
            }
        }
    }

    public PlistTransport getPlistTransport() {
        // Created on first use and then reused, so every caller shares one transport per
        // connection.
        if (plistTransport==null) {
            plistTransport=new PlistTransport(this);
        }
        return plistTransport;
    }

    /**
     * Returns false without writing once the device is closed.
     */
    public boolean writeBuffer(ByteBuffer buffer) throws IOException {
        if (device.isClosed()) {
            return false;
        }
        // The order matters: the direct path sets cryptoSession as well as sslSocket, so checking
        // the socket first keeps those writes on the socket. An engine write counts as success
        // only when it reports more than zero bytes.
        if (sslSocket!=null) {
            return writeSocket(sslSocket, buffer);
        } else if (cryptoSession != null) {
            return cryptoSession.write(buffer) > 0;
        }
        return muxManager.send(muxChannel, buffer);
    }

    public int read(ByteBuffer buffer) throws IOException {
        return readTimeout(buffer, 0);
    }

    /**
     * Returns -1 when the device is closed and throws InterruptedIOException if interrupted.
     * read passes a timeout of 0.
     */
    public int readTimeout(ByteBuffer buffer, long timeoutMs) throws IOException {
        if (device.isClosed()) {
            return -1;
        }

        // Uses the same transport order as writeBuffer and passes the timeout unchanged to the
        // chosen path.
        try {
            if (sslSocket != null) {
                return readSocket(sslSocket, buffer, timeoutMs);
            } else if (cryptoSession != null) {
                return cryptoSession.readWithTimeout(buffer, timeoutMs);
            }
            return muxManager.receiveTimed(muxChannel, buffer, timeoutMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while receiving");
        }
    }
    private void initCrypto(Settings2 settings) throws IOException {
        // Attaches the engine to the mux transport and channel and completes the handshake before
        // storing it in cryptoSession; if the handshake throws, cryptoSession stays null and the
        // exception leaves the constructor.
        CertificateGenerator.CertificateBundle certificate = new CertificateGenerator().loadBundle(settings.getRootCert(), settings.getRootPrivateKey());
        SslEngineWrapper crypt = new SslEngineWrapper(certificate.getCertificate(), certificate.getKeyPair().getPrivate());
        crypt.setTransport(muxManager);
        crypt.setChannel(muxChannel);
        crypt.completeHandshake();
        cryptoSession = crypt;
    }

    private void initCryptoDevice(Settings2 settings) {
        TransferLogger.info();
        CertificateGenerator.CertificateBundle certificate = new CertificateGenerator().loadBundle(settings.getRootCert(), settings.getRootPrivateKey());
        SslEngineWrapper crypt = new SslEngineWrapper(certificate.getCertificate(), certificate.getKeyPair().getPrivate());
        cryptoSession = crypt;
        // This engine gets no transport or channel; only the SSL context built from it is kept
        // alongside it.
        sslContext = crypt.createSslContext();
    }

    private void connectSsl(InetAddress host, int port) {
        TransferLogger.info("address: " + host + " port: " + port);
        // A socket creation failure is only logged and leaves sslSocket null, after which reads
        // and writes go through cryptoSession.
        SSLSocketFactory sslsocketfactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            sslSocket = (SSLSocket) sslsocketfactory.createSocket(host, port);
            TransferLogger.info("SSL socket: " + sslSocket);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private int readSocket(SSLSocket sslSocket, ByteBuffer buffer, long timeoutMs) {
        try {
            // Reads into the backing array at the buffer's position, so the buffer must be
            // array-backed; the position then advances by the byte count, e.g. position 10 plus 32
            // bytes read gives 42. End of stream and IOException both return 0.
            int readvalue = sslSocket.getInputStream().read(buffer.array(), buffer.position(), buffer.remaining());
            int oldTimeout = sslSocket.getSoTimeout();
            sslSocket.setSoTimeout((int) timeoutMs);
            int availSocketBytes = sslSocket.getInputStream().available();
            TransferLogger.info("is.avail(): " + availSocketBytes + " is: " + sslSocket.getInputStream());
            sslSocket.setSoTimeout(oldTimeout);
            if (readvalue < 0) {
                return 0;
            }
            buffer.position(buffer.position() + readvalue);
            return readvalue;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    private boolean writeSocket(SSLSocket sslSocket, ByteBuffer buffer) {
        try {
            // Writes all remaining bytes in one call, then marks them consumed by moving position
            // to limit; on IOException the position is left unchanged and false is returned.
            sslSocket.getOutputStream().write(buffer.array(), buffer.position(), buffer.remaining());
            buffer.position(buffer.limit());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
