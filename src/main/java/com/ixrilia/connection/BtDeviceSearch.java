package com.ixrilia.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

final class BtDeviceSearch implements DeviceSearch {

    /**
     * Set of Bluetooth devices.
     * 
     * @see getBondedDevices()
     */
    private Set bondedDevices = null;

    /**
     * Connectors found by the last discovery.
     */
    private Vector devices = null;

    /**
     * The local Bluetooth adapter for this device.
     */
    private BluetoothAdapter adapter = null;
    
    /***
     * Indicates if a discovery is running.
     */
    private boolean discovering = false;

    /**
     * Maps the Bluetooth MAC address into the form of btspp://112233445566:1;authenticate=false;encrypt=false;master=false
     * @param address - MAC address of the remote device
     * @return - BT SPP Address String
     */
    private static String toBtSppUrl(String address) {
        StringBuffer btAddr = new StringBuffer();
        for (int j=0; j<6; j++) {
            // Takes the two hex digits of each octet and skips the colons. "11:22:33:44:55:66"
            // becomes "112233445566". The address is expected to be 17 characters in that form.
            btAddr.append(address.subSequence((j*3)+0, (j*3)+2));
        }
        String result = "btspp://" + btAddr.toString() + ":1;authenticate=false;encrypt=false;master=false";
        return result;
    }
    
    /**
     * Creates a search using the local Bluetooth adapter.
     */
    public BtDeviceSearch() {
        adapter = p.getAdapter();
    }

    /**
     * Device discovery for local bonded Bluetooth devices that are Ixrilia.
     */
    @Override
    public final void discover() {
        String browseAddress, friendlyName;
        
        Log.d("AndroidDeviceSearch", "Attempting to discover devices");
        // This replaces the previous results even if no devices match. Only paired devices are
        // listed, and no radio discovery takes place.
        devices = new Vector();
        
                // Get the set of paired Bluetooth devices.
                bondedDevices = adapter.getBondedDevices();
                Iterator it = bondedDevices.iterator();
                
                // Loop through the list or paired Bluetooth devices.
                while (it.hasNext()) {
                    // The flag is set only while the loop runs, so it stays false when there are
                    // no paired devices.
                    this.discovering = true;
                    BluetoothDevice device = (BluetoothDevice)it.next();
                    browseAddress = device.getAddress();
                    friendlyName = device.getName();
                    Log.d("AndroidDeviceSearch", "friendlyName=" + friendlyName);
                    // The friendly name is used when it is present; otherwise the MAC address is
                    // used, and that never matches the "Ixrilia" prefix.
                    if ((friendlyName != null) && (friendlyName.trim().length() > 0))
                        browseAddress = friendlyName.trim();
                        
                    // Check to see if the remote device name starts with the keyword "Ixrilia".
                    if (browseAddress.startsWith("Ixrilia")) {
                        String macAddress = device.getAddress().toLowerCase();                        
                        // Truncate the colons in the form 1122334455...
                        BtSppConnector bsc = null;
                        String uri = BtDeviceSearch.toBtSppUrl(macAddress);
                        
                        // Display name has the format Ixrilia JS1(XXXXXX), where XXXXXX is the last part of the MAC
                        String displayName = browseAddress+"("+uri.substring("btspp://".length()+6, "btspp://".length()+12).toUpperCase()+")";
                        bsc = new BtSppConnector(displayName, uri);
                        devices.addElement(bsc);
                    }                    
                }
                
                this.discovering = false;
    }

    /**
     * Retrieves the collection of discovered devices.
     * 
     * {@link Connector}
     * 
     * @return  A collection of discovered Bluetooth connectors.
     */
    @Override
    public final Vector getDevices()
    {
        // Returns null until discover() has run.
        return this.devices;
    }

    /**
     * Only logs the request; no discovery is cancelled.
     */
    @Override
    public final void cancelDiscovery()
    {
        Log.d("AndroidDeviceSearch", "cancel()");
    }

    /**
     * Indicates if there is a currently running discovery
     * 
     * @return  True if a discovery is running.
     */
    @Override
    public final boolean isDiscovering() 
    {
        // discover() runs synchronously, so other threads may observe this flag as true only
        // during the loop.
        return this.discovering;
    }
}
