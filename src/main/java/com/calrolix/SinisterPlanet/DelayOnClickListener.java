/*
 * Dialog click handler that only blocks the calling thread for one second; the stored activity is
 * never read.
 */
package com.calrolix.SinisterPlanet;

import android.content.DialogInterface;

final class DelayOnClickListener implements DialogInterface.OnClickListener
{

    private Program activity;

    DelayOnClickListener(Program m)
    {
        activity = m;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        try
        {
            Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }
}
