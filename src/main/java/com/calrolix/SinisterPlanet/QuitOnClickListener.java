/*
 * Dialog click handler that stops the main view's draw thread and sleeps one second on the calling
 * thread. Only after that pause does it release the view's bitmaps and finish the activity.
 */
package com.calrolix.SinisterPlanet;

import android.content.DialogInterface;

final class QuitOnClickListener implements DialogInterface.OnClickListener
{

    private Program activity;

    QuitOnClickListener(Program m)
    {
        activity = m;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        activity.mainView.drawThread.setRunning(false);
        try
        {
            Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        activity.mainView.releaseBitmaps();
        activity.finish();
    }
}
