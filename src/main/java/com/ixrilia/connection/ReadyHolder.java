package com.ixrilia.connection;

/**
 * Completion flag written by AdapterInitTask on the main thread and polled by p.getAdapter. The
 * field is not volatile.
 */
final class ReadyHolder
{
    
    public boolean ready;
    
    ReadyHolder()
    {
        super(); 
    }
}
