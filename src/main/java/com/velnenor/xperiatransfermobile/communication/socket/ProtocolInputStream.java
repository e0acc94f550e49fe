/*
 * Wraps a raw input stream and decodes the big-endian framing used by the transfer protocol:
 * four-byte ints, eight-byte longs, booleans sent as ints, and length-prefixed UTF-8 strings.
 * Plain reads pass straight through. Each typed read throws EOFException or UTFDataFormatException
 * when the stream ends early.
 */
package com.velnenor.xperiatransfermobile.communication.socket;

import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

public class ProtocolInputStream extends InputStream implements Closeable {

    private InputStream input;

    public ProtocolInputStream(InputStream input) {
        TransferLogger.verbose("constructor");
        this.input = input;
    }

    @Override
    public int read() throws IOException {
        return input.read();
    }

    @Override
    public int read(byte[] b, int offset, int length) throws IOException {
        return input.read(b, offset, length);
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    public int readInt() throws IOException {
        int ch1 = input.read();
        int ch2 = input.read();
        int ch3 = input.read();
        int ch4 = input.read();
        // read returns -1 at end of stream, so OR-ing the four results is negative if any byte is
        // missing; bytes 00 00 01 02 give 258.
        if ((ch1 | ch2 | ch3 | ch4) < 0) {
            throw new EOFException();
        }
        int dec = ((ch1 & 0xFF) << 24) | ((ch2 & 0xFF) << 16)
                | ((ch3 & 0xFF) << 8) | (ch4 & 0xFF);
        TransferLogger.verbose("readInt -> " + dec);
        return dec;
    }

    public long readLong() throws IOException {
        long b1 = input.read();
        long b2 = input.read();
        long b3 = input.read();
        long b4 = input.read();
        long b5 = input.read();
        long b6 = input.read();
        long b7 = input.read();
        long b8 = input.read();
        // Each value is a long holding one byte or -1, so the same OR test catches a short read
        // before the bytes are shifted into place.
        if ((b1 | b2 | b3 | b4 | b5 | b6 | b7 | b8) < 0) {
            throw new EOFException();
        }

        long dec = ((b1 & 0xFF) << 56)
                | ((b2 & 0xFF) << 48)
                | ((b3 & 0xFF) << 40)
                | ((b4 & 0xFF) << 32)
                | ((b5 & 0xFF) << 24)
                | ((b6 & 0xFF) << 16)
                | ((b7 & 0xFF) << 8)
                | (b8 & 0xFF);
        TransferLogger.verbose("readLong -> " + dec);
        return dec;
    }

    public boolean readBoolean() throws IOException {
        int data = readInt();
        // Any non-zero int is true, matching the 1 and 0 that writeBoolean sends.
        return (data != 0);
    }

    public String readUTF() throws IOException {
        // Limit incoming strings to 64 KiB
        int maxLength = 65536;
        return readUTFLimited(maxLength);
    }

    public String readUTFLimited(int maxLength) throws IOException {
        int length = readInt();
        // The bound is exclusive: with the default of 65536, a length of 65535 is accepted and
        // 65536 is refused, the same limit writeUTF applies when sending.
        if (length < 0 || (length >= maxLength)) {
            throw new UTFDataFormatException("Invalid string length" +
                    " or protocol error, length = " + length);
        }
        int read = 0;
        byte[] buffer = new byte[length];
        // A single read may return fewer bytes than asked for, so the loop continues until the
        // whole payload is in; a result of zero or -1 is treated as a broken string.
        while (read < length) {
            int nread = read(buffer, read, length - read);
            if (nread > 0) {
                read += nread;
            } else {
                throw new UTFDataFormatException("Invalid string received, nread = " + nread);
            }
        }
        String result = new String(buffer, "UTF-8");
        TransferLogger.verbose("readUTF -> " + result);
        return result;
    }

    @Override
    public void close() throws IOException {
        TransferLogger.verbose("close");
        input.close();
    }
}
