/*
 * Plays the game through Host, which builds Program under Robolectric and lets its draw thread
 * run, while each test waits on the shared static state (GameState, the sprite pools, Crystal and
 * Achievements). A test first calls choose, play or shopThenWave, which set h and v; every other
 * helper needs them. Changes to the pools are made inside synchronized (v), the lock Host also
 * takes to land touches between frames, so that no frame sees half an edit. The draw thread keeps
 * running between steps, so most checks poll with waitUntil instead of asserting at once.
 */
package com.calrolix.SinisterPlanet;

import static com.calrolix.SinisterPlanet.Host.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Plays the game from the title: choosers, waves, shop, special waves and game over. */
@RunWith(RobolectricTestRunner.class)
public class GameplayTest {
	/**
	 * Mode indices as Host.chooseMode takes them.
	 */
	private static final int ARCADE = 0, BATTLE = 1;
	/**
	 * Null until choose or shopThenWave runs, which is why stop checks it.
	 */
	private Host h;
	private MainView v;

	/**
	 * Stops the draw thread and resets the statics that two tests set, so that a failure midway
	 * does not leave them set.
	 */
	@After
	public void stop() throws Exception {
		if (h != null) h.stop();
		Achievements.achieved[16] = false;
		GameState.autoFire = 0;
	}

	/** Title, then the difficulty the options menu sets, a tap to the mode chooser and the mode. */
	private void choose(float difficulty, int mode) {
		h = new Host().title();
		v = h.view;
		// Set after the title and before the mode choice, where the options menu would set it:
		// 0.75 for most tests, 0.5 for the easy one.
		GameState.speedFactor = difficulty;
		h.chooseMode(mode);
	}

	private void play(float difficulty, int mode) {
		choose(difficulty, mode);
		h.choosePlanet(0);
	}

	private void shipLive() {
		// State 8 is what these tests treat as live; other waits accept state 7 and up.
		h.waitUntil("ship live", 10000, () -> v.playerShip.state == 8);
	}

	/** Holds the fire button (or lifts it). */
	private void fire(boolean down) {
		h.touch(down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, v.fireButtonX, v.fireButtonY);
	}

	/** Puts p at distance d along the ship's heading and stops both. */
	private void ahead(Particle p, float d) {
		// Same lock as Host.press, so the move lands between frames.
		synchronized (v) {
			PlayerShip s = v.playerShip;
			// Angle 0 points up (y falls) and 90 points right: with angle 90 and d 110, p lands at
			// (s.x + 110, s.y). A negative d puts p behind the ship. Zeroing both velocities keeps
			// them from drifting apart before the next frame.
			double a = Math.toRadians(s.angle);
			p.x = s.x + (float) (Math.sin(a) * d);
			p.y = s.y - (float) (Math.cos(a) * d);
			p.velocityX = p.velocityY = s.velocityX = s.velocityY = 0;
		}
	}

	/** Presses the fire button (or a fire key) until a shot leaves, then lets go. */
	private void shoot(Runnable press) {
		// Starting with no shots in flight means the next shot counted comes from this press.
		h.waitUntil("no shots in flight", 3000, () -> shots() == 0);
		press.run();
		h.waitUntil("a shot", 3000, () -> shots() > 0);
		h.touch(MotionEvent.ACTION_UP, 0, 0);
	}

	private EnemyList liveEnemy(int type) {
		// A one-element array, because the lambda cannot assign a local. The last match in the
		// pool wins. Type 0 accepts any type.
		EnemyList[] found = new EnemyList[1];
		h.waitUntil("live enemy", 15000, () -> {
			for (EnemyList e : EnemyList.pool) if (e != null && e.state == 3 && (type == 0 || e.type == type)) found[0] = e;
			return found[0] != null;
		});
		return found[0];
	}

