package com.calrolix.SinisterPlanet;

import android.os.AsyncTask;

public final class InitTask extends AsyncTask {

	private MainView view;

	public InitTask(MainView view)
	{
		super();
		this.view = view;
	}
	//This method is automatically called when you invoke .execute()
	private static Void uploadScores(MainView... activity) {
	try {
					// Any exception is swallowed, so a failed upload is never reported and the
					// result is always null.
					HighScoreTable.uploadScores(activity[0].getContext());
	} catch (Exception e) {
	}		
	return null;
}

	//This method is called when you invoke .execute()
	@Override
	protected final void onPreExecute() {
	}

	//This method is called when your 'doInBackground' return statement returns
	@Override
	protected final void onPostExecute(final Object result) {
	}

	@Override
	protected final Object doInBackground(Object... params) {
		// The caller must pass a MainView as the first parameter.
		return uploadScores((MainView)params[0]);
	}
}
