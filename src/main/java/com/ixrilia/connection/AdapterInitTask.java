/*
 * Stores the default Bluetooth adapter in p.adapter, then marks the shared ReadyHolder ready.
 */
package com.ixrilia.connection;

import android.bluetooth.BluetoothAdapter;

final class AdapterInitTask implements Runnable
{

    private ReadyHolder holder;
    
    AdapterInitTask(ReadyHolder holder)
    {
        super();
        this.holder = holder;
    }
    
    @Override
    public final void run()
    {
        p.adapter = BluetoothAdapter.getDefaultAdapter();
        // Set after the adapter write, so a thread that sees ready also finds the adapter stored.
        this.holder.ready = true;
    }
    
}