	/** Counts enemies of a type not dying, or asteroids of a size (type < 0), between frames. */
	private int count(int type) {
		// A negative type asks for asteroids of size -type: count(-2) counts asteroids of type 2.
		// Enemies in state 4 or 5 are left out.
		int n = 0;
		synchronized (v) {
			if (type < 0) for (Asteroid a : Asteroid.pool) n += a != null && a.type == -type ? 1 : 0;
			else for (EnemyList e : EnemyList.pool) n += e != null && e.type == type && e.state != 4 && e.state != 5 ? 1 : 0;
		}
		return n;
	}

	private void alienShotHitsShip() {
		// The bullet appears on the ship itself, so it hits on the next frame; the tests expect it
		// to take 15 times damageFactor off health.
		synchronized (v) { Bullet.spawn(v.playerShip.x, v.playerShip.y, 255, 0, 0, 0, 0, 1, 1); }
	}

	private static int pixel(int x, int y) {
		return host.HostSurfaceView.lastFrame.getPixel(x, y);
	}

	private static int shots() {
		int n = 0;
		// Type 0 is the player's shot.
		for (Bullet b : Bullet.pool) n += b != null && b.active && b.type == 0 ? 1 : 0;
		return n;
	}

	/** Every enemy on the field goes the way a bullet sends it. */
	private boolean killAll() {
		// Always true, so it can lead an && inside waitUntil, which clears the field on every poll
		// until the state check holds.
		synchronized (v) { for (EnemyList e : EnemyList.pool) if (e != null && e.state != 4 && e.state != 5) e.remove(); }
		return true;
	}

	private static List<String> texts() {
		List<String> t = new ArrayList<>();
		// FloatingText.instances is a static field, read through the class.
		for (Object f : (Object[]) get(FloatingText.class, "instances")) if (f != null) t.add((String) get(f, "text"));
		return t;
	}

	private void tapSlot(int slot) {
		// Slot positions are only filled in once the shop has drawn, hence the wait for y[slot] >
		// 0. x is capped at 460.
		int[] x = (int[]) get(v, "slotX"), y = (int[]) get(v, "slotY");
		h.waitUntil("shop drawn", 3000, () -> y[slot] > 0);
		h.tap(Math.min(x[slot], 460), y[slot]);
	}

	@Test
	public void titleModeAndUnlockedPlanetStartTheWave() {
		// Cleared first, so the assert below proves that choosing arcade sets it.
		GameState.arcadeMode = false;
		choose(0.75f, ARCADE);
		assertTrue(GameState.arcadeMode);
		Achievements.achieved[16] = true;
		h.waitUntil("planet 2 unlocked", 3000, () -> v.planetChoiceX[1] > 0);
		// 96 to the right of planet 2 misses it, and the game stays on the planet chooser (9).
		h.tap(v.planetChoiceX[1] + 96, v.planetChoiceY[1]);
		assertEquals("a locked planet cannot be picked", 9, v.gameState);
		h.tap(v.planetChoiceX[1], v.planetChoiceY[1]);
		h.waitUntil("first phase", 5000, () -> v.gameState == 2 && count(6) > 0);
		// Planet 2 starts at wave 5 with 8000 cash, seven enemies of type 6 and two of type 3.
		assertEquals(5, GameState.wave);
		assertEquals(8000, GameState.cash);
		assertEquals(7, count(6));
		assertEquals(2, count(3));
		h.waitUntil("wave banner", 3000, () -> texts().contains("Wave 5"));
	}

