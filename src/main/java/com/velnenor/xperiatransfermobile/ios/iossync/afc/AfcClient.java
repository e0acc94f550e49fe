/*
 * Speaks a framed request/response protocol over the inherited secure connection to list
 * directories, read file attributes, and open, read, lock and close files on the device. Every
 * request goes through sendPacket, which puts a 40-byte header in front of the payload carrying
 * two magic words, lengths, the current packetNumber and a command code. Every reply is read by
 * receivePacket, which checks the magic and that the reply echoes that packetNumber before
 * advancing it. Requests and replies must therefore strictly alternate, and because both
 * directions share headerBuffer, calls on one instance must not overlap. NUL-separated string
 * payloads are split by parseStringList and parseKeyValuePairs.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.afc;

import android.util.Log;

import com.velnenor.xperiatransfermobile.ios.iossync.device.SecureConnection;
import com.velnenor.xperiatransfermobile.ios.iossync.device.ServiceInfo;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.MuxDevice;
import com.velnenor.xperiatransfermobile.ios.iossync.mux.TcpMuxManager;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Apple File Conduit (AFC) client used to list, inspect and read files on an iOS device.
 */
public class AfcClient extends SecureConnection {

    /**
     * Sequence number stamped on each outgoing header; receivePacket requires the reply to carry
     * the same value and only then increments it, so a send without its matching receive makes the
     * next reply fail that check.
     */
    private long packetNumber = 0;

    /**
     * Reused for every header in both directions; its 40 bytes are two 4-byte magic words plus
     * four 8-byte fields (total length, this length, packet number, command or status).
     */
    private ByteBuffer headerBuffer = ByteBuffer.allocate(40);

    public AfcClient(
            final TcpMuxManager tcpMuxManager,
            final MuxDevice muxDevice,
            final ServiceInfo serviceInfo) throws IOException {
        super(tcpMuxManager, muxDevice, serviceInfo);
    }

    /**
     * Sends command 3 with the NUL-terminated path and splits the reply payload at NUL bytes into
     * names; a reply larger than 512 KiB makes receivePacket throw.
     */
    public List<String> listDirectory(final String directoryName) throws IOException {
        ByteBuffer data = ByteBuffer.allocate(512 * 1024); // 512 Kb
        sendCommand(3, directoryName);
        receivePacket(data);
        // receivePacket leaves the position just past the received bytes, so flip exposes exactly
        // the payload to the parser.
        data.flip();
        return parseStringList(data);
    }

    /**
     * Sends command 0x0a with the NUL-terminated name and turns the reply's alternating
     * NUL-separated names and values into a map.
     */
    public HashMap<String, String> getFileInfo(final String fileName) throws IOException {
        ByteBuffer data = ByteBuffer.allocate(512 * 1024); // 512 Kb
        sendCommand(0x0a, fileName);
        receivePacket(data);
        data.flip();
        return parseKeyValuePairs(data);
    }

