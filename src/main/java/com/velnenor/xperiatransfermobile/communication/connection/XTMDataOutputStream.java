package com.velnenor.xperiatransfermobile.communication.connection;

import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps an OutputStream to add functionality for writing some primitive data types and decorate the
 * OutputStream.
 */
public class XTMDataOutputStream extends OutputStream implements Closeable, Flushable {

    protected OutputStream mOut;

    /**
     * Shared by every writeLong call, so writeLong calls on one instance must not overlap.
     */
    private byte[] writeBuffer = new byte[8];

    /**
     * Constructor for output stream.
     * @param out the output stream.
     */
    public XTMDataOutputStream(OutputStream out) {
        TransferLog.v("constructor");
        mOut = out;
    }

    /*
    * Wrapper for base write methods
    */

    @Override
    public void write(int oneByte) throws IOException {
        mOut.write(oneByte);
    }

    @Override
    public void write(byte[] dataArray) throws IOException {
        TransferLog.v("write dataArray[]" + dataArray);

        // Routed through the three-argument write, so a subclass overriding that method also sees
        // array writes.
        write(dataArray, 0, dataArray.length);
    }

    @Override
    public void write(byte[] dataArray, int offset, int count) throws IOException {
        mOut.write(dataArray, offset, count);
    }

    /*
     * Methods for writing different data types to streams.
     */

    /**
     * Write an integer to the stream.
     *
     * @param value the integer data.
     * @throws IOException
             if an error occurs while writing.
     */
    public void writeInt(int value) throws IOException {
        TransferLog.v("writeInt " + value);
        // Big-endian with the high byte first: 258 is written as 00 00 01 02.
        mOut.write((value >>> 24) & 0xFF);
        mOut.write((value >>> 16) & 0xFF);
        mOut.write((value >>>  8) & 0xFF);
        mOut.write((value >>>  0) & 0xFF);
    }

    /**
     * Write a long to the stream.
     *
     * @param value the long data.
     * @throws IOException
             if an error occurs while writing.
     */
    public void writeLong(long value) throws IOException {
        TransferLog.v("writeLong " + value);
        writeBuffer[0] = (byte)(value >>> 56);
        writeBuffer[1] = (byte)(value >>> 48);
        writeBuffer[2] = (byte)(value >>> 40);
        writeBuffer[3] = (byte)(value >>> 32);
        writeBuffer[4] = (byte)(value >>> 24);
        writeBuffer[5] = (byte)(value >>> 16);
        writeBuffer[6] = (byte)(value >>>  8);
        writeBuffer[7] = (byte)(value >>>  0);
        // Sent as one 8-byte write, where writeInt uses four single-byte writes.
        mOut.write(writeBuffer, 0, 8);
    }

    /**
     * Write an UTF-string to the stream.
     *
     * @param string the string to write.
     * @throws IOException
             if an error occurs while writing.
     */
    public void writeUTF(String string) throws IOException {
        TransferLog.v("writeUTF " + string);

        byte[] bytes;
        bytes = string.getBytes("UTF-8");
        // The limit applies to UTF-8 bytes, not characters, and matches readUTF's default of at
        // most 65535 bytes. For example, 30000 three-byte characters make 90000 bytes and are
        // rejected.
        if (bytes.length >= 65536) {
            throw new IOException("String too long: " + bytes.length);
        }

        // A 4-byte length prefix followed by the raw bytes, which is the layout readUTF expects.
        writeInt(bytes.length);
        write(bytes);
    }

    /**
     * Write a boolean to the stream.
     *
     * @param bool boolean to convert to a integer.
     *
     * @throws IOException
     *             if an error occurs while writing.
     */
    public void writeBoolean(boolean bool) throws IOException {
        /* Written as an integer: 1 for true, 0 for false */
        int iBool = bool ? 1 : 0;
        writeInt(iBool);
    }

    @Override
    public void close() throws IOException {
        TransferLog.v("close");
        // A failed flush is ignored so that the underlying stream still gets closed.
        try {
            flush();
        } catch (IOException ignored) {
        }
        mOut.close();
    }

    @Override
    public void flush() throws IOException {
        mOut.flush();
    }

}
