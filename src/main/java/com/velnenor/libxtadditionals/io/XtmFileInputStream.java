package com.velnenor.libxtadditionals.io;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Input stream that reads XTM files
 */
public class XtmFileInputStream extends FileInputStream {
    /**
     * This is 24 ASCII characters including the trailing newline, so the char length equals the
     * byte count.
     */
    private static String XT_XML_FILE_HEADER = "XT XML VERSION=00000001\n";
    private static int XT_XML_FILE_HEADER_SIZE = XT_XML_FILE_HEADER.length();
    private boolean hasXTMHeader;

    /**
     * Creates a new file input stream
     *
     * @param name Full path and file name to open
     * @exception FileNotFoundException if the file does not exist,
     *                                  is a directory rather than a regular file,
     *                                  or for some other reason cannot
     *                                  be opened for reading.
     * @throws IOException Reading the header failed
     */
    public XtmFileInputStream(String name) throws IOException {
        super(name);
        // Check for the XTM header and rewind to the beginning
        checkHeaderAndSetStreamPosition();
    }

    /**
     * Check if read XML file has a header or not
     *
     * @return true if the file has XTM header
     */
    public boolean hasXTMHeader() {
        return hasXTMHeader;
    }

    /**
     * Reads a header and moves the file pointer position back to
     * the beginning of the input file.
     * Also checks if the XTM signature is found and sets
     * status variable accordingly.
     *
     * @throws IOException  if an I/O error occurs
     */
    private void checkHeaderAndSetStreamPosition() throws IOException {
        byte[] header = new byte[XT_XML_FILE_HEADER_SIZE];
        // A file shorter than the header, or a single read returning fewer bytes, leaves
        // hasXTMHeader false.
        if (super.read(header, 0, XT_XML_FILE_HEADER_SIZE) == XT_XML_FILE_HEADER_SIZE &&
                Arrays.equals(header, XT_XML_FILE_HEADER.getBytes())) {
            hasXTMHeader = true;
        }

        // Move back to the beginning
        super.getChannel().position(0);
    }
}
