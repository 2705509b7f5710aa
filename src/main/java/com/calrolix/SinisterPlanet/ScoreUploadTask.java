/*
 * Background task that runs Achievements.saveAll off the UI thread and discards any exception, so
 * a failed save leaves no trace; the stored view is not read.
 */
package com.calrolix.SinisterPlanet;

import android.os.AsyncTask;

public final class ScoreUploadTask extends AsyncTask
{

    private MainView view;

    public ScoreUploadTask(MainView v)
    {
        view = v;
    }

    @Override
    protected final void onPreExecute()
    {
    }

    private static Void saveStats()
    {
        try
        {
            Achievements.saveAll();
        }
        catch (Exception e)
        {
        }
        return null;
    }

    @Override
    protected final Object doInBackground(Object... unused)
    {
        return saveStats();
    }

    @Override
    protected final void onPostExecute(Object unused)
    {
    }
}
