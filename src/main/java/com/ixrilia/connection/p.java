package com.ixrilia.connection;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Android-specific factory type that creates a remote or local adapter for
 * communicating with Bluetooth devices. The factory acts as a singleton
 * for the Android platform.
 * {@link Connector}
 * {@link BtDeviceSearch}
 */
class p
    implements DeviceFactoryApi
{

    /**
     * The singleton object for making device searches on the
     * Android platform.
     */
    private DeviceSearch search;

    /**
     * The singleton local bluetooth adapter for this device.
     */
    static BluetoothAdapter adapter;

    /**
     * Constructs the factory. This constructor is only called through
     * reflection from the DeviceFactory class. 
     * {@link DeviceFactory}
     */
    p()
    {
        super();
    }

    /**
     * Constructs a Bluetooth device search object
     * 
     * {@link DeviceSearch}
     * {@link BtDeviceSearch}
     * 
     * @return The Bluetooth flavored device search object.
     */
    @Override
    public final DeviceSearch createSearch()
    {
        // One search object per factory. Since DeviceFactory caches the factory, the search is
        // effectively shared.
        if (this.search == null)
        {
            this.search = new BtDeviceSearch();
        }

        return this.search;
    }

    /**
     * Constructs a Bluetooth device connector object for SPP type
     * connections.
     * 
     * {@link Connector}
     * {@link BtSppConnector}
     * 
     * @param  name  The user friendly connector's name.
     * @param  uri  The URI of the retote device relative to the server.
     * @return The Bluetooth device connector object for SPP type
     *  connections.
     */
    @Override
    public final Connector createConnector(String name, String uri)
    {
        Connector connector;
        try
        {
            connector = new BtSppConnector(name, uri);
            
            // Logged only after construction has succeeded.
            Log.d("AndroidDeviceFactory", "name=" + name + "uri=" + uri);
        }
        catch (Exception exp)
        { 
            exp.printStackTrace();
            connector = null;
        }
        
        return connector;
    }

    static BluetoothAdapter getAdapter()
    {
        BluetoothAdapter result;

        // The adapter is cached in a static field once it has been fetched. It can also be filled
        // in by AdapterInitTask.
        if (adapter != null)
        {
            result = adapter;
        }
        else
        {
            if (Looper.myLooper() == null)
            {
                // No looper on this thread: fetch the adapter on the main thread and wait for it
                Looper mainLooper = Looper.getMainLooper();
                Handler handler = new Handler(mainLooper);
                int count;

                ReadyHolder holder = new ReadyHolder();
                handler.post(new AdapterInitTask(holder));

                // Polls up to 1000 times at 10 ms intervals, about 10 seconds in total, then
                // throws "timeout". If the main thread is blocked, this always times out.
                count = 1000;
                try
                {
                    while (!holder.ready)
                    {
                        if (count <= 0)
                        {
                            break;
                        }
                        count--;
                        Thread.sleep(10L);
                    }

                    if (!holder.ready)
                    {
                        throw new RuntimeException("timeout");
                    }
                }
                catch (InterruptedException exp)
                {
                    throw new RuntimeException(exp);
                }
            }
            else
            {
                adapter = BluetoothAdapter.getDefaultAdapter();
            }
            result = adapter;
        }

        return result;
    }

}
