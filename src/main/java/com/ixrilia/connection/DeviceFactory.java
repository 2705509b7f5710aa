package com.ixrilia.connection;

import android.util.Log;

/**
 * Provides a platform neutral way to create a Bluetooth connector or device
 * search. Calls into the DeviceFactoryApi facade operations according to
 * the running platform.
 * {@link DeviceFactoryApi}
 * {@link p}
 */
public final class DeviceFactory
{
    
   /**
    * Caches the device factory implementation to avoid looking up
    * class by name for every request.
    */
    private static DeviceFactoryApi factory = null;
    
    // prevent creation of this class
    private DeviceFactory()
    { }
    
    /**
     * Deligates the connector creation to the implementation facade based on
     * the running platform.
     * {@link Connector}
     * 
     * @param  name  The user friendly name of the device to connect to.
     * @param  uri  The URI formatted address of the device.
     * @return  The created connector.
     */
    public static Connector createConnector(String name, String uri)
    {
        // The first call chooses the platform implementation; after that the cached one is reused.
        return loadFactory().createConnector(name, uri);
    }
    
    /**
     * Deligates the device search creation to the implementation facade based
     * on the running platform.
     * {@link DeviceSearch}
     * 
     * @return  The created device search object.
     */
    public static DeviceSearch createSearch()
    {
        return loadFactory().createSearch();
    }
    
    /***
     * Checks whether the code runs on a BlackBerry.
     * 
     * @return  True if on a BlackBerry, false otherwise. 
     */
    static boolean isBlackBerry()
    {
        boolean blackBerry = false;
        
        try
        {
            // Probes for a class that exists only on the BlackBerry platform; no instance is
            // created.
            Class.forName("net.rim.device.api.system.Device");
            blackBerry = true;
        }
        catch (ClassNotFoundException cnfExp)
        { }
        
        return blackBerry;
    }
    
    private static DeviceFactoryApi loadFactory()
    {
        // This is not synchronized, so concurrent first calls may each create a factory. Either
        // result is usable.
        if (DeviceFactory.factory == null)
        {
            // First try android
            try
            {
                // The classes are tried in a fixed order: the Android class p, then BlackBerry,
                // then JSR-82. Any failure, including a ClassCastException, moves on to the next
                // class.
                DeviceFactory.factory = (DeviceFactoryApi)Class.forName("com.ixrilia.connection.p").newInstance();
            }
            catch (Exception exp)
            {
                Log.i("IDeviceFactory", "not Android");
                // If not Android, then try BlackBerry
                try
                {
                    DeviceFactory.factory = (DeviceFactoryApi)Class.forName("com.ixrilia.zc.BbDeviceFactory").newInstance();
                }
                catch (Exception exp2)
                {
                    Log.i("IDeviceFactory", "not BlackBerry");
                    // If not BlackBerry, then try JSR-82
                    try
                    {
                        DeviceFactory.factory = (DeviceFactoryApi)Class.forName("com.ixrilia.zc.Jsr82DeviceFactory").newInstance();
                    }
                    catch (Exception exp3)
                    {
                        // Only the last failure is kept as the cause; the earlier two are only
                        // logged.
                        throw new RuntimeException(exp3);
                    }                    
                }
            }
            
        }
        
        return DeviceFactory.factory;
    }
}
