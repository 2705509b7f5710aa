package com.calrolix.SinisterPlanet;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

/**
 * The launcher Activity: shows MainView under the overlay, hands the view this Activity, and
 * owns the dialogs and the keys that MainView leaves to it (BACK and MENU).
 */
public final class Program extends Activity {

	HideViewHandler handler = new HideViewHandler(this);
	View overlayView;
	MainView mainView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mainView = (MainView) findViewById(R.id.mainview);
		overlayView = findViewById(R.id.overlay);
		mainView.activity = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mainView.stopDrawThread();
		// Paused, not stopped: a frame still drawing calls startMusic, which only a stop would let restart.
		SoundManager.pauseLoop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The draw thread is created by surfaceCreated; here a paused one is let go again.
		if (mainView.drawThread != null) mainView.startDrawThread(mainView.getHolder());
		SoundManager.resumeLoop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopped for good, so that a new start in the same process starts the music again.
		SoundManager.stopMusic();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While loading (the splash, state 7) the sounds and bitmaps are not there to release, so 'yes' closes at once.
			new AlertDialog.Builder(this).setMessage(R.string.quit_question)
					.setPositiveButton(R.string.yes, mainView.gameState != 7 ? new QuitOnClickListener(this) : new ExitOnClickListener(this))
					.setNegativeButton(R.string.no, new DelayOnClickListener(this))
					.setNeutralButton(R.string.rate, new MarketLinkOnClickListener(this)).show();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// MENU opens the top menu over the title (5) or the pause menu over play (6), and closes it.
			switch (mainView.gameState) {
				case 1: mainView.gameState = 5; break;
				case 2: mainView.gameState = 6; break;
				case 5: mainView.gameState = 1; mainView.menu = null; break;
				case 6: mainView.gameState = 2; mainView.menu = null; break;
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	final void enableIxrilia() {
	}

	final void disableIxrilia() {
	}
}
