package com.ixrilia.connection;

/**
 * Completion flag written by AdapterInitTask on the main thread and polled by p.getAdapter. The
 * field is volatile, so the polling thread sees the write.
 */
final class ReadyHolder
{
    
    public volatile boolean ready;
    
    ReadyHolder()
    {
        super(); 
    }
}
