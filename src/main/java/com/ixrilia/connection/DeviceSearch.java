/*
 * Device discovery contract: run discover, then read the found connectors from getDevices.
 */
package com.ixrilia.connection;

import java.util.Vector;

public interface DeviceSearch {
    public void discover();
    public Vector getDevices();
    public void cancelDiscovery();
    public boolean isDiscovering();
}