    /**
     * Receives a response packet, logs a warning if its command differs from the expected one,
     * and returns the first 8 bytes of the payload as a little-endian long.
     * @param cmd
     *            the expected command of the response
     * @return the value read from the response payload
     * @throws IOException
     *             if receiving fails
     */
    private long receiveResponse(final int cmd) throws IOException {
        ByteBuffer data = ByteBuffer.allocate(8);
        long actualCmd = receivePacket(data);
        // A mismatch is only logged with a stack trace; the first 8 payload bytes are still
        // decoded and returned.
        if (actualCmd != cmd) {
            TransferLogger.warn("Invalid response, expected cmd = " + cmd + " but was " + actualCmd);
            try {
                throw new RuntimeException();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        data.flip();
        data.order(ByteOrder.LITTLE_ENDIAN);
        return data.getLong();
    }

    public long openFile(final String filename, final int mode) throws IOException {
        TransferLogger.logLocally(Log.INFO, "fileName = " + filename);
        ByteBuffer data = null;
        try {
            // Payload is an 8-byte little-endian mode (2 + 2 + 4), the UTF-8 name and a NUL
            // terminator; for example the name "a.txt" gives 8 + 5 + 1 = 14 bytes.
            data = ByteBuffer.allocate(2 + 2 + 4 + filename.getBytes("UTF-8").length + 1);
            data.order(ByteOrder.LITTLE_ENDIAN);
            data.putLong(mode);
            data.order(ByteOrder.BIG_ENDIAN);
            data.put(filename.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Reached only when UTF-8 encoding failed above and left data unset.
        if (data == null) {
            throw new IOException("openFile> ByteBuffer is null");
        }

        data.put((byte) 0);
        data.flip();
        sendPacket(0x0d, data, data.remaining()); // opencmd=0x0d

        // The request buffer is reused for the reply, limited to its first 8 bytes, which is room
        // for either the handle or a status value.
        data.position(0);
        data.limit(8);
        long cmd = receivePacket(data);
        // Command 14 carries the new handle, and 0x01 carries a status in the same 8 bytes that is
        // reported below as FileNotFoundException; any other command is a protocol error.
        if (cmd != 14 && cmd != 0x01) {
            TransferLogger.error("Invalid response, cmd = " + cmd + " but should be: 14");
            throw new IOException("Invalid response " + cmd);
        }

        data.flip();
        data.order(ByteOrder.LITTLE_ENDIAN);
        long handle = data.getLong();
        data.order(ByteOrder.BIG_ENDIAN);

        if (cmd == 0x01) {
            TransferLogger.error("Failed to open file, status: " + handle);
            throw new FileNotFoundException("Failed to open file: " + filename + " status: " + handle);
        }

        TransferLogger.info("Success, handle: " + handle);
        return handle;
    }

    /**
     * Sends the handle as one little-endian long under command 0x14 and returns the 8-byte value
     * from the reply, which is expected under command 1.
     */
    public long closeFile(final long handle) throws IOException {
        TransferLogger.info("handle = " + handle);

        ByteBuffer data = ByteBuffer.allocate(8);
        data.order(ByteOrder.LITTLE_ENDIAN);
        data.putLong(handle);
        data.order(ByteOrder.BIG_ENDIAN);

        data.flip();
        sendPacket(0x14, data, 8); // 0x14 = close file handle

        data.flip();
        long result = receiveResponse(1);
        TransferLogger.info("status: " + result);
        return result;
    }

    /**
     * Fills data from its position to its limit using read requests of at most 64 KiB (0x10000)
     * each, and stops early on a short reply. For example, 100000 bytes remaining means requests
     * of 65536 then 34464, while a 20000-byte file gives a first reply of 20000 and returns 20000.
     * On return the limit equals the new position and the result is the byte count.
     */
    public long readFile(final long handle, final ByteBuffer data) throws IOException {
        TransferLogger.info("readFile> handle = " + handle);
        ByteBuffer packet = ByteBuffer.allocate(16);

        long bytesRead;
        long directionToRead = data.remaining();
        int pos = data.position();
        int dataLimit = data.limit();

        while (directionToRead > 0) {
            packet.clear();
            final long packetSize = Math.min(0x10000, directionToRead); // 64k
            packet.order(ByteOrder.LITTLE_ENDIAN);
            packet.putLong(handle);
            packet.putLong(packetSize); // length
            packet.order(ByteOrder.BIG_ENDIAN);

            packet.flip();

            sendPacket(0x0f, packet, 16); // 0x0f = read

            // Caps the destination at this chunk so receivePacket writes no more than was
            // requested into data.
            data.limit((int) (data.position() + packetSize));
            int position = data.position();
            // A reply other than 0x02 holds a status in its first 8 bytes instead of file data;
            // the window is narrowed to those bytes to decode it before throwing.
            if (receivePacket(data) != 0x02) {
                data.limit(data.position());
                data.position(position);
                data.order(ByteOrder.LITTLE_ENDIAN);
                long status = data.getLong();
                data.order(ByteOrder.BIG_ENDIAN);
                TransferLogger.error("Read failed: " + status);
                throw new IOException("Read failed: " + status);
            }

            bytesRead = data.position() - position;

            directionToRead -= bytesRead;
            // Fewer bytes than requested means the device has no more data, so the loop ends even
            // though directionToRead is still positive.
            if (bytesRead < packetSize) {
                break;
            }
        }

        TransferLogger.info("File read!!");
        data.limit(data.position());
        return data.limit() - pos;
    }

    @SuppressWarnings("unused")
    public long lockFile(final long handle, final int lockOp) throws IOException {
        TransferLogger.info("handle: " + handle + " lockOp: " + lockOp);
        ByteBuffer data = ByteBuffer.allocate(16);
        data.order(ByteOrder.LITTLE_ENDIAN);
        data.putLong(handle);
        data.putLong(lockOp);
        data.order(ByteOrder.BIG_ENDIAN);

        data.flip();
        sendPacket(0x1b, data, 16);
        TransferLogger.info("sent command");

        long result = receiveResponse(1); // 1 = status response
        TransferLogger.info("exit, handle = " + handle + " lockOp = " + lockOp + " result = " + result);
        return result;
    }

    /**
     * Splits the bytes between position and limit at each NUL, then pairs the strings as name,
     * value, name, value. For example "a\0b\0c\0" yields [a, b, c] and the map {a=b, c=null}: an
     * odd count leaves the last name with a null value, and a repeated name keeps its later value.
     * The buffer must be array-backed with offset 0, since the indices go straight into
     * data.array().
     */
    public HashMap<String, String> parseKeyValuePairs(final ByteBuffer data) {
        HashMap<String, String> map = new HashMap<String, String>();
        List<String> list = new ArrayList<String>();
        int startIndex = data.position();

        // The limit itself counts as a separator, so a final string without a NUL is kept. The
        // startIndex test stops the loop once a trailing NUL has used up all bytes, so no empty
        // string is added at the end, though adjacent NULs still produce empty strings.
        for (int i = data.position(); startIndex < data.limit() && i <= data.limit(); i++) {
            if (i == data.limit() || data.get(i) == '\0') {
                try {
                    String part = new String(data.array(), startIndex, (i - startIndex), "UTF-8");
                    list.add(part);
                    startIndex = i + 1;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        for (int i = 0; i < list.size(); i+=2) {
            String name = list.get(i);
            String value = null;

            if (list.size() > i + 1) {
                value = list.get(i + 1);
            }

            map.put(name, value);
        }

        return map;
    }

    /**
     * Same splitting as parseKeyValuePairs, returning the strings in order; an empty range gives
     * an empty list.
     */
    public List<String> parseStringList(final ByteBuffer data) {
        List<String> list = new ArrayList<String>();
        int startIndex = data.position();

        for (int i = data.position(); startIndex < data.limit() && i <= data.limit(); i++) {
            if (i == data.limit() || data.get(i) == '\0') {
                try {
                    String part = new String(data.array(), startIndex, (i - startIndex), "UTF-8");
                    list.add(part);
                    startIndex = i + 1;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        return list;
    }

    /**
     * Payload is the UTF-8 path followed by one NUL byte, sent in a single packet.
     */
    public void sendCommand(final int command, final String path) throws IOException {
        try {
            byte[] nameBytes = path.getBytes("UTF-8");
            ByteBuffer data = ByteBuffer.allocate(nameBytes.length + 1);
            data.put(nameBytes);
            data.put((byte) 0);
            data.flip();
            sendPacket(command, data, data.remaining());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the header, then the payload from data's position to its limit. entireLength counts
     * all remaining payload, while thisLength counts only dataLength bytes; when they differ,
     * those first bytes go out in a separate write before the rest. For example, a 40-byte header,
     * 100 bytes remaining and a dataLength of 20 give entire 140 and this 60, then writes of 20
     * and 80 bytes. The callers shown pass dataLength equal to the remaining bytes.
     */
    public void sendPacket(final int command, final ByteBuffer data, final long dataLength) throws IOException {
        long entireLength;
        long thisLength;

        headerBuffer.clear();
        // After clear the limit equals the 40-byte capacity, so headerSize is 40.
        final long headerSize = headerBuffer.limit();

        if (data == null) {
            entireLength = headerSize;
            thisLength = headerSize;
        } else {
            entireLength = headerSize + data.remaining();
            thisLength = headerSize + dataLength;
        }

        // header
        headerBuffer.putInt(0x43464136); // "CFA6"
        headerBuffer.putInt(0x4c504141); // "LPAA"
        // The four 8-byte fields are little-endian while the magic words stay big-endian;
        // restoring BIG_ENDIAN afterwards keeps the magic words correct on the next use of
        // headerBuffer.
        headerBuffer.order(ByteOrder.LITTLE_ENDIAN);
        headerBuffer.putLong(entireLength);
        headerBuffer.putLong(thisLength);
        headerBuffer.putLong(packetNumber);
        headerBuffer.putLong(command);
        headerBuffer.order(ByteOrder.BIG_ENDIAN);
        headerBuffer.flip(); // prepare for reading

        boolean success = writeBuffer(headerBuffer);

        if (success) {
            if (data != null && entireLength != thisLength && thisLength > headerSize) {
                // is this a partial send?
                // back up limit
                int position = data.position();
                int limit = data.limit();

                data.limit(position + (int) (thisLength - headerSize));
                success = writeBuffer(data);

                // restore limit
                data.limit(limit);
            }
        }

        // Any failed write, including a failed write of leftover payload, ends in SocketException;
        // on success data's position has reached its limit.
        if (!success || data != null && data.hasRemaining() && !writeBuffer(data)) {
            throw new SocketException("send cmd " + command + " failed");
        }
    }

    /**
     * Reads a 40-byte header, checks the magic and packet number, then reads the payload into data
     * from its position and returns the header's command field. Extra-header bytes (sentLength
     * minus 40) and the remaining data (packetSize minus sentLength) are read back to back into
     * data, so callers see them as one payload. For example, packetSize 48 and sentLength 48 give
     * 8 extra-header bytes and none left, which is how an 8-byte handle or status arrives.
     */
    public long receivePacket(ByteBuffer data) throws IOException {
        headerBuffer.clear();

        // read header
        int bytesRead = 0;
        // Loops until the whole header has arrived, and throws if the running total is
        // zero or less.
        do {
            bytesRead += read(headerBuffer);
            if (bytesRead <= 0) {
                // error
                throw new SocketException("Error receiving afc header");
            }
        } while (bytesRead < headerBuffer.capacity());

        headerBuffer.flip();

        // header magic
        final int magic1 = headerBuffer.getInt();
        final int magic2 = headerBuffer.getInt();
        if (magic1 != 0x43464136 || magic2 != 0x4c504141) {
            TransferLogger.error("Invalid magic: " + magic1 + " " + magic2);
            throw new IOException("invalid magic");
        }

        // header fields
        headerBuffer.order(ByteOrder.LITTLE_ENDIAN);
        long packetSize = headerBuffer.getLong(); // includes AFC header
        long sentLength = headerBuffer.getLong(); // includes AFC header
        long thisPacketNumber = headerBuffer.getLong();
        long status = headerBuffer.getLong();
        headerBuffer.order(ByteOrder.BIG_ENDIAN);

        // Enforces strict alternation: the reply must echo the number stamped on the last request.
        if (thisPacketNumber != packetNumber) {
            TransferLogger.error("Invalid packet number: " + thisPacketNumber + " should be " + packetNumber);
            throw new IOException("invalid packet number");
        }

        packetNumber += 1;

        final long dataSize = packetSize - headerBuffer.capacity();
        final long extraSize = sentLength - headerBuffer.capacity();

        // A payload over 512 KiB that does not fit in the remaining space raises IOException.
        if (data.remaining() < dataSize) {
            // buffer is too small, 512k to max buffer size
            if (dataSize > 512 * 1024) {
                TransferLogger.error("data buffer too small: " + data.remaining() + " needs: " + dataSize);
                throw new IOException("supplied data buffer too small");
            } else {
                TransferLogger.debug("Buffer too small (" + data.remaining() + ") increasing size to " + dataSize
                        + " and trying again");
                data = ByteBuffer.allocate((int) dataSize); // TODO: avoid memory allocation here
            }
        }

        // data remaining after the extra header data
        long left = dataSize - extraSize;

        int bufferLimit = data.limit();

        if (extraSize > 0) {
            data.limit(data.position() + (int) extraSize);
            TransferLogger.info("Reading extra headers: len = " + data.remaining());
            while (data.hasRemaining()) {
                if (read(data) < 0) {
                    TransferLogger.error("error while receiving extra headers");
                    throw new SocketException("Error receiving extra headers");
                }
            }
        }

        // Each pass narrows the limit to the bytes still due, so a read never runs past this
        // packet's payload into the next one.
        while (left > 0) {
            data.limit(data.position() + (int) left);
            bytesRead = read(data);
            if (bytesRead < 0) {
                TransferLogger.error("error reading data");
                throw new SocketException("Error reading data");
            }

            left -= bytesRead;

        }

        return status;
    }
}
