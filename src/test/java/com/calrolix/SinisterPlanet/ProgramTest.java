package com.calrolix.SinisterPlanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import host.HostSurfaceView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The start of the game through Program: splash and loading, the title pages, BACK, the lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class ProgramTest {
	private Host h;
	/** Background tasks held back so that the game stays on its splash screen. */
	private final List<Runnable> held = new ArrayList<>();

	@After
	public void stopGame() throws InterruptedException {
		if (h != null) h.stop();
	}

	/** Starts Program with its loading held back, on the splash screen. */
	private Host startLoadingHeld() {
		// Cleared so that pixel() answers 0 until a new frame is drawn.
		HostSurfaceView.lastFrame = null;
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		h = new Host();
		// Only the tasks queued while Program starts are held; later ones run as usual.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// State 7 is the splash.
		assertEquals(7, h.view.gameState);
		return h;
	}

	private static int pixel(int x, int y) {
		Bitmap frame = HostSurfaceView.lastFrame;
		return frame == null ? 0 : frame.getPixel(x, y);
	}

	/** The title page the view has scrolled to. */
	private static float page() {
		// credits serves as the page width, so a scrollX of twice credits is page 2.
		return GameState.scrollX / GameState.credits;
	}

	private void waitForPage(int page) {
		h.waitUntil("page " + page, 15000, () -> Math.abs(page() - page) < 0.01f);
	}

	@Test
	public void splashShowsLoadingProgressThenTitle() {
		startLoadingHeld();
		// White splash with the empty progress bar below the picture (bar at x 185..285, y 280).
		h.waitUntil("splash drawn", 10000, () -> pixel(5, 5) == Color.WHITE);
		assertEquals(Color.WHITE, pixel(190, 282));

		// The loading task runs on a thread of its own, off the main thread, as a background task
		// would.
		new Thread(held.get(0)).start();
		int grey = Color.rgb(160, 160, 160);
		h.waitUntil("progress on the splash", 30000, () -> pixel(5, 5) == Color.WHITE && pixel(190, 282) == grey);
		h.title();
		assertEquals(100, h.view.loadProgress);
		h.waitUntil("title drawn", 10000, () -> pixel(5, 5) != Color.WHITE);
	}

	@Test
	public void loadingCutsSheetsIntoWholeFramesOnly() {
		// 600 by 520 is no whole number of 64 or 512 pixel cells
		Drawable sheet = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), Bitmap.createBitmap(600, 520, Bitmap.Config.ARGB_8888));
		// 600 / 64 leaves 9 whole columns and 520 / 64 leaves 8 whole rows; the remainders are
		// dropped, giving 72 frames.
		assertEquals(9 * 8, new SpriteSheet(sheet, 64, 64).frames.length);
		// Building sprites from such a sheet must not throw.
		new AnimatedSprite(0, 0, sheet).remove();
		new PlanetSprite(0, 0, 0, sheet, 1, 1).remove();
	}

	@Test
	public void titlePagesScrollByThemselvesAndByTheStrips() {
		ScoreDatabase db = new ScoreDatabase(RuntimeEnvironment.getApplication()).open();
		db.addScore("id-1", "ACE", 12345, 4, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()), "L", "local_highscores");
		db.close();
		h = new Host().title();

		// With a score the pages begin at the hall of fame and go on by themselves after 8 seconds.
		h.waitUntil("title pages set up", 10000, () -> h.view.pendingScreen == 45);
		waitForPage(0);
		assertEquals("ACE", HighScoreTable.entries[0].name);
		waitForPage(1);

		// A tap near the right edge pages forward; the one near the left edge pages back.
		h.tap(GameState.credits - 40, 100);
		waitForPage(2);
		h.tap(40, 100);
		waitForPage(1);
		assertEquals("a strip tap pages, it does not start a game", 1, h.view.gameState);

		// On to the first enemy page: its sprite is drawn there.
		for (int i = 0; i < 12; i++) h.tap(GameState.credits - 40, 100);
		waitForPage(13);
		h.waitUntil("the roamer drawn on its page", 5000, () -> {
			for (EnemyList e : EnemyList.pool)
				if (e != null && e.type == 6 && e.x - GameState.scrollX > 0 && e.x - GameState.scrollX < GameState.credits) {
					int p = pixel((int) (e.x - GameState.scrollX), (int) e.y);
					// Channels summing above 300 mark a bright sprite pixel rather than the dark
					// background.
					if (Color.red(p) + Color.green(p) + Color.blue(p) > 300) return true;
				}
			return false;
		});
		// They materialize, then animate and turn in place.
		float[] look = new float[EnemyList.poolSize];
		for (int i = 0; i < EnemyList.poolSize; i++)
			if (EnemyList.pool[i] != null) look[i] = look(EnemyList.pool[i]);
		h.waitUntil("an enemy moves", 10000, () -> {
			for (int i = 0; i < EnemyList.poolSize; i++)
				if (EnemyList.pool[i] != null && look(EnemyList.pool[i]) != look[i]) return true;
			return false;
		});
	}

	private static float look(EnemyList e) {
		// The weights keep frame, rotation and scale apart in one number, so a change in any of
		// them alters it.
		return e.frame + e.rotation * 100 + e.scaleY * 100000;
	}

	@Test
	public void bottomLeftButtonOpensThePageLink() {
		h = new Host().title();
		h.tap(20, GameState.screenHeight - 20);
		Intent intent = shadowOf(h.program).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://social.example/pages/game-page", intent.getDataString());
		assertEquals(1, h.view.gameState);
	}

	private void quitWithYes() {
		assertTrue(h.key(KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(h.program.getString(R.string.quit_question), shadowOf(dialog).getMessage().toString());
		assertFalse(h.program.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		h.waitUntil("Program finishes", 10000, () -> h.program.isFinishing());
	}

	@Test
	public void backAsksToQuitAndYesFinishes() throws Exception {
		// As in a fresh process, where no music plays and no sounds are loaded while the splash shows.
		SoundManager.stopMusic();
		// With no players map, sounds look as if they were never loaded.
		Host.set(SoundManager.class, "players", null);
		startLoadingHeld();
		quitWithYes();
		h.stop();

		h = new Host().title();
		quitWithYes();
		// After a full load, finishing also ends the draw thread by itself.
		h.waitUntil("draw thread ends", 10000, () -> !h.view.drawThread.isAlive());
	}

	@Test
	public void pauseHoldsTheDrawThreadAndResumeLetsItGoOn() {
		h = new Host().title();
		h.controller.pause();
		h.pause(500);
		Bitmap frame = HostSurfaceView.lastFrame;
		h.pause(500);
		// The same Bitmap object means no new frame was posted.
		assertTrue("no frame drawn while paused", frame == HostSurfaceView.lastFrame);
		h.controller.resume();
		h.waitUntil("frames again", 10000, () -> frame != HostSurfaceView.lastFrame);
	}
}
