/*
 * One-way flag that starts pending and is cleared by clearPending; no method sets it back.
 */
package com.ixrilia.connection;

final class PendingFlag
{

    private boolean pending;
    
    public PendingFlag()
    {
        super();
        this.pending = true;
    }
    
    public final void clearPending()
    {
        this.pending = false;
    }
    
    public final boolean isPending()
    {
        return this.pending;
    }
}
