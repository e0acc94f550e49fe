/*
 * Encodes values for the peer's ProtocolInputStream: ints and longs as big-endian bytes, booleans
 * as an int, and strings as a four-byte length plus UTF-8 bytes. Raw writes and flush go straight
 * to the wrapped stream.
 */
package com.velnenor.xperiatransfermobile.communication.socket;

import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;

public class ProtocolOutputStream extends OutputStream
        implements Closeable, Flushable {

    /**
     * Scratch space reused by every writeLong call, so the eight bytes go out in one write.
     */
    private byte[] buffer = new byte[8];

    protected OutputStream out;

    public ProtocolOutputStream(OutputStream out) {
        TransferLogger.verbose("constructor");
        this.out = out;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] dataArray) throws IOException {
        TransferLogger.verbose("write dataArray[]" + dataArray);
        write(dataArray, 0, dataArray.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    public void writeInt(int i) throws IOException {
        TransferLogger.verbose("writeInt " + i);
        // Most significant byte first: 258 is written as 00 00 01 02.
        out.write((i >>> 24) & 0xFF);
        out.write((i >>> 16) & 0xFF);
        out.write((i >>> 8) & 0xFF);
        out.write((i >>> 0) & 0xFF);
    }

    public void writeLong(long l) throws IOException {
        TransferLogger.verbose("writeLong " + l);
        buffer[0] = (byte)(l >>> 56);
        buffer[1] = (byte)(l >>> 48);
        buffer[2] = (byte)(l >>> 40);
        buffer[3] = (byte)(l >>> 32);
        buffer[4] = (byte)(l >>> 24);
        buffer[5] = (byte)(l >>> 16);
        buffer[6] = (byte)(l >>> 8);
        buffer[7] = (byte)(l >>> 0);
        out.write(buffer, 0, 8);
    }

    public void writeUTF(String s) throws IOException {
        TransferLogger.verbose("writeUTF " + s);
        byte[] dataArray;
        dataArray = s.getBytes("UTF-8");
        // The limit counts encoded bytes, not characters, and mirrors the reader's default, so the
        // longest accepted string is 65535 bytes.
        if (dataArray.length >= 65536) {
            throw new IOException("String too long: " + dataArray.length);
        }
        writeInt(dataArray.length);
        write(dataArray);
    }

    public void writeBoolean(boolean b) throws IOException {
        // true becomes 1 and false becomes 0, and each takes four bytes on the wire.
        int data = b ? 1 : 0;
        writeInt(data);
    }

    @Override
    public void close() throws IOException {
        TransferLogger.verbose("close");
        try {
            // A failed flush is swallowed so that the underlying stream is still closed.
            flush();
        } catch (IOException ignored) {
        }
        out.close();
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }
}
