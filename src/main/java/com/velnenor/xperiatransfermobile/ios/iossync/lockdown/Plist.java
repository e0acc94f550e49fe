package com.velnenor.xperiatransfermobile.ios.iossync.lockdown;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.velnenor.xperiatransfermobile.ios.iossync.crypto.SSL;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.IOSSocketManager;
import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.nio.ByteBuffer;

import lombok.SneakyThrows;

/**
 * Sends and receives length-prefixed plists over a connection.
 */
public class Plist {

    public static final int MODE_XML = 1;

    public static final int MODE_BINARY = 2;

    private static final int MAX_READ_SIZE = 64 * 1024;

    private static final int MAX_WRITE_SIZE = 12 * 1024;

    private static final int BUF_SIZE = 128 * 1024;

    private static final boolean DEBUG = false;

    private static final boolean DEBUG_VERBOSE = false;

    private IOSSocketManager.TCPConnection mConn;

    private int mMode;

    private IOSService mService;

    private IOSSocketManager mSocketManager;

    private SSL mSSL;

    private ByteBuffer mReadBuffer;

    /**
     * Create a plist object
     * 
     * @param socketManager the socket manager to use
     * @param conn the connection to assign
     */
    public Plist(IOSSocketManager socketManager, IOSSocketManager.TCPConnection conn) {
        mSocketManager = socketManager;
        mConn = conn;
        mSSL = null; // this has to be set with "setSSL".
        mReadBuffer = ByteBuffer.allocate(BUF_SIZE);
        mMode = MODE_XML;
    }

    /**
     * Create a plist object
     * 
     * @param service IOSService object to use
     */
    public Plist(IOSService service) {
        mService = service;
        mReadBuffer = ByteBuffer.allocate(BUF_SIZE);
        mMode = MODE_XML;
    }

    /**
     * This method is an API method
     * 
     * @param dict the plist to send
     * @throws IOException if an I/O error occurs on the connection
     */
    public void sendPlist(NSObject dict) throws IOException {
        try {
            String xml = dict.toXMLPropertyList();

            byte[] xmlAsBytes = null;

            // Check writing mode - XML or binary
            if (getMode() == MODE_BINARY) {
                xmlAsBytes = BinaryPropertyListWriter.writeToArray(dict);
            } else {
                xmlAsBytes = xml.getBytes("UTF-8");
            }

            ByteBuffer lengthAndData = ByteBuffer.allocate(4 + xmlAsBytes.length);
            lengthAndData.putInt(xmlAsBytes.length);
            lengthAndData.put(xmlAsBytes);
            lengthAndData.flip();
            sendData(lengthAndData);
        } catch (UnsupportedEncodingException e) {
            // do nothing
        }
    }

    /**
     * Writes the buffer's data to the lockdownd socket connection in chunks
     * of at most MAX_WRITE_SIZE bytes.
     *
     * @param data data to send, from position to limit
     * @exception IOException if an I/O error occurs on the connection
     */
    private void sendData(ByteBuffer data) throws IOException {

        int packet_size = MAX_WRITE_SIZE;
        int origPos = data.position();
        int origLimit = data.limit();

        while (data.hasRemaining()) {

            if (data.remaining() < packet_size)
                packet_size = data.remaining();

            // temporarily set the limit so we don't get more than packet_size bytes
            data.limit(data.position() + packet_size);

            boolean sent = false;
            if (mService != null) {
                sent = mService.send(data);
            } else if (mSSL == null) {
                sent = mSocketManager.send(mConn, data);
            } else {
                sent = mSSL.write(data) > 0;
            }

            if (!sent) {
                throw new SocketException("Error in sendData");
            }

            data.limit(origLimit);

        }

        data.limit(origLimit);
        data.position(origPos);
    }

    /**
     * Receive a plist.
     * 
     * @return The plist received from the iOS device
     */
    public NSObject receivePlist() {
        return receivePlist(0);
    }

    /**
     * Receive a plist.
     * 
     * @param timeout maximum time of block
     * @return The plist received from the iOS device
     */
    @SneakyThrows
    public NSObject receivePlist(long timeout) {
        byte[] plist;
        NSObject o = null;

        try {
            int numBytesRead = 0;

            mReadBuffer.position(0);
            mReadBuffer.limit(4);

            do {
                int nread;

                if (mService != null) {
                    nread = mService.recv(mReadBuffer, timeout);
                } else if (mSSL == null) {
                    nread = mSocketManager.readBlock(mConn, mReadBuffer, timeout);
                } else {
                    nread = mSSL.read(mReadBuffer, timeout);
                }

                if (nread <= 0) {
                    // Parameter error has happened, RECV timeout, transmission error...
                    return null;
                }

                numBytesRead += nread;
            } while (numBytesRead < 4);

            // Invert and parse from there
            mReadBuffer.flip();

            // how much bytes to read
            int rl = mReadBuffer.getInt();
            if (rl < 0) {
                throw new IOException("Invalid plist length: " + rl);
            }

            // start with the read buffer and grow it as data arrives, up to the announced length
            ByteBuffer buf = mReadBuffer;
            buf.limit(Math.min(rl, buf.capacity()));

            int currentPos = 0;
            while (currentPos < rl) {
                if (currentPos >= buf.capacity()) {
                    buf = growBuffer(buf, currentPos, rl);
                }
                buf.position(currentPos);

                int nread;
                if (mService != null) {
                    nread = mService.recv(buf);
                } else if (mSSL == null) {
                    nread = mSocketManager.readBlock(mConn, buf);
                } else {
                    nread = mSSL.read(buf);
                }

                if (nread <= 0) {
                    // Connection closed or transmission error while reading the body
                    return null;
                }

                currentPos += nread;
            }

            plist = new byte[rl];

            System.arraycopy(buf.array(), 0, plist, 0, plist.length);

            o = PropertyListParser.parse(plist);
            mReadBuffer.position(0);

            return o;
        } catch (InterruptedException ie) {
            TransferLog.w("interrupted");
            Thread.currentThread().interrupt();
        } catch (IOException ioe) {
            throw ioe;
        } catch (Throwable t) {
            t.printStackTrace();
            throw new IOException("Unhandled exception in receivePlist", t);
        }

        return null;
    }

    /** Returns a larger buffer (at most max bytes) holding the first used bytes of buf. */
    private static ByteBuffer growBuffer(ByteBuffer buf, int used, int max) {
        int newCapacity = (int) Math.min((long) max, (long) buf.capacity() * 2);
        ByteBuffer grown = ByteBuffer.allocate(newCapacity);
        grown.put(buf.array(), 0, used);
        return grown;
    }

    /** Set the ssl. */
    public void setSSL(SSL ssl) {
        mSSL = ssl;
    }

    /** Get the ssl. */
    public SSL getSSL() {
        return mSSL;
    }

    /** Set the transmission mode. */
    public void setMode(int mode) {
        mMode = mode;
    }

    /** Get the transmission mode. */
    public int getMode() {
        return mMode;
    }
}
