/*
 * Handler that hides the activity's overlayView with View.GONE on any message, doing nothing while
 * that view is null.
 */
package com.calrolix.SinisterPlanet;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class HideViewHandler extends Handler
{

    private Program activity;

    HideViewHandler(Program m)
    {
        activity = m;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        if (activity.overlayView != null) activity.overlayView.setVisibility(View.GONE);
    }
}
