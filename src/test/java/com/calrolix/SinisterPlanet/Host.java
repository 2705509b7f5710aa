package com.calrolix.SinisterPlanet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.lang.reflect.Field;
import java.util.Arrays;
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
		// Every media source gets a 100 ms length and no preparation delay, so the game's players
		// can prepare under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		controller = Robolectric.buildActivity(Program.class).setup();
		program = controller.get();
		view = program.mainView;
	}

	/** Serves the main looper until the condition holds; fails after the timeout. */
	void waitUntil(String what, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// The condition is tested before the deadline, so one that holds just at the timeout
			// still passes.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			pause(10);
		}
	}

	void pause(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			// Runs what is posted to the main looper so far; the sleep after it gives the draw
			// thread time to run frames.
			shadowOf(Looper.getMainLooper()).idle();
			sleep(5);
		} while (System.currentTimeMillis() < end);
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, so each event stands alone with no gesture
		// history.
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

	/**
	 * Holds a finger at (x, y) until the game has seen it, then lifts it; answers the frame tally at
	 * the lift. Each event lands between frames, so that no frame acts on one half delivered.
	 */
	double press(float x, float y, BooleanSupplier seen) {
		synchronized (view) {
			touch(MotionEvent.ACTION_DOWN, x, y);
		}
		waitUntil("press seen at " + x + "," + y, 30000, seen);
		synchronized (view) {
			touch(MotionEvent.ACTION_UP, x, y);
			// Read under the same lock as the lift, so every frame counted above this value has
			// seen the lift.
			return view.frameTally;
		}
	}

	/**
	 * Taps the middle of the menu button with this label once the menu shows it, and waits for the
	 * frame that handles the lift to end without serving the main looper, so that a task the item
	 * starts cannot end unseen.
	 */
	void tapItem(String label) {
		waitUntil("menu item " + label, 30000, () -> view.menu != null && Arrays.asList(view.menu.labels).contains(label));
		MenuView m = view.menu;
		int i = Arrays.asList(m.labels).indexOf(label);
		// Half the width is taken in int, so a width of 101 aims 50 pixels in.
		float x = ((float[]) get(m, "buttonX"))[i] + (int) get(m, "buttonWidth") / 2;
		float y = ((float[]) get(m, "buttonY"))[i] + (int) get(m, "buttonHeight") / 2;
		// selected reaching i shows the down landed on this button, not on a neighbour.
		double frame = press(x, y, () -> m.selected == i);
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			synchronized (view) {
				if (view.frameTally > frame) return; // read between frames: that frame has ended
			}
			assertTrue("timed out waiting for the lift on " + label, System.currentTimeMillis() < end);
			sleep(5);
		}
	}

	/** From the title, taps into the mode chooser and picks mode 0 (arcade) or 1 (battle); ends at the planet chooser. */
	void chooseMode(int mode) {
		// State 10 is the mode chooser that the centre tap opens.
		press(GameState.screenWidth / 2, GameState.screenHeight / 2, () -> view.gameState == 10);
		// Both choices have a place once modeY[1] is positive.
		waitUntil("mode chooser", 30000, () -> view.modeY[1] > 0);
		press(view.modeX[mode], view.modeY[mode], () -> view.gameState != 10);
		// Waits for the chooser's layout as well as the state, since planetChoiceX starts at zero.
		waitUntil("planet chooser", 30000, () -> view.gameState == 9 && view.planetChoiceX[4] != 0);
	}

	/** On the planet chooser, picks the planet (0 the first) and waits for wave play. */
	void choosePlanet(int planet) {
		// A planet with no positive x is not offered.
		assertTrue("planet " + planet + " unlocked", view.planetChoiceX[planet] > 0);
		press(view.planetChoiceX[planet], view.planetChoiceY[planet], () -> view.gameState == 2);
	}

	/** The name entry keyboard's keys in the order it lays them out: < rubs out, # is ok. */
	static final String KEYS = "QWERTYUIOPASDFGHJKLZXCVBNM <#";

	/** Types on the name entry keyboard, holding each key until the game has taken it. */
	void type(String keys) {
		int[] kx = (int[]) get(view, "keyX"), ky = (int[]) get(view, "keyY");
		for (char c : keys.toCharArray()) {
			// A character not in KEYS gives -1, and the array read below throws.
			int k = KEYS.indexOf(c);
			press(kx[k], ky[k], () -> (Boolean) get(view, "inputConsumed"));
		}
	}

	/** A private field of o, or a static one of the class o. */
	private static Field field(Object o, String name) throws ReflectiveOperationException {
		// getDeclaredField sees only the named class, so a field declared in a superclass fails as
		// an AssertionError.
		Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(Object o, String name) {
		try {
			return field(o, name).get(o instanceof Class ? null : o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object o, String name, Object value) {
		try {
			field(o, name).set(o instanceof Class ? null : o, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	boolean key(int keyCode) {
		return program.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	/**
	 * Waits for the title screen (state 1) after the splash and for the loading tasks: loading sets
	 * the title on its thread and again on the main thread when it ends. Loading queues the first
	 * score download just after it sets the title, maybe behind the first mark: the second follows it.
	 */
	Host title() {
		waitUntil("title screen", 90000, () -> view.gameState == 1);
		for (int mark = 0; mark < 2; mark++) {
			CountDownLatch queued = new CountDownLatch(1);
			// The serial executor runs tasks in order, so once this marker has run, everything
			// queued before it has ended.
			AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
			waitUntil("loading tasks", 90000, () -> queued.getCount() == 0);
		}
		// Serves what the last task posted back to the main thread.
		pause(50);
		return this;
	}

	/** Stops the draw thread so that no game runs on into the next test. */
	void stop() throws InterruptedException {
		DrawThread thread = view.drawThread;
		if (thread != null) {
			thread.setRunning(false);
			// The bounded join keeps a stuck thread from hanging the run; it may still be alive
			// afterwards.
			thread.join(5000);
		}
	}
}
