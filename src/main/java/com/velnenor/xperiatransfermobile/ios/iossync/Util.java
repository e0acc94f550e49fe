/*
 * Formats byte arrays as multi-line hex dumps: each row holds an eight-digit hex address, the
 * bytes as hex pairs with an extra gap after every eight, and a character column. The offset
 * overload copies the requested slice and hands the original offset on, so hexDumpFromAddress
 * prints absolute addresses. The len overloads count addresses from zero, and the two-argument
 * form fixes the width at 16 bytes per line. Non-null output starts with a newline and ends every
 * row with one.
 */
package com.velnenor.xperiatransfermobile.ios.iossync;

public class Util {

    /**
     * Copies the range so hexDumpFromAddress reads from index 0, while off is still passed so the address
     * column starts at off, not 0.
     */
    public static String hexDump(byte[] data, int off, int len, int bytesPerLine) {

        // The copy is exactly len long, so hexDumpFromAddress indexes range from 0 to len - 1
        // while off only shifts the printed address.
        byte[] range = new byte[len];

        System.arraycopy(data, off, range, 0, len);

        return hexDumpFromAddress(range, off, len, bytesPerLine);
    }

    private static String hexDumpFromAddress(byte[] data, int off, int len, int bytesPerLine) {

        if (data == null) {
            return "<null>";
        }

        char HEX_CHARS[] = "0123456789ABCDEF".toCharArray();

        // Row width is the address (8), a space, two spaces, three chars per byte, one gap per
        // extra group of 8, two spaces, the character column, and the newline; for 16 bytes per
        // line: 8+1+2+48+1+2+16+1 = 79.
        int lineLen = 8 + 1 + 2 + bytesPerLine * 3 + (bytesPerLine - 1) / 8 + 2 + bytesPerLine + 1;
        // One char shorter than lineLen because the newline is appended separately; unwritten
        // positions such as the separators stay as the spaces set here.
        char line[] = new char[lineLen - 1];
        for (int i = 0; i < line.length; i++) {
            line[i] = ' ';
        }

        // Ceiling division: len 20 at 16 per line gives (20+15)/16 = 2 rows.
        int nrLines = (len + bytesPerLine - 1) / bytesPerLine;
        StringBuilder sb = new StringBuilder((lineLen + 2) * nrLines + 2);
        sb.append("\n");

        for (int i = 0; i < len; i += bytesPerLine) {
            // Writes the 32-bit address high nibble first; off 0x100 on the second 16-byte row
            // prints 00000110.
            line[0] = HEX_CHARS[(i + off) >> 28 & 0xf];
            line[0 + 1] = HEX_CHARS[(i + off) >> 24 & 0xf];
            line[0 + 2] = HEX_CHARS[(i + off) >> 20 & 0xf];
            line[0 + 3] = HEX_CHARS[(i + off) >> 16 & 0xf];
            line[0 + 4] = HEX_CHARS[(i + off) >> 12 & 0xf];
            line[0 + 5] = HEX_CHARS[(i + off) >> 8 & 0xf];
            line[0 + 6] = HEX_CHARS[(i + off) >> 4 & 0xf];
            line[0 + 7] = HEX_CHARS[(i + off) >> 0 & 0xf];

            int h0 = 8 + 1 + 2;
            // Start of the character column; for 16 bytes per line c0 = 11 + 48 + 1 + 2 = 62, so
            // it ends at index 77.
            int c0 = h0 + bytesPerLine * 3 + (bytesPerLine - 1) / 8 + 2;

            for (int j = 0; j < bytesPerLine; j++) {
                // One extra space after every group of 8 bytes
                int h = h0 + j * 3 + j / 8;

                // The row buffer is reused, so past-the-end slots on a short last row must be
                // blanked or the previous row's bytes would remain.
                if (i + j >= len) {
                    line[h] = ' ';
                    line[h + 1] = ' ';
                    line[c0 + j] = ' ';
                } else {
                    byte b = data[i + j];

                    line[h] = HEX_CHARS[b >> 4 & 0xf];
                    line[h + 1] = HEX_CHARS[b >> 0 & 0xf];
                    // Bytes are signed, so 0x80 to 0xFF are negative and also print as the dot;
                    // only 32 to 127 appear as their ASCII character.
                    line[c0 + j] = b < 32 ? '·' : (char) b;
                }
            }

            sb.append(line).append("\n");
        }

        return sb.toString();
    }

    public static String hexDump(byte[] data, int len) {

        // Uses 16 bytes per line.
        return hexDump(data, len, 16);
    }

    /**
     * Same layout as hexDumpFromAddress, but addresses count from 0. len must not exceed data.length.
     */
    public static String hexDump(byte[] data, int len, int bytesPerLine) {

        if (data == null) {
            return "<null>";
        }

        char HEX_CHARS[] = "0123456789ABCDEF".toCharArray();

        int lineLen = 8 + 1 + 2 + bytesPerLine * 3 + (bytesPerLine - 1) / 8 + 2 + bytesPerLine + 1;
        char line[] = new char[lineLen - 1];
        for (int i = 0; i < line.length; i++) {
            line[i] = ' ';
        }

        int nrLines = (len + bytesPerLine - 1) / bytesPerLine;
        StringBuilder sb = new StringBuilder((lineLen + 2) * nrLines + 2);
        sb.append("\n");

        for (int i = 0; i < len; i += bytesPerLine) {
            // Address is the zero-based index of the row's first byte.
            line[0] = HEX_CHARS[i >> 28 & 0xf];
            line[0 + 1] = HEX_CHARS[i >> 24 & 0xf];
            line[0 + 2] = HEX_CHARS[i >> 20 & 0xf];
            line[0 + 3] = HEX_CHARS[i >> 16 & 0xf];
            line[0 + 4] = HEX_CHARS[i >> 12 & 0xf];
            line[0 + 5] = HEX_CHARS[i >> 8 & 0xf];
            line[0 + 6] = HEX_CHARS[i >> 4 & 0xf];
            line[0 + 7] = HEX_CHARS[i >> 0 & 0xf];

            int h0 = 8 + 1 + 2;
            int c0 = h0 + bytesPerLine * 3 + (bytesPerLine - 1) / 8 + 2;

            for (int j = 0; j < bytesPerLine; j++) {
                // One extra space after every group of 8 bytes
                int h = h0 + j * 3 + j / 8;

                if (i + j >= len) {
                    line[h] = ' ';
                    line[h + 1] = ' ';
                    line[c0 + j] = ' ';
                } else {
                    byte b = data[i + j];

                    line[h] = HEX_CHARS[b >> 4 & 0xf];
                    line[h + 1] = HEX_CHARS[b >> 0 & 0xf];
                    line[c0 + j] = b < 32 ? '·' : (char) b;
                }
            }

            sb.append(line).append("\n");
        }

        return sb.toString();
    }

}
