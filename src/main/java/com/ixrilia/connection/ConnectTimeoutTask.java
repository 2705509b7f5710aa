/*
 * Timer callback that aborts the owning ReaderThread if it has not finished, then cancels and
 * clears the owner's timer.
 */
package com.ixrilia.connection;

import java.util.TimerTask;

final class ConnectTimeoutTask extends TimerTask
{

    private ReaderThread owner;
    
    ConnectTimeoutTask(ReaderThread owner)
    {
        super();
        this.owner = owner;
    }
    
    @Override
    public final void run()
    {
        if (!this.owner.finished)
        {
            this.owner.abort();
        }
        
        // The null check skips the cancel when the owner has already cleared its timer.
        if (this.owner.timer != null)
        {
            this.owner.timer.cancel();
            this.owner.clearTimer();
        } 
    }
    
}
