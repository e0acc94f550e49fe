package com.velnenor.xperiatransfermobile.communication.connection;

import java.io.IOException;

/**
 * Interface for different type of input and output stream socket. <br/>
 */
public interface DataStreamSocket {

    /**
     * Make a socket connection.
     * @throws IOException If failure on socket.
     */
    abstract void connect() throws IOException;

    /**
     * Returns the xtminput stream for this socket.
     *
     * @return the data input stream.
     */
    abstract XTMDataInputStream getDataInputStream();

    /**
     * Returns the xtmoutput stream for this socket.
     *
     * @return the data output stream.
     */
    abstract XTMDataOutputStream getDataOutputStream();

    /**
     * Closes the socket.
     */
    abstract void close();
}
