/*
 * Drives the game's menus in Robolectric through the Host harness. The MENU key opens a menu,
 * tapItem picks an entry by its label, and waitUntil polls the view's state until a condition
 * holds. The tests cover the top menu over the title and the pause menu during play. They also
 * check that each option tap rewrites its label and stores an integer through SettingsDao and
 * GameState, and that a second Host reads the stored options back. Where the order of background
 * work matters, AsyncTask work is collected in held, so the test runs each task by hand.
 */
package com.calrolix.SinisterPlanet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.KeyEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The top menu over the title, the pause menu over play, the options and their saved settings. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	/** Background tasks held back so that the banner they raise can be seen. */
	private final List<Runnable> held = new CopyOnWriteArrayList<>();

	/**
	 * Sends MENU, then polls for up to 5 seconds until the view reaches the given state with a
	 * menu set; the tests pass 5 over the title and 6 during play.
	 */
	private static void openMenu(Host h, int state) {
		h.key(KeyEvent.KEYCODE_MENU);
		h.waitUntil("menu in state " + state, 5000, () -> h.view.gameState == state && h.view.menu != null);
	}

	/**
	 * Opens the top menu, taps Options and waits for a "Back" label; it returns a copy of the
	 * labels, so later taps that rewrite them leave the returned array as it was.
	 */
	private static String[] openOptions(Host h) {
		openMenu(h, 5);
		h.tapItem("Options");
		h.waitUntil("options", 5000, () -> Arrays.asList(h.view.menu.labels).contains("Back"));
		return h.view.menu.labels.clone();
	}

	/**
	 * Reads SoundManager's private players map by reflection and asks the player stored under
	 * R.raw.gemdroids whether it is playing.
	 */
	private static boolean musicPlaying() {
		Map<?, ?> players = (Map<?, ?>) Host.get(SoundManager.class, "players");
		return ((MediaPlayer) players.get(R.raw.gemdroids)).isPlaying();
	}

	@Test
	public void topMenuOverTheTitle() throws Exception {
		Host h = new Host().title();
		// AsyncTask work now lands in held instead of running, so the test decides when the
		// download and the save on exit take place.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		try {
			openMenu(h, 5);
			assertArrayEquals(new String[] {"Instructions", "Options", "Download scores", "Resume", "Exit"}, h.view.menu.labels);
			h.tapItem("Instructions");
			h.waitUntil("how to play", 5000, () -> h.view.gameState == 27);
			// A tap at 235,160 leaves the instructions screen; the wait then expects state 1, the
			// title.
			h.tap(235, 160);
			h.waitUntil("title after how to play", 5000, () -> h.view.gameState == 1);

			openOptions(h);
			h.tapItem("Back");
			h.waitUntil("top menu again", 5000, () -> Arrays.asList(h.view.menu.labels).contains("Exit"));

			h.tapItem("Download scores");
			// Exactly one task is held once the download is queued; while it stays unrun the
			// banner flag stays up and the view stays in state 1.
			h.waitUntil("download started", 5000, () -> held.size() == 1);
			assertTrue("banner shows while downloading", GameState.downloadingScores);
			assertEquals(1, h.view.gameState);
			// Running the held task by hand finishes the download, and only then is the banner
			// cleared.
			held.remove(0).run();
			h.waitUntil("banner cleared", 5000, () -> !GameState.downloadingScores);

			openMenu(h, 5);
			h.tapItem("Resume");
			h.waitUntil("title after resume", 5000, () -> h.view.gameState == 1 && h.view.menu == null);

			// A distinctive count set just before Exit, so the value read back from the database
			// can only come from the save on exit.
			Achievements.aliensKilled = 4321;
			openMenu(h, 5);
			h.tapItem("Exit");
			h.waitUntil("program finished", 10000, () -> h.program.isFinishing());
			// Exit queues one task for the stats, and it reaches the database only when it is run
			// on the next line, so the read below sees 4321.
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
		Host h = new Host().title();
		try {
			h.chooseMode(1);
			h.choosePlanet(0);
			// Puts the ship at a known spot; after Resume the position checks allow 20 units
			// either way.
			h.view.playerShip.x = 700;
			h.view.playerShip.y = 600;
			// The wave is captured before pausing, and Resume must leave it unchanged.
			int wave = GameState.wave;

			openMenu(h, 6);
			h.tapItem("Resume");
			h.waitUntil("play again", 5000, () -> h.view.gameState == 2);
			assertEquals(wave, GameState.wave);
			assertEquals(700, h.view.playerShip.x, 20);
			assertEquals(600, h.view.playerShip.y, 20);

			openMenu(h, 6);
			h.tapItem("Exit");
			h.waitUntil("title after exit", 5000, () -> h.view.gameState == 1 && h.view.menu == null);
		} finally {
			h.stop();
		}
	}

	@Test
	public void optionsFlipAndAreSaved() throws Exception {
		Host h = new Host().title();
		try {
			assertArrayEquals(new String[] {"Sound: on", "Fire: top right", "Mode: Normal", "Autofire: on", "Controller: off", "Back"}, openOptions(h));

			// Each tap rewrites the label in place and stores the setting at once. Sound off
			// stores 0, stops the music, and play returns 0. Sound on stores 10, starts the music,
			// and play returns 1.
			h.tapItem("Sound: on");
			assertEquals("Sound: off", h.view.menu.labels[0]);
			assertEquals(0, SettingsDao.getSetting(h.program, "soundLevel"));
			assertFalse("music stops", musicPlaying());
			assertEquals("effects are muted", 0, SoundManager.play(R.raw.press1, 0));
			h.tapItem("Sound: off");
			assertEquals("Sound: on", h.view.menu.labels[0]);
			assertEquals(10, SettingsDao.getSetting(h.program, "soundLevel"));
			assertTrue("music starts", musicPlaying());
			assertEquals(1, SoundManager.play(R.raw.press1, 0));

			// Fire position stores 1, Expert mode stores gameSpeed 100, autofire off stores 0, and
			// the controller entry toggles ixrilia between 1 and 0.
			h.tapItem("Fire: top right");
			assertEquals("Fire: bottom right", h.view.menu.labels[1]);
			assertEquals(1, SettingsDao.getSetting(h.program, "fireButtonPosition"));

			h.tapItem("Mode: Normal");
			assertEquals("Mode: Expert", h.view.menu.labels[2]);
			assertEquals(100, SettingsDao.getSetting(h.program, "gameSpeed"));

			h.tapItem("Autofire: on");
			assertEquals("Autofire: off", h.view.menu.labels[3]);
			assertEquals(0, SettingsDao.getSetting(h.program, "autoFire"));

			h.tapItem("Controller: off");
			assertEquals("Controller: on", h.view.menu.labels[4]);
			assertEquals(1, SettingsDao.getSetting(h.program, "ixrilia"));
			h.tapItem("Controller: on");
			assertEquals("Controller: off", h.view.menu.labels[4]);
			assertEquals(0, SettingsDao.getSetting(h.program, "ixrilia"));

			h.tapItem("Back");
			assertEquals("Instructions", h.view.menu.labels[0]);
		} finally {
			h.stop();
		}
	}

	@Test
	public void modeCyclesEasyNormalExpert() throws Exception {
		Host h = new Host().title();
		try {
			openOptions(h);
			// Each row holds the label to tap, the label expected afterwards and the stored
			// gameSpeed; speedFactor is gameSpeed / 100, so 75 gives 0.75. Three taps go round
			// Normal, Expert, Easy and back to Normal.
			String[][] steps = {{"Mode: Normal", "Mode: Expert", "100"}, {"Mode: Expert", "Mode: Easy", "50"}, {"Mode: Easy", "Mode: Normal", "75"}};
			for (String[] step : steps) {
				h.tapItem(step[0]);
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
		// The first program flips four options and stops. The new Host must load them from
		// storage: soundLevel 0, fireButtonPosition 1, speedFactor 1.0 from gameSpeed 100, and
		// autoFire 0.
		Host first = new Host().title();
		try {
			openOptions(first);
			for (String label : new String[] {"Sound: on", "Fire: top right", "Mode: Normal", "Autofire: on"}) first.tapItem(label);
		} finally {
			first.stop();
		}
		Host h = new Host().title();
		try {
			assertEquals(0, GameState.soundLevel);
			assertEquals(1, GameState.fireButtonPosition);
			assertEquals(1.0f, GameState.speedFactor, 0.001f);
			assertEquals(0, GameState.autoFire);
			// Controller stays off because the first program never tapped it.
			assertArrayEquals(new String[] {"Sound: off", "Fire: bottom right", "Mode: Expert", "Autofire: off", "Controller: off", "Back"}, openOptions(h));
		} finally {
			h.stop();
		}
	}
}
