package com.calrolix.SinisterPlanet;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;
import com.ixrilia.connection.ConnectionManager;
import com.ixrilia.connection.PrefsConnectorStore;
import com.ixrilia.zc.input.ButtonInput;
import com.ixrilia.zc.input.Input;
import com.ixrilia.zc.input.InputVisitor;
import com.ixrilia.zc.input.Key;
import com.ixrilia.zc.input.KeyListener;
import com.ixrilia.zc.input.SampleEvent;
import com.ixrilia.zc.ui.DeviceController;
import com.ixrilia.zc.ui.MessageStep;
import com.ixrilia.zc.ui.OptionStep;
import com.ixrilia.zc.ui.Prompt;
import com.ixrilia.zc.ui.StartStep;
import com.ixrilia.zc.ui.Step;
import com.ixrilia.zc.ui.UiListener;

/**
 * The launcher Activity: shows MainView under the overlay, hands the view this Activity, and
 * owns the dialogs and the keys that MainView leaves to it (BACK and MENU).
 */
public final class Program extends Activity {

	HideViewHandler handler = new HideViewHandler(this);
	View overlayView;
	MainView mainView;
	ConnectionManager ixrilia;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mainView = (MainView) findViewById(R.id.mainview);
		overlayView = findViewById(R.id.overlay);
		// Set right after inflation, so MainView can call back into this Activity from its first
		// frame.
		mainView.activity = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The draw thread is paused before the music, so no frame runs with sound already paused.
		mainView.pauseDrawThread();
		// Paused, not stopped: a frame still drawing calls startMusic, which only a stop would let
		// restart.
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
			// While loading (the splash, state 7) the sounds and bitmaps are not there to release,
			// so 'yes' closes at once.
			new AlertDialog.Builder(this).setMessage(R.string.quit_question)
					.setPositiveButton(R.string.yes, mainView.gameState != 7 ? new QuitOnClickListener(this) : new ExitOnClickListener(this))
					.setNegativeButton(R.string.no, new DelayOnClickListener(this))
					.setNeutralButton(R.string.rate, new MarketLinkOnClickListener(this)).show();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// MENU opens the top menu over the title (5) or the pause menu over play (6), and
			// closes it.
			switch (mainView.gameState) {
				// MENU is consumed in every state, even when no menu change applies.
				case 1: mainView.gameState = 5; break;
				case 2: mainView.gameState = 6; break;
				case 5: mainView.gameState = 1; mainView.menu = null; break;
				case 6: mainView.gameState = 2; mainView.menu = null; break;
			}
			return true;
		}
		// Other keys go to the game view first (the fire keys M and D-pad centre), as to a focused
		// view.
		return mainView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return mainView.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
	}

	/**
	 * Connects the Bluetooth controller; called from the loading or draw thread. Its stick and
	 * buttons hold the touch slots the frame reads: 11 the stick, 10 fire (as the fire keys), 12
	 * ECM.
	 */
	final void enableIxrilia() {
		ixrilia = new ConnectionManager();
		// The stick slot is placed 1.5 times the stick reading away from the joystick centre; a
		// reading of (0.5, 0) gives joystickX + 0.75, and (0, 0) lifts the slot.
		ixrilia.addSampleListener(j -> hold(11, j.getX() != 0 || j.getY() != 0, mainView.joystickX + j.getX() * 1.5f, mainView.joystickY + j.getY() * 1.5f));
		ixrilia.addValueListener(new KeyListener() {
			public void onKeyPressed(Key key) { press(key.getCode(), true); }
			public void onKeyReleased(Key key) { press(key.getCode(), false); }
		});
		ixrilia.addStatusListener(new InputVisitor() {
			public void visitInput(Input input) {}
			public void visitTrigger(SampleEvent event) {}
			// Disconnected: nothing stays held.
			public void visitButton(ButtonInput button) { for (int slot = 10; slot < 13; slot++) hold(slot, false, 0, 0); }
		});
		final DeviceController controller = DeviceController.getInstance(ixrilia, PrefsConnectorStore.getInstance(getApplicationContext()));
		// The connection flow shows dialogs, so it starts on the UI thread whichever thread called
		// this.
		runOnUiThread(() -> showStep(((StartStep) controller.getCurrent()).nextStep()));
	}

	final void disableIxrilia() {
		// disconnect() waits up to 5 s for the reader thread.
		new Thread(ixrilia::disconnect).start();
	}

	/** Button 0 fires, button 1 triggers the ECM. */
	private void press(int code, boolean down) {
		// Codes other than 0 and 1 are ignored.
		if (code == 0) hold(10, down, mainView.fireButtonX, mainView.fireButtonY);
		if (code == 1) hold(12, down, mainView.ecmButtonX, mainView.ecmButtonY);
	}

	/** Holds the touch slot down at (x, y) while playing, else lifts it. */
	private void hold(int slot, boolean down, float x, float y) {
		// Both coordinates are written under the mainView lock, so a reader holding that lock sees
		// them as a pair.
		synchronized (mainView) {
			// -1 marks the slot as not touched; presses outside state 2 always lift it.
			mainView.touchX[slot] = down && mainView.gameState == 2 ? x : -1.0f;
			mainView.touchY[slot] = down && mainView.gameState == 2 ? y : -1.0f;
		}
	}

	/**
	 * Shows a step of the controller's connection flow on the UI thread until it is back at the
	 * start.
	 */
	private void showStep(final Step step) {
		// Types 1 to 3 each show something and lead to the next step; any other type shows nothing
		// and ends the chain.
		switch (step.getType()) {
			case 1:
				final OptionStep options = (OptionStep) step;
				new AlertDialog.Builder(this).setTitle(step.getText())
						.setItems(options.getOptions(), (dialog, which) -> showStep(options.choose(which)))
						.setOnCancelListener(dialog -> showStep(options.proceed())).show();
				break;
			case 2:
				final Prompt prompt = (Prompt) step;
				prompt.setListener(new UiListener() {
					public void onMessage(String message) { runOnUiThread(() -> Toast.makeText(Program.this, message, Toast.LENGTH_SHORT).show()); }
					public void onReady() { runOnUiThread(() -> showStep(prompt.takeAlternate())); }
				});
				break;
			case 3:
				final MessageStep message = (MessageStep) step;
				// A negative delay waits for the dialog to be dismissed; otherwise a toast is
				// shown and the flow advances after the delay in milliseconds.
				if (message.getDelay() < 0) {
					new AlertDialog.Builder(this).setTitle(step.getText()).setMessage(message.getMessage())
							.setPositiveButton(android.R.string.ok, null).setOnDismissListener(dialog -> showStep(message.advance())).show();
				}
				else {
					Toast.makeText(this, message.getMessage(), Toast.LENGTH_LONG).show();
					handler.postDelayed(() -> showStep(message.advance()), message.getDelay());
				}
				break;
		}
	}
}
