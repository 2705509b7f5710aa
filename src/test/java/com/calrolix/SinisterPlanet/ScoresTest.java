/*
 * Tests name entry, the hall of fame and achievements as they are stored in ScoreDatabase and
 * loaded back. Shared static helpers carry each test along. start launches Program and waits for
 * the title's hall of fame, play goes through the mode and planet choosers, gameOver applies
 * damage through MainView's private damage method to reach name entry, and addScore writes rows
 * directly with a back-dated time. Several tests stop one Host and start another, so that what
 * they check can only have come from the database. Private fields are read by reflection through
 * Host.get.
 */
package com.calrolix.SinisterPlanet;

import static com.calrolix.SinisterPlanet.Host.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Name entry, hall of fame and achievements kept in the game's database. */
@RunWith(RobolectricTestRunner.class)
public class ScoresTest {
	/** From the title through the mode and planet choosers into wave play on normal speed. */
	static void play(Host h, int planet) {
		// Set before the choosers, so the wave runs at 0.75 whatever an earlier test left in this
		// static.
		GameState.speedFactor = 0.75f;
		h.chooseMode(1);
		h.choosePlanet(planet);
		// Returns only once the player's ship has left state 0.
		h.waitUntil("wave start", 10000, () -> h.view.playerShip.state != 0);
	}

	/** Health to zero in a wave through the game's own damage path, then on to name entry. */
	static void gameOver(Host h, long score) throws Exception {
		play(h, 0);
		// handleWaveDamage is private, so reflection is used and setAccessible lets invoke reach
		// it.
		Method damage = MainView.class.getDeclaredMethod("handleWaveDamage", float.class);
		damage.setAccessible(true);
		// The score write and the damage happen under the view's monitor, as one step for any code
		// that also locks the view.
		synchronized (h.view) {
			GameState.score = score;
			damage.invoke(h.view, 1000f);
		}
		// Waits for state 4 with a non-empty entryTitle and key 28 placed at an x above 0, so
		// characters typed next land on keys that are laid out.
		h.waitUntil("name entry", 20000, () -> h.view.gameState == 4
				&& !"".equals(get(h.view, "entryTitle")) && ((int[]) get(h.view, "keyX"))[28] > 0);
	}

