/*
 * Background task that calls loadBitmaps on the MainView passed to execute. Back on the UI thread,
 * it then sets that view's gameState to 1 and pendingScreen to 44. The view given to the
 * constructor is only stored.
 */
package com.calrolix.SinisterPlanet;

import android.os.AsyncTask;

public final class LoadViewTask extends AsyncTask
{

	private MainView view;
	private MainView initialView;

	public LoadViewTask(MainView v)
	{
		initialView  = v;
	}

	@Override
	protected final Object doInBackground(Object... views)
	{
		view = (MainView)views[0];
		((MainView)views[0]).loadBitmaps();
		return null;
	}
	
	@Override
	protected final void onPreExecute()
	{
	}
	
	@Override	
	protected final void onPostExecute(Object unused)
	{
        view.gameState = 1;
        view.pendingScreen = 44;

	}
}
