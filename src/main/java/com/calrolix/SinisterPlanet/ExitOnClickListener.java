/*
 * Dialog click handler that finishes the activity given to its constructor, whichever button was
 * pressed.
 */
package com.calrolix.SinisterPlanet;

import android.content.DialogInterface;

final class ExitOnClickListener implements DialogInterface.OnClickListener
{

    private Program activity;

    ExitOnClickListener(Program m)
    {
        activity = m;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        activity.finish();
    }
}
