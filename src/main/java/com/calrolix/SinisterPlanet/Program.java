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
		SoundManager.stopMusic();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The draw thread is created by surfaceCreated; here a paused one is let go again.
		if (mainView.drawThread != null) mainView.startDrawThread(mainView.getHolder());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While loading there is no draw thread to stop, so the dialog closes at once.
			new AlertDialog.Builder(this).setMessage(R.string.quit_question)
					.setPositiveButton(R.string.yes, mainView.drawThread != null ? new QuitOnClickListener(this) : new ExitOnClickListener(this))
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
		// Other keys go to the game view first (the fire keys M and D-pad centre), as to a focused view.
		return mainView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	final void enableIxrilia() {
	}

	final void disableIxrilia() {
	}
}
