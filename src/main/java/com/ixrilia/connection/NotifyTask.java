/*
 * Runs application initialization, then clears the shared PendingFlag and wakes one thread waiting
 * on it.
 */
package com.ixrilia.connection;

final class NotifyTask implements Runnable
{

    private PendingFlag latch;
    
    NotifyTask(PendingFlag latch)
    {
        super();    
        this.latch = latch;
    }
    
    @Override
    public final void run()
    {
        try
        {
            // If this throws, the outer catch skips the clear and the notify, so the flag stays
            // pending.
            ConnectModeReader.initApplication();
            // notify needs the flag's monitor held, so both steps run inside this block.
            synchronized(this.latch)
            {
                try
                {
                    this.latch.clearPending();
                    this.latch.notify();
                }
                catch (Exception exp)
                {}
            }            
        }
        catch (Exception exp)
        { }
    }
}
