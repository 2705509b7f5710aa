package com.calrolix.SinisterPlanet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Starts Program as the host does and plays it with taps and keys while its draw thread runs. */
final class Host {
	final ActivityController<Program> controller;
	final Program program;
	final MainView view;

	Host() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		controller = Robolectric.buildActivity(Program.class).setup();
		program = controller.get();
		view = program.mainView;
	}

	/** Serves the main looper until the condition holds; fails after the timeout. */
	void waitUntil(String what, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			pause(10);
		}
	}

	void pause(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while (System.currentTimeMillis() < end);
	}

	void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		view.onTouchEvent(e);
		e.recycle();
	}

	/** Presses at (x, y) for a few frames, then lifts. */
	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		pause(150);
		touch(MotionEvent.ACTION_UP, x, y);
		pause(150);
	}

	boolean key(int keyCode) {
		return program.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	/**
	 * Waits for the title screen (state 1) after the splash and for the loading tasks: loading sets
	 * the title on its thread and again on the main thread when it ends.
	 */
	Host title() {
		waitUntil("title screen", 90000, () -> view.gameState == 1);
		CountDownLatch queued = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
		waitUntil("loading tasks", 90000, () -> queued.getCount() == 0);
		pause(50);
		return this;
	}

	/** Stops the draw thread so that no game runs on into the next test. */
	void stop() throws InterruptedException {
		DrawThread thread = view.drawThread;
		if (thread != null) {
			thread.setRunning(false);
			thread.join(5000);
		}
	}
}
