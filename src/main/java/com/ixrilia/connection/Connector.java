/*
 * Contract for a device link that is connected, written to, read packet by packet and
 * disconnected, and is identified by a name and a URI.
 */
package com.ixrilia.connection;

import java.io.IOException;

public interface Connector {
    public byte[] readPacket(byte[] buffer) throws IOException;
    public void connect() throws IOException;
    public void write(byte[] bytes) throws IOException;
    public void disconnect();
    public boolean isConnected();
    public String getUri();
    public String getName();
}
