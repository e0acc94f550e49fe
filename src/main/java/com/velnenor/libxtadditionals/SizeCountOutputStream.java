package com.velnenor.libxtadditionals;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A proxy for {@link java.io.OutputStream},
 * with the possibility to get the size of bytes written.
 */

public class SizeCountOutputStream extends FilterOutputStream {

    /**
     * Counts bytes handed to this stream, whether or not the wrapped stream has flushed them yet.
     */
    private long mWrittenSize = 0;

    public SizeCountOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(byte[] b) throws IOException {
        mWrittenSize += b.length;
        // Written directly to the wrapped stream so the bytes are not counted again by write(int).
        out.write(b);
    }

    /**
     * Also counts write(byte[], int, int), because FilterOutputStream routes that call through
     * write(int) one byte at a time.
     */
    @Override
    public void write(int b) throws IOException {
        mWrittenSize += 1;
        super.write(b);
    }

    /**
     * Get the total of bytes written until now.
     *
     * @return The total of bytes written.
     */
    public long getWrittenSize() {
        return mWrittenSize;
    }
}