	@Test
	public void waveFlyShootCollectAndTakeHits() {
		play(0.75f, BATTLE);
		h.waitUntil("first phase", 3000, () -> count(6) > 0);
		assertEquals(5, count(6));
		assertEquals(0, count(3));
		shipLive();
		PlayerShip s = v.playerShip;
		float x0 = s.x, scroll0 = GameState.scrollX;
		// Holding 60 left of the joystick centre steers toward 270 and thrusts.
		h.touch(MotionEvent.ACTION_DOWN, v.joystickX - 60, v.joystickY);
		h.waitUntil("ship flies left", 5000, () -> s.x < x0 - 60);
		h.waitUntil("scanner shows the speed", 3000, () -> Color.green(pixel(67, 60)) > 200);
		h.touch(MotionEvent.ACTION_UP, 0, 0);
		assertEquals(270, s.angle, 20);
		assertTrue("camera follows", GameState.scrollX < scroll0 - 30);

		for (int size = 1; size <= 2; size++) {
			Asteroid a = null;
			for (Asteroid x : Asteroid.pool) if (x != null && x.type == size) a = x;
			long score = GameState.score;
			h.waitUntil("no shots in flight", 3000, () -> shots() == 0);
			synchronized (v) {
				// Every other asteroid is removed, so only a is in the shot's path; a sits 110
				// ahead.
				for (Asteroid x : Asteroid.pool) if (x != null && x != a) x.remove(); // none in the shot's way
				ahead(a, 110);
				double r = Math.toRadians(s.angle);
				// Speed 12 along the heading, using the same sin and -cos as ahead.
				Bullet.spawn(s.x, s.y, 255, 255, 255, (float) Math.sin(r) * 12, (float) -Math.cos(r) * 12, 2, 0);
			}
			// Each hit splits the asteroid into three of the next size and scores 5: size 1 gives
			// three of size 2, size 2 gives three of size 3.
			h.waitUntil("asteroid hit", 3000, () -> GameState.score > score);
			assertEquals("splits into three of the next size", 3, count(-size - 1));
			assertEquals(score + 5, GameState.score);
		}
		h.waitUntil("scanner shows the ship stopped", 3000, () -> Color.green(pixel(67, 60)) < 200);

		shoot(() -> fire(true));
		shoot(() -> h.key(KeyEvent.KEYCODE_M));
		// The M key is held this time: shots keep coming until the key-up below, which
		// Program.onKeyUp passes to MainView.
		h.key(KeyEvent.KEYCODE_M);
		h.waitUntil("a shot", 3000, () -> shots() > 0);
		h.program.onKeyUp(KeyEvent.KEYCODE_M, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_M));
		h.waitUntil("letting the key go stops the fire", 3000, () -> shots() == 0);
		shoot(() -> h.key(KeyEvent.KEYCODE_DPAD_CENTER));
		// With autoFire on, touching the joystick fires; it is turned off again at once.
		GameState.autoFire = 1;
		shoot(() -> h.touch(MotionEvent.ACTION_DOWN, v.joystickX, v.joystickY));
		GameState.autoFire = 0;

		EnemyList alien = liveEnemy(6);
		long score = GameState.score;
		fire(true);
		h.waitUntil("alien shot", 5000, () -> {
			// The alien is put 80 ahead on every poll until it dies, worth at least 50.
			if (alien.state != 4 && alien.state != 5) ahead(alien, 80);
			return alien.state == 4 || alien.state == 5;
		});
		fire(false);
		assertTrue(GameState.score >= score + 50);

		long cash = GameState.cash;
		int crystals = Crystal.collected;
		synchronized (v) {
			// The crystal is made on top of the ship. Picking it up adds 500 cash and one to
			// Crystal.collected.
			new Crystal(s.x, s.y, 0, 0, v.crystalFrames, v);
			Crystal.spawned++;
		}
		h.waitUntil("crystal picked up", 3000, () -> GameState.cash == cash + 500 && Crystal.collected == crystals + 1);

