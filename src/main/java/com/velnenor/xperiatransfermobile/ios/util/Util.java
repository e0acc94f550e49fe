/*
 * Formats byte buffers as text hex dumps and Intents as one-line strings for logging. The two
 * shorter hexDump overloads both end in the three-argument one: one fixes 16 bytes per line, the
 * other first copies a slice so the dump's addresses start at zero. Each dump line is built in one
 * reused char buffer holding an eight-digit hex offset, the bytes in hex with an extra gap after
 * every eight, and a column of printable characters.
 */
package com.velnenor.xperiatransfermobile.ios.util;

import android.content.Intent;
import android.os.Bundle;

/**
 * This utility class contains handy methods useful for debugging purposes when handling iOS devices.
 */
public class Util {

    /**
     * Dumps bufferLength bytes from index 0, 16 per line.
     */
    public static String hexDump(byte[] bytes, int length) {
        return hexDump(bytes, length, 16);
    }

    /**
     * System.arraycopy throws if offset plus length runs past the end of bytes.
     */
    public static String hexDump(byte[] bytes, int offset, int length, int blockSize) {
        byte[] tmp = new byte[length];
        System.arraycopy(bytes, offset, tmp, 0, length);
        return hexDump(tmp, length, blockSize);
    }

    public static String hexDump(byte[] buffer, int bufferLength, int blockSize) {
        if (buffer == null) {
            return "<null>";
        }
        char[] hexChars = "0123456789abcdef".toCharArray();

        int addrSize = 8;

        int offsetBlanks = addrSize + 3;
        // One extra blank per eight-byte group after the first: blockSize 16 gives 1, blockSize 8
        // gives 0.
        int blockBlanks = (blockSize - 1) / 8;
        int byteBlanks = 2;
        int dataLength = 3 * blockSize;
        int asciiLength = blockSize;
        int lineAddrOffset = 0;
        int lineDataOffset = lineAddrOffset + offsetBlanks;
        // For blockSize 16, hex data starts at column 11 and the character column at 11 + 1 + 48 +
        // 2 = 62, so lineLength is 79; the buffer holds 78 because the newline is appended
        // separately.
        int lineAsciiOffset = lineDataOffset + blockBlanks + dataLength + byteBlanks;
        int lineLength = lineAsciiOffset + asciiLength + 1;
        char[] line = new char[lineLength - 1];
        for (int i = 0; i < line.length; i++) {
            line[i] = ' ';
        }
        // Ceiling division, used only to size the builder: 20 bytes at 16 per line gives 2 lines.
        int lines = (bufferLength + blockSize - 1) / blockSize;
        final int overheadPerLineLength = 2;
        final int headerPerFull = 2;
        StringBuilder stringBuilder = new StringBuilder(overheadPerLineLength * lines + lineLength * lines
                + headerPerFull);
        for (int lineNbr = 0; lineNbr < bufferLength; lineNbr += blockSize) {
            // Add offset
            int offset = lineNbr;
            int byteNbr = lineAddrOffset;
            // The offset is written as eight hex digits, most significant nibble first.
            line[byteNbr + 0] = hexChars[(offset >> (4 * 7)) & 0xf];
            line[byteNbr + 1] = hexChars[(offset >> (4 * 6)) & 0xf];
            line[byteNbr + 2] = hexChars[(offset >> (4 * 5)) & 0xf];
            line[byteNbr + 3] = hexChars[(offset >> (4 * 4)) & 0xf];
            line[byteNbr + 4] = hexChars[(offset >> (4 * 3)) & 0xf];
            line[byteNbr + 5] = hexChars[(offset >> (4 * 2)) & 0xf];
            line[byteNbr + 6] = hexChars[(offset >> (4 * 1)) & 0xf];
            line[byteNbr + 7] = hexChars[(offset >> (4 * 0)) & 0xf];

            int lineDataOffsetNbr = lineDataOffset;
            int asciiDataOffsetNbr = lineAsciiOffset;
            for (byteNbr = 0; byteNbr < blockSize; byteNbr++) {
                if (byteNbr > 0 && (byteNbr & 0x07) == 0) {
                    lineDataOffsetNbr++; // add a blank column per each 8 bytes
                }
                // On a short last line the slots past the end are blanked, so bytes from the
                // previous line do not show through the reused buffer.
                if ((lineNbr + byteNbr) >= bufferLength) {
                    line[lineDataOffsetNbr + 0] = ' ';
                    line[lineDataOffsetNbr + 1] = ' ';
                    line[asciiDataOffsetNbr] = ' ';
                } else {
                    byte value = buffer[lineNbr + byteNbr];
                    // Masking with 0xf after the shift yields the correct nibble even for negative
                    // bytes.
                    line[lineDataOffsetNbr + 0] = hexChars[(value >> (4 * 1)) & 0xf];
                    line[lineDataOffsetNbr + 1] = hexChars[(value >> (4 * 0)) & 0xf];
                    // Bytes are signed, so values from 0x80 up are negative and print as '.', just
                    // like control values below 32.
                    line[asciiDataOffsetNbr] = (value >= 32) ? (char) value : '.';
                }
                lineDataOffsetNbr += 3; // "FF "  3 characters per each byte
                asciiDataOffsetNbr += 1;
            }
            stringBuilder.append(line).append('\n');
        }
        return stringBuilder.toString();
    }

    /**
     * Converts the given Intent to a String in a human-readable way.
     *
     * @param intent Intent to be converted into a String.
     * @return The Intent formatted as a String.
     */
    public static String toString(Intent intent) {
        // A null Intent gives "null". Otherwise the result is the action, which can itself print
        // as "null", then each extra as [key=value] separated by commas, in the Bundle's key
        // order.
        if (intent == null) {
            return "null";
        } else {
            StringBuilder result = new StringBuilder();
            result.append(intent.getAction());
            Bundle extras = intent.getExtras();
            if (extras != null) {
                boolean first = true;
                result.append(", extras: ");
                for (String key : extras.keySet()) {
                    if (!first) {
                        result.append(", ");
                    }
                    first = false;
                    result.append("[" + key + "=" + extras.get(key) + "]");
                }
            }
            return result.toString();
        }
    }

}
