package com.calrolix.SinisterPlanet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The top menu over the title, the pause menu over play, the options and their saved settings. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	private final List<Runnable> held = new CopyOnWriteArrayList<>();
	private volatile boolean hold;
	private final AtomicInteger finished = new AtomicInteger();
	private final ExecutorService serial = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r);
		t.setDaemon(true);
		return t;
	});

	/**
	 * Starts Program on the title once the loader's onPostExecute, which sets state 1 again (and
	 * so would close a menu opened just before it), has run. While hold is set, tasks are kept.
	 */
	private Host start() {
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			if (hold) held.add(r);
			else serial.execute(() -> { r.run(); finished.incrementAndGet(); });
		});
		int before = finished.get();
		Host h = new Host().title();
		h.waitUntil("loader finished", 30000, () -> finished.get() > before);
		h.pause(50);
		return h;
	}

	private static Object field(Object owner, Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/**
	 * Waits for the menu to show the label, presses the middle of its button until a frame has
	 * seen it, lifts, and waits for the frame that handles the lift. Each event is delivered while
	 * no frame runs: a frame that sees the lift half done acts on the item once per frame.
	 */
	private static void tapItem(Host h, String label) throws Exception {
		h.waitUntil("menu item " + label, 5000, () -> h.view.menu != null && Arrays.asList(h.view.menu.labels).contains(label));
		MenuView m = h.view.menu;
		int i = Arrays.asList(m.labels).indexOf(label);
		float x = ((float[]) field(m, MenuView.class, "buttonX"))[i] + (int) field(m, MenuView.class, "buttonWidth") / 2;
		float y = ((float[]) field(m, MenuView.class, "buttonY"))[i] + (int) field(m, MenuView.class, "buttonHeight") / 2;
		synchronized (h.view) {
			h.touch(MotionEvent.ACTION_DOWN, x, y);
		}
		h.waitUntil("press on " + label, 5000, () -> m.selected == i);
		double frame;
		synchronized (h.view) {
			h.touch(MotionEvent.ACTION_UP, x, y);
			frame = h.view.frameTally;
		}
		h.waitUntil("lift on " + label, 5000, () -> h.view.frameTally > frame);
		synchronized (h.view) {
			// the frame that handles the lift has ended
		}
	}

	private static void openMenu(Host h, int state) {
		h.key(KeyEvent.KEYCODE_MENU);
		h.waitUntil("menu in state " + state, 5000, () -> h.view.gameState == state && h.view.menu != null);
	}

	private static String[] openOptions(Host h) throws Exception {
		openMenu(h, 5);
		tapItem(h, "Options");
		h.waitUntil("options", 5000, () -> Arrays.asList(h.view.menu.labels).contains("Back"));
		return h.view.menu.labels.clone();
	}

	private static boolean musicPlaying() throws Exception {
		Map<?, ?> players = (Map<?, ?>) field(null, SoundManager.class, "players");
		return ((MediaPlayer) players.get(R.raw.gemdroids)).isPlaying();
	}

	@Test
	public void topMenuOverTheTitle() throws Exception {
		Host h = start();
		hold = true;
		try {
			openMenu(h, 5);
			assertArrayEquals(new String[] {"Instructions", "Options", "Download scores", "Resume", "Exit"}, h.view.menu.labels);
			tapItem(h, "Instructions");
			h.waitUntil("how to play", 5000, () -> h.view.gameState == 27);
			h.tap(235, 160);
			h.waitUntil("title after how to play", 5000, () -> h.view.gameState == 1);

			openOptions(h);
			tapItem(h, "Back");
			h.waitUntil("top menu again", 5000, () -> Arrays.asList(h.view.menu.labels).contains("Exit"));

			tapItem(h, "Download scores");
			h.waitUntil("download started", 5000, () -> held.size() == 1);
			assertTrue("banner shows while downloading", GameState.isPlaying);
			assertEquals(1, h.view.gameState);
			held.remove(0).run();
			h.waitUntil("banner cleared", 5000, () -> !GameState.isPlaying);

			openMenu(h, 5);
			tapItem(h, "Resume");
			h.waitUntil("title after resume", 5000, () -> h.view.gameState == 1 && h.view.menu == null);

			Achievements.aliensKilled = 4321;
			openMenu(h, 5);
			tapItem(h, "Exit");
			h.waitUntil("program finished", 10000, () -> h.program.isFinishing());
			assertEquals("the stats are saved on exit", 1, held.size());
			held.remove(0).run();
			ScoreDatabase db = new ScoreDatabase(h.program);
			db.open();
			assertEquals(4321, db.getGameStat("aliensKilled"));
			db.close();
		} finally {
			h.stop();
		}
	}

	@Test
	public void pauseMenuDuringPlay() throws Exception {
		Host h = start();
		try {
			h.tap(235, 160);
			h.waitUntil("mode choice", 5000, () -> h.view.gameState == 10 && h.view.modeY[1] > 0);
			h.tap(h.view.modeX[1], h.view.modeY[1]);
			h.waitUntil("planet choice", 10000, () -> h.view.gameState == 9 && h.view.powerupY[0] > 0);
			h.tap(h.view.powerupX[0], h.view.powerupY[0]);
			h.waitUntil("play", 10000, () -> h.view.gameState == 2);
			h.view.playerShip.x = 700;
			h.view.playerShip.y = 600;
			int wave = GameState.wave;

			openMenu(h, 6);
			tapItem(h, "Resume");
			h.waitUntil("play again", 5000, () -> h.view.gameState == 2);
			assertEquals(wave, GameState.wave);
			assertEquals(700, h.view.playerShip.x, 20);
			assertEquals(600, h.view.playerShip.y, 20);

			openMenu(h, 6);
			tapItem(h, "Exit");
			h.waitUntil("title after exit", 5000, () -> h.view.gameState == 1 && h.view.menu == null);
		} finally {
			h.stop();
		}
	}

	@Test
	public void optionsFlipAndAreSaved() throws Exception {
		Host h = start();
		try {
			assertArrayEquals(new String[] {"Sound: on", "Fire: top right", "Mode: Normal", "Autofire: on", "Controller: off", "Back"}, openOptions(h));

			tapItem(h, "Sound: on");
			assertEquals("Sound: off", h.view.menu.labels[0]);
			assertEquals(0, SettingsDao.getSetting(h.program, "soundLevel"));
			assertFalse("music stops", musicPlaying());
			assertEquals("effects are muted", 0, SoundManager.play(R.raw.press1, 0));
			tapItem(h, "Sound: off");
			assertEquals("Sound: on", h.view.menu.labels[0]);
			assertEquals(10, SettingsDao.getSetting(h.program, "soundLevel"));
			assertTrue("music starts", musicPlaying());
			assertEquals(1, SoundManager.play(R.raw.press1, 0));

			tapItem(h, "Fire: top right");
			assertEquals("Fire: bottom right", h.view.menu.labels[1]);
			assertEquals(1, SettingsDao.getSetting(h.program, "fireButtonPosition"));

			tapItem(h, "Mode: Normal");
			assertEquals("Mode: Expert", h.view.menu.labels[2]);
			assertEquals(100, SettingsDao.getSetting(h.program, "gameSpeed"));

			tapItem(h, "Autofire: on");
			assertEquals("Autofire: off", h.view.menu.labels[3]);
			assertEquals(0, SettingsDao.getSetting(h.program, "autoFire"));

			tapItem(h, "Controller: off");
			assertEquals("Controller: on", h.view.menu.labels[4]);
			assertEquals(1, SettingsDao.getSetting(h.program, "ixrilia"));
			tapItem(h, "Controller: on");
			assertEquals("Controller: off", h.view.menu.labels[4]);
			assertEquals(0, SettingsDao.getSetting(h.program, "ixrilia"));

			tapItem(h, "Back");
			assertEquals("Instructions", h.view.menu.labels[0]);
		} finally {
			h.stop();
		}
	}

	@Test
	public void modeCyclesEasyNormalExpert() throws Exception {
		Host h = start();
		try {
			openOptions(h);
			String[][] steps = {{"Mode: Normal", "Mode: Expert", "100"}, {"Mode: Expert", "Mode: Easy", "50"}, {"Mode: Easy", "Mode: Normal", "75"}};
			for (String[] step : steps) {
				tapItem(h, step[0]);
				assertEquals(step[1], h.view.menu.labels[2]);
				assertEquals(Integer.parseInt(step[2]), SettingsDao.getSetting(h.program, "gameSpeed"));
				assertEquals(Integer.parseInt(step[2]) / 100f, GameState.speedFactor, 0.001f);
			}
		} finally {
			h.stop();
		}
	}

	@Test
	public void savedSettingsComeBackInANewProgram() throws Exception {
		Host first = start();
		try {
			openOptions(first);
			for (String label : new String[] {"Sound: on", "Fire: top right", "Mode: Normal", "Autofire: on"}) tapItem(first, label);
		} finally {
			first.stop();
		}
		Host h = start();
		try {
			assertEquals(0, GameState.soundLevel);
			assertEquals(1, GameState.fireButtonPosition);
			assertEquals(1.0f, GameState.speedFactor, 0.001f);
			assertEquals(0, GameState.autoFire);
			assertArrayEquals(new String[] {"Sound: off", "Fire: bottom right", "Mode: Expert", "Autofire: off", "Controller: off", "Back"}, openOptions(h));
		} finally {
			h.stop();
		}
	}
}
