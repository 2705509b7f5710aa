/*
 * Runs BackgroundLoader.load on an AsyncTask worker thread with the context of the MainView passed
 * to execute. Afterwards it clears GameState.downloadingScores on the UI thread.
 */
package com.calrolix.SinisterPlanet;

import android.os.AsyncTask;

//-----------------------------------------------------------------------------
//SettingsLoadTask runs the game's loader in the background

public final class SettingsLoadTask extends AsyncTask {

    private MainView view;

    //-------------------------------------------------------------------------
    public SettingsLoadTask(MainView view) {
        this.view = view;
    }

    //-------------------------------------------------------------------------
    private static Void downloadScores(MainView... params) {
        try {
            // Any exception from loading is swallowed, so the task still finishes and
            // onPostExecute still clears the flag.
            BackgroundLoader.load(params[0].getContext());
        } catch (Exception ex) {
            // Loading errors are ignored
        }
        return null;
    }

    @Override
    protected Object doInBackground(Object... args)
    {
        // execute must be given a MainView as the first argument.
        return downloadScores((MainView)args[0]);
    }

    @Override
    protected void onPostExecute(Object result)
    {
        // Runs on the UI thread after doInBackground returns, whether or not loading succeeded.
        GameState.downloadingScores = false;
    }

    @Override
    protected void onPreExecute() { }
    //-------------------------------------------------------------------------
}
