/*
 * A link opened by connect, used through protocol-framed streams, then closed.
 */
package com.velnenor.xperiatransfermobile.communication.socket;

import java.io.IOException;

public interface Connection {

    void connect() throws IOException;

    ProtocolInputStream getInputStream();

    ProtocolOutputStream getOutputStream();

    void close();
}