		// Low red at this pixel means the health bar is green.
		h.waitUntil("health bar green", 3000, () -> Color.red(pixel(20, 19)) < 60);
		float health = GameState.health;
		alienShotHitsShip();
		h.waitUntil("hit", 3000, () -> GameState.health < health);
		assertEquals(health - 15 * GameState.damageFactor, GameState.health, 0.5);
		shipLive();
		EnemyList rammed = liveEnemy(0);
		float before = GameState.health;
		// The enemy is moved onto the ship on every poll until a ram registers; a ram costs 20
		// times damageFactor.
		h.waitUntil("ram", 3000, () -> {
			synchronized (v) { rammed.x = s.x; rammed.y = s.y; }
			return GameState.health < before;
		});
		assertEquals(before - 20 * GameState.damageFactor, GameState.health, 0.5);
		h.waitUntil("health bar yellow", 3000, () -> {
			int p = pixel(20, 19);
			return Color.red(p) > 100 && Color.green(p) > 100 && Color.blue(p) < 80;
		});
	}

	/**
	 * n frames of 2h by 2h, opaque on their left half only: as many as the sprite has, as the draw
	 * thread draws it meanwhile.
	 */
	private static Bitmap[] leftHalves(int n, int h) {
		// One bitmap fills all n slots, so any frame index the draw thread uses is valid. With h
		// 16 the bitmap is 32 by 32, and columns 0 to 15 are white.
		Bitmap b = Bitmap.createBitmap(2 * h, 2 * h, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < h; x++) for (int y = 0; y < 2 * h; y++) b.setPixel(x, y, Color.WHITE);
		Bitmap[] frames = new Bitmap[n];
		Arrays.fill(frames, b);
		return frames;
	}

	@Test
	public void spritesAreHitWhereOpaqueEnemiesWrapTurnTheShortWayAndRunScripts() {
		play(0.75f, BATTLE);
		shipLive();
		EnemyList e = liveEnemy(6);
		synchronized (v) {
			Asteroid a = null;
			for (Asteroid x : Asteroid.pool) if (x != null) a = x;
			Bitmap[] asteroidFrames = a.frames, enemyFrames = e.frames;
			a.frames = leftHalves(asteroidFrames.length, a.halfWidth);
			e.frames = leftHalves(enemyFrames.length, (int) e.halfWidth);
			// A point halfWidth/2 left of centre falls on the opaque half and hits; the same
			// distance to the right misses. The real frames are put back afterwards.
			assertTrue(a.hitTest(a.x - a.halfWidth / 2, a.y));
			assertFalse(a.hitTest(a.x + a.halfWidth / 2, a.y));
			assertTrue(e.contains(e.x - e.halfWidth / 2, e.y));
			assertFalse(e.contains(e.x + e.halfWidth / 2, e.y));
			a.frames = asteroidFrames;
			e.frames = enemyFrames;

			Bitmap solid = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
			solid.eraseColor(Color.WHITE);
			// Frames opaque to their edges, made and removed at once.
			new Crystal(0, 0, 0, 0, new Bitmap[] {solid, solid}, v).remove(); // opaque to its edges

			// The worm sits at (300, 300) facing 350, and the ship is 200 away at bearing 10. One
			// update must raise the heading past 350, turning 20 degrees across 360 instead of 340
			// back.
			WormEnemy w = new WormEnemy(300, 300, 0, 0, 0, 0, 0, 0, (Bitmap[]) get(v, "alien7Frames"), (Bitmap[]) get(v, "alien7Parts"), 32, 32, false, v, true, 1, 3, 0, null, (byte) 0);
			w.state = 3;
			w.heading = 350;
			v.playerShip.x = 300 + (float) Math.sin(Math.toRadians(10)) * 200;
			v.playerShip.y = 300 - (float) Math.cos(Math.toRadians(10)) * 200;
			w.update();
			assertTrue("heading 350 turns up toward a ship at 10", w.heading > 350);
			w.remove();

			// The sub-routine turns 90 once and RET returns to the HOLD loop; at speed 10 the
			// assert expects velocityX 1.
			ScriptRunner sub = new ScriptRunner("SPEED 10;GOSUB TURN;HOLD:;WAIT 9;GOTO HOLD;TURN:;DIRADD 90;RET", e);
			for (int i = 0; i < 30; i++) sub.step();
			assertEquals("RET goes on after the GOSUB: one turn, to the right", 1, e.velocityX, 1e-3);
			// A thousand steps through a two-pass loop must run without error.
			ScriptRunner loop = new ScriptRunner("LOOP 2;DIRADD 10;ENDLOOP", e);
			for (int i = 0; i < 1000; i++) loop.step();

			// Just past the left edge, so wrapping must bring the enemy back beyond mid-world.
			e.x = -40;
		}
		h.waitUntil("a ship past the left edge comes back on the right", 3000, () -> e.x > GameState.worldWidth / 2);
	}

	@Test
	public void clearedBattleWaveOpensShopThatSellsWhatCashCovers() {
		play(0.75f, BATTLE);
		// Meeting the crystal quota and killing every enemy clears the wave into the shop (8).
		Crystal.collected = Crystal.quota;
		h.waitUntil("shop", 30000, () -> killAll() && v.gameState == 8);
		assertEquals(2, GameState.wave);
		GameState.health = 50;
		// 29000 in all, which buying slots 0 to 5 once and slot 6 three times spends exactly;
		// health rises from 50 to 75.
		GameState.cash = 2000 * 3 + 1000 + 5000 * 2 + 4000 * 3;
		for (int slot = 0; slot < 6; slot++) tapSlot(slot);
		for (int i = 0; i < 3; i++) tapSlot(6);
		assertEquals(0, GameState.cash);
		assertEquals(75, GameState.health, 0.1);
		assertEquals("111113", "" + GameState.cannonsLevel + GameState.enginesLevel + GameState.shieldsLevel
				+ GameState.podsLevel + GameState.turretsLevel + GameState.ecmLevel);
		// One short of the 4000 cannon upgrade, and turrets are already at their top level, so
		// neither tap buys anything.
		GameState.cash = 3999;
		tapSlot(0);
		tapSlot(5);
		assertEquals("cannons at 4000 and maxed turrets are not sold", 3999, GameState.cash);
		assertEquals(1, GameState.cannonsLevel);

		GameState.wave = 3;
		tapSlot(7);
		h.waitUntil("next wave", 3000, () -> v.gameState == 2);
		h.pause(100);
		// Stats derived from the levels just bought, read once the wave has begun.
		assertEquals(0.9f, GameState.damageFactor, 1e-6);
		assertEquals(5, GameState.fireInterval);
		assertEquals(3f, GameState.enginePower, 1e-6);
		h.waitUntil("ship ready", 10000, () -> v.playerShip.state >= 7);
		List<EnemyList> near = new ArrayList<>();
		h.waitUntil("ECM clears nearby enemies", 15000, () -> {
			near.clear();
			synchronized (v) {
				// Live enemies are put 150 behind the ship and the ECM is tapped on each poll
				// until all of them are dying.
				for (EnemyList e : EnemyList.pool) if (e != null && e.state == 3) { ahead(e, -150); near.add(e); }
			}
			h.tap(v.ecmButtonX, v.ecmButtonY);
			return !near.isEmpty() && near.stream().allMatch(e -> e.state >= 4);
		});
		shipLive();
		float health = GameState.health;
		alienShotHitsShip();
		h.waitUntil("hit", 3000, () -> GameState.health < health);
		// 13.5 instead of 15: level 1 shields.
		assertEquals("shields at level 1 take a tenth off", health - 13.5f, GameState.health, 0.5);
	}

	/** The game's own shortcut (its cheat flag): a title tap opens the battle shop; then wave w. */
	private void shopThenWave(int wave) {
		h = new Host().title();
		v = h.view;
		GameState.arcadeMode = false;
		// The static flag is set by reflection only around the title tap, and reset in finally
		// even if the wait fails.
		Host.set(MainView.class, "cheatInvulnerable", true);
		try {
			h.tap(240, 160);
			h.waitUntil("shop", 10000, () -> v.gameState == 8);
		} finally {
			Host.set(MainView.class, "cheatInvulnerable", false);
		}
		GameState.wave = wave; // set before the wave starts, as the shortcut does
		tapSlot(7);
		h.waitUntil("wave " + wave, 10000, () -> v.gameState == 2 && count(6) > 0);
	}

	@Test
	public void challengeWaveFliesScriptedFormationsAndPaysForKills() throws Exception {
		shopThenWave(2);
		assertTrue(GameState.challengeWave);
		// The challenge wave starts 20 enemies of type 6, all on one x.
		assertEquals(20, count(6));
		h.waitUntil("formation flies in", 10000, () -> {
			for (EnemyList e : EnemyList.pool) if (e != null && e.y > 100) return true;
			return false;
		});
		for (EnemyList e : EnemyList.pool) if (e != null) assertEquals("a line down from (612, 0)", 612, e.x, 1);
		long score = GameState.score, cash = GameState.cash;
		// 80 kills, the full 100 percent, pays a 5000 score bonus and 2000 cash, then wave 3.
		h.waitUntil("challenge complete", 30000, () -> killAll() && v.gameState == 8);
		assertEquals("four formations of 20", 80, v.waveKills, 0);
		assertEquals("100% kill rate bonus", score + 5000, GameState.score);
		assertEquals("perfect wave cash", cash + 2000, GameState.cash);
		assertEquals(3, GameState.wave);
	}

	@Test
	public void baseAttackWaveEndsInPlanetDestructionThenPlay() throws Exception {
		shopThenWave(4);
		assertTrue(GameState.baseAttack);
		// Three base ships and no size-1 asteroids.
		assertEquals(3, BaseShip.countAlive());
		assertEquals(0, count(-1));
		h.waitUntil("gunners", 3000, () -> EnemyList.countType7() > 0);
		long cash = GameState.cash;
		synchronized (v) {
			// Each base ship gets up to 50 removals; the null check skips empty slots.
			for (BaseShip b : BaseShip.instances) for (int i = 0; b != null && i < 50; i++) b.remove();
		}
		// State 28 is planet destruction; afterwards play resumes at wave 5 with 2000 more cash.
		h.waitUntil("planet destruction", 3000, () -> v.gameState == 28);
		h.waitUntil("planet explodes", 15000, () -> GameState.planetDestroyed && texts().contains("Planet destroyed"));
		h.waitUntil("back to play", 10000, () -> v.gameState == 2);
		assertEquals(5, GameState.wave);
		assertEquals(cash + 2000, GameState.cash);
		assertFalse(GameState.baseAttack);
	}

	@Test
	public void easyGameOverReturnsToTitle() {
		play(0.5f, ARCADE);
		// Difficulty 0.5 starts with one cannon level.
		assertEquals("easy mode starts with one cannon level", 1, GameState.cannonsLevel);
		shipLive();
		// At 10 health one shot ends the game, and the game goes back to the title (1) without
		// name entry.
		GameState.health = 10;
		alienShotHitsShip();
		h.waitUntil("game over", 3000, () -> texts().contains("Game over"));
		h.waitUntil("title, no name entry", 10000, () -> v.gameState != 2);
		assertEquals(1, v.gameState);
	}

	@Test
	public void witchspaceBeginsWhenTheLastCrystalIsStolenAndEndsOnWaveFive() throws Exception {
		shopThenWave(3);
		// With a quota of 1, the crystal the thief takes is the last one: the thief goes to state
		// 100 and then 101, and the quota drops to 0.
		Crystal.quota = 1;
		EnemyList thief = liveEnemy(6);
		synchronized (v) {
			new Crystal(thief.x, thief.y, 0, 0, v.crystalFrames, v);
			Crystal.spawned++;
		}
		h.waitUntil("crystal stolen", 3000, () -> thief.state == 100);
		h.waitUntil("witchspace", 10000, () -> (Boolean) get(v, "witchspaceActive") && texts().contains("ENTERING WITCHSPACE"));
		assertEquals(0, Crystal.quota);
		assertEquals("the thief turns to attack", 101, thief.state);
		h.pause(100);
		// Witchspace has no asteroids of any size.
		assertEquals(0, count(-1) + count(-2) + count(-3));
		h.waitUntil("wave cleared without crystals", 20000, () -> killAll() && v.gameState == 8);
		// Witchspace is still on in the shop; starting wave 5 ends it and restores a quota of 5.
		assertTrue((Boolean) get(v, "witchspaceActive"));
		GameState.wave = 5;
		tapSlot(7);
		h.waitUntil("wave 5", 3000, () -> v.gameState == 2 && count(-1) > 0);
		assertFalse((Boolean) get(v, "witchspaceActive"));
		assertEquals(5, Crystal.quota);
	}
}