	/**
	 * A time in the database's minute format, ageMillis before now; for example 8 * 24 * 3600000
	 * gives a time eight days ago.
	 */
	static String stamp(long ageMillis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() - ageMillis));
	}

	static void addScore(Host h, String name, long points, long ageMillis) {
		ScoreDatabase db = new ScoreDatabase(h.view.getContext()).open();
		// The name doubles as the uuid; the wave is always 3 and the source "L".
		db.addScore(name, name, points, 3, stamp(ageMillis), "L", "local_highscores");
		db.close();
	}

	/** Starts Program and waits until the title has loaded the hall of fame. */
	static Host start() {
		Host h = new Host().title();
		h.waitUntil("hall of fame loaded", 10000, () -> h.view.pendingScreen == 45);
		return h;
	}

	static float page(Host h) {
		// Reads the draw thread's private scrollTarget rather than the current scroll and divides
		// it by GameState.credits, so the pages come out as 0, 1, 2.
		return (Float) get(h.view.drawThread, "scrollTarget") / GameState.credits;
	}

	/** Scrolls on from the first page as the title's right arrow does; answers the page it settles on. */
	static float next(Host h) {
		// Waits for the target to leave page 0, then 300 ms more so that any skipped page has
		// settled before it is read.
		h.view.scrollNext = true;
		h.waitUntil("next page", 5000, () -> page(h) != 0);
		h.pause(300);
		return page(h);
	}

	@Test
	public void nameEntryStoresTheScoreAndTheNextEntryStartsEmpty() throws Exception {
		Host h = start();
		try {
			gameOver(h, 4321);
			// A rub-out on an empty name leaves it empty; "SAMX<" then rubs out the X, and "#"
			// confirms SAM.
			h.type("<");
			assertEquals("rub-out on an empty name", "", get(h.view, "enteredName"));
			h.type("SAMX<");
			assertEquals("SAM", get(h.view, "enteredName"));
			h.type("#");
			h.waitUntil("title", 10000, () -> h.view.gameState == 1);
			ScoreDatabase db = new ScoreDatabase(h.view.getContext()).open();
			Cursor c = db.getLocalHighscores();
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("SAM", c.getString(c.getColumnIndex("name")));
			assertEquals(4321, c.getLong(c.getColumnIndex("points")));
			// Wave 1 because play started on planet 0.
			assertEquals(1, c.getInt(c.getColumnIndex("wave")));
			Date time = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(c.getString(c.getColumnIndex("time")));
			// Allows ten minutes (600000 ms) either way of now, since the stored time keeps only
			// whole minutes.
			assertTrue("stored now", Math.abs(System.currentTimeMillis() - time.getTime()) < 600000);
			c.close();
			db.close();

			gameOver(h, 100);
			assertEquals("next name entry starts empty", "", get(h.view, "enteredName"));
		} finally {
			h.stop();
		}
	}

	@Test
	public void hallOfFameShowsStoredScoresBestFirstAndThisWeekAfterRestart() throws Exception {
		Host[] h = {start()};
		try {
			// With no stored scores the title passes over both hall-of-fame pages and its target
			// lands on page 2.
			h[0].waitUntil("hall of fame skipped without scores", 10000, () -> page(h[0]) == 2);
			// Eight days old, so, as the checks below show, it counts in the all-time list
			// (entries from 0) but not in this week's list (entries from 10).
			addScore(h[0], "OLD", 9000, 8 * 24 * 3600000L);
			h[0].stop();
			h[0] = start();
			assertEquals(1, HighScoreTable.entries[0].count);
			assertEquals("OLD", HighScoreTable.entries[0].name);
			assertEquals(0, HighScoreTable.entries[10].count);
			assertEquals("all-time page shown", 0, page(h[0]), 0);
			// With this week's list empty, next goes from page 0 straight to 2.
			assertEquals("empty week page skipped", 2, next(h[0]), 0);
			addScore(h[0], "LOW", 3000, 0);
			// One day old, so it joins LOW in this week's list, ranked above it by points.
			addScore(h[0], "HIGH", 7000, 24 * 3600000L);
			h[0].stop();
			h[0] = start();
			assertEquals(3, HighScoreTable.entries[0].count);
			assertEquals(Arrays.asList("OLD", "HIGH", "LOW"), Arrays.asList(HighScoreTable.entries[0].name,
					HighScoreTable.entries[1].name, HighScoreTable.entries[2].name));
			assertEquals(9000, HighScoreTable.entries[0].score);
			assertEquals(3, HighScoreTable.entries[0].wave);
			assertEquals(2, HighScoreTable.entries[10].count);
			assertEquals(Arrays.asList("HIGH", "LOW"), Arrays.asList(HighScoreTable.entries[10].name,
					HighScoreTable.entries[11].name));
			assertEquals("this week's page shown", 1, next(h[0]), 0);
		} finally {
			h[0].stop();
		}
	}

	static boolean starLit(int row) {
		Bitmap frame = host.HostSurfaceView.lastFrame;
		// The star for a row on the awards page: x is a fifth across plus 16 scaled; y is a
		// quarter down plus (48 + 50 * row) scaled, less 20 times the density. Row 0 is Rookie and
		// row 1 Veteran.
		int x = (int) (GameState.screenWidth / 5 + 16 * GameState.scale);
		int y = (int) (GameState.screenHeight / 4 + (32 + 16 + 50 * row) * GameState.scale - 20 * GameState.density);
		int p = frame.getPixel(x, y);
		// Counts as lit when the red channel is above 200 and blue is below 100.
		return (p >> 16 & 255) > 200 && (p & 255) < 100;
	}

	@Test
	public void achievementsUnlockInPlayAndSurviveARestart() throws Exception {
		Host h = start();
		try {
			play(h, 0);
			MediaPlayer bell = (MediaPlayer) ((Map<?, ?>) get(SoundManager.class, "players")).get(R.raw.achievement);
			assertFalse(bell.isPlaying());
			// The counters change under the view's lock; the test then expects achievements 1 and
			// 7 to unlock.
			synchronized (h.view) {
				Achievements.aliensKilled = 501;
				Achievements.witchspaceCount = 6;
			}
			h.waitUntil("kill and witchspace awards", 10000, () -> Achievements.achieved[1] && Achievements.achieved[7]);
			assertTrue("achievement sound", bell.isPlaying());
			// The last base ship gone on wave 4 destroys the first planet.
			synchronized (h.view) {
				GameState.wave = 4;
				GameState.baseAttack = true;
			}
			h.waitUntil("planet award and its floating text", 30000, () -> Achievements.achieved[16] && Arrays.stream(
					(Object[]) get(FloatingText.class, "instances")).anyMatch(t -> t != null && "Second planet".equals(get(t, "text"))));
			ScoreDatabase db = new ScoreDatabase(h.view.getContext()).open();
			// The stats are written in the background, so the read is polled until "Second planet"
			// reads 1, with the database kept open throughout.
			h.waitUntil("stats saved", 10000, () -> db.getGameStat("Second planet") == 1);
			assertTrue(db.getGameStat("aliensKilled") >= 501);
			assertEquals(6, db.getGameStat("witchspaceCounter"));
			assertEquals(1, db.getGameStat("Rookie"));
			db.close();
		} finally {
			h.stop();
		}
		// Clears the statics, so the values the second program shows can only come from the
		// database.
		Arrays.fill(Achievements.achieved, false);
		Achievements.aliensKilled = Achievements.witchspaceCount = 0;
		Host h2 = start();
		try {
			assertTrue(Achievements.achieved[1] && Achievements.achieved[7] && Achievements.achieved[16]);
			assertTrue(Achievements.aliensKilled >= 501);
			assertEquals(6, Achievements.witchspaceCount);
			h2.waitUntil("Rookie lit on the awards page", 6000, () -> page(h2) == 2 && starLit(0));
			assertFalse("Veteran not lit", starLit(1));
			play(h2, 1);
			// With the planet award stored, choosing planet 1 starts at wave 5.
			assertEquals("starts on the second planet", 5, GameState.wave);
		} finally {
			h2.stop();
		}
	}

	@Test
	public void maximumPowerNeedsCannonsEnginesShieldsAndAPod() {
		// Resets the statics, then builds one Turret; the finally clears Turret.pool[0], so later
		// tests do not find it there. With cannons and engines at 1, achievement 9 is picked only
		// once shields also reach 1.
		Achievements.aliensKilled = Achievements.witchspaceCount = Achievements.stage = 0;
		Arrays.fill(Achievements.achieved, false);
		new Turret(0, 0, new Bitmap[] {Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)}, 16, 16, 0, null);
		try {
			GameState.cannonsLevel = GameState.enginesLevel = 1;
			GameState.shieldsLevel = 0;
			assertNotEquals(9, Achievements.pickAchievement());
			GameState.shieldsLevel = 1;
			assertEquals(9, Achievements.pickAchievement());
		} finally {
			Turret.pool[0] = null;
		}
	}
}
