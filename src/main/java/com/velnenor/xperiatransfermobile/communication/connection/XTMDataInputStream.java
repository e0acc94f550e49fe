package com.velnenor.xperiatransfermobile.communication.connection;

import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.nio.charset.Charset;

/**
 * Counterpart to XTMDataOutputStream. Wraps an InputStream using the decorator pattern and adds
 * functionality for reading specific types of data from the input stream, instead of only raw bytes.
 */
public class XTMDataInputStream extends InputStream implements Closeable {

    /**
     * Default limit for the length of a String that can be read. <br/>
     * ~64 KB.
     */
    public static final int MAX_STRING_LENGTH = 65536;

    /**
     * Largest allowed String size that can be read from sending a bitmap. <br/>
     * ~50 KB.
     */
    public static final int MAX_BITMAP_STRING_LENGTH = 50000;

    /**
     * Largest standard bitmap size allowed.
     */
    public static final int MAX_STANDARD_BITMAP_SIZE_ALLOWED = 64;

    private InputStream mIn;

    /**
     * Constructor for stream input.
     * @param in the input stream.
     */
    public XTMDataInputStream(InputStream in) {
        TransferLog.v("constructor");
        mIn = in;
    }

    /*
     * Wrapper for base read methods
     */

    @Override
    public int read() throws IOException {
        return mIn.read();
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        return mIn.read(buffer, byteOffset, byteCount);
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        // Routed through the three-argument read, so an override of that method also covers this
        // form.
        return read(buffer, 0, buffer.length);
    }

    /*
     * Methods for reading different types from streams
     */

    /**
     * Read an integer from the stream.
     *
     * @return the integer data.
     * @throws IOException
     *             if an error occurs while reading.
     */
    public int readInt() throws IOException {
        // Big-endian, matching XTMDataOutputStream.writeInt: the bytes 00 00 01 02 give 258.
        int value = ((readByteOrThrow() << 24) | (readByteOrThrow() << 16)
                | (readByteOrThrow() << 8) | (readByteOrThrow() << 0));
        TransferLog.v("readInt -> " + value);
        return value;
    }

    private int readByteOrThrow() throws IOException {
        int b = mIn.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    /**
     * Read a long from the stream.
     *
     * @return the long data.
     * @throws IOException
     *             if an error occurs while reading.
     */
    public long readLong() throws IOException {
        // Big-endian counterpart of writeLong. Each byte is widened to long before shifting,
        // because an int shift of 32 or more would wrap modulo 32.
        long value = (((long) readByteOrThrow() << 56) | ((long) readByteOrThrow() << 48)
                | ((long) readByteOrThrow() << 40)
                | ((long) readByteOrThrow() << 32)
                | ((long) readByteOrThrow() << 24)
                | ((long) readByteOrThrow() << 16)
                | ((long) readByteOrThrow() << 8) | ((long) readByteOrThrow() << 0));
        TransferLog.v("readLong -> " + value);
        return value;
    }

    /**
     * Read a boolean from the stream.
     *
     * @return the boolean data.
     *
     * @throws IOException
     *             if an error occurs while reading.
     */
    public boolean readBoolean() throws IOException {

        // Any non-zero value reads as true, while writeBoolean sends only 1 or 0.
        return readInt() == 0 ? false : true;
    }

    /**
     * Read an UTF-string from the stream with the default string length limit.
     *
     * @return the readed string.
     *
     * @throws IOException
     *             if an error occurs while reading.
     */
    public String readUTF() throws IOException {
        return readUTF(MAX_STRING_LENGTH);
    }

    /**
     * Read an UTF-string from the stream, takes a maximum string length limit.
     *
     * @param maxStrLenght the maximum string length.
     * @return the readed string.
     *
     * @throws IOException
     *             if an error occurs while reading.
     */
    public String readUTF(int maxStrLenght) throws IOException {
        int len = readInt();
        // The limit is exclusive. With the default 65536, the longest accepted string is 65535
        // bytes, the same bound writeUTF enforces. The length counts UTF-8 bytes, not characters.
        if (len < 0 || len >= maxStrLenght) {
            throw new UTFDataFormatException(
                    "Invalid string length or protocol error, length = " + len);
        }

        byte buffer[] = new byte[len];
        int nread = 0;

        // One read may return fewer bytes than requested, so this loops until the full length has
        // arrived. A return of 0 or -1 ends the loop with an exception instead of spinning.
        while (nread < len) {
            int ret = read(buffer, nread, len - nread);
            if (ret <= 0) {
                // IO, error
                throw new UTFDataFormatException("Invalid string received, nread = " + ret);
            }
            nread += ret;
        }

        // Decoded as UTF-8, the encoding writeUTF uses.
        Charset charset = Charset.forName("UTF-8");
        String str = new String(buffer, charset.name());
        TransferLog.v("readUTF -> " + str);
        return str;
    }

    @Override
    public void close() throws IOException {
        TransferLog.v("close");
        mIn.close();
    }
}
