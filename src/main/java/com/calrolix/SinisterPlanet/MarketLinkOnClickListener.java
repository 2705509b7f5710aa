package com.calrolix.SinisterPlanet;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class MarketLinkOnClickListener implements DialogInterface.OnClickListener
{

    private Program activity;

    MarketLinkOnClickListener(Program m)
    {
        activity = m;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // The market link is read from string resources; if no app handles the URI, nothing
        // opens.
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri
                .parse(activity.getResources().getString(R.string.market_link)));
        try
        {
            activity.startActivity(goToMarket);
        }
        catch (ActivityNotFoundException e)
        {
        }
    }
}
