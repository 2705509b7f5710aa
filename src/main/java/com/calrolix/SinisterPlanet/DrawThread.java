/*
 * Runs a render loop on its own thread that locks the SurfaceHolder's canvas, clears it to black,
 * draws whichever screen view.gameState selects, and posts the frame. Most shared data lives in
 * MainView fields and GameState statics. The private helpers read positions and bitmaps from these
 * fields and write back animation state and tap coordinates in view.planetChoiceX/Y and
 * view.modeX/Y. The loop itself also changes some screen states, such as moving from 11 to 9.
 * After each frame it calls MainView.instance.updateFrame once, or twice when drawing took over 20
 * ms, then sleeps to fill a 16 ms frame. Callers control the loop through setRunning and
 * setPaused, and setRunning(true) must come before start().
 */
package com.calrolix.SinisterPlanet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.SurfaceHolder;

/**
 * DrawThread runs the main drawing loop.
 */
final class DrawThread extends Thread {

	/**
	 * Owner of the bitmaps, the shared Matrix and Paint, and the animation fields this thread
	 * reads and mutates each frame; because matrix and paint are reused by every helper, each
	 * helper resets the matrix and sets the paint values it needs before drawing.
	 */
	private MainView view;
	/**
	 * Surface to draw into; run() locks it once per frame and sets this field to null when the
	 * loop ends, which is why the finally block checks it for null.
	 */
	private SurfaceHolder holder;

	/** tells if the thread is running or not */
	private volatile boolean running;
	
	/** true while paused, set by setPaused() */
	private volatile boolean paused;

	/* for special screens/menu layouts */
	
	/** current position while scrolling through */
	private float scrollOffset;
	
	/** target position while scrolling through */
	private float scrollTarget;
	
	/** current scroll animation step value */
	private float scrollStep;

	/**
	 * Constructor stores the MainView instance and
	 * surface holder for the drawing loop.
	 * 
	 * @param view the MainView instance
	 */
	public DrawThread(MainView view, SurfaceHolder holder) {
		// Both flags start false, so run() returns immediately unless setRunning(true) is called
		// before the thread is started.
		super();
		this.running = false;
		this.paused = false;
		this.view = view;
		this.holder = holder;
	}

	/**
	 * Draws five planet boxes in a row, index 0 to 4, each with a black backing rectangle, its
	 * chooser bitmap, a clipped title bitmap and, for locked planets, half alpha plus a lock icon.
	 * Records each box's tap point in view.planetChoiceX/Y and parks locked ones at -100,-100.
	 * Leaves view.paint and view.matrix changed as side effects.
	 */
	private void drawPlanetChooser(Canvas canvas) {	
		int x = 0;
		int y = 0;
		int index = 0;
	
		// Alias for view.paint, not a copy, so every setting made here stays on the shared paint
		// after this method returns.
		Paint paint = view.paint;
		
		paint.setARGB(255, 255, 255, 255);

		// Non-hiRes layouts put the heading at (20,20); hiRes layouts push it to (55,75).
		if (!GameState.hiRes)
			drawShadowedText(canvas, view.getResources().getString(R.string.menu_choose_start_planet), 20, 20);
		else
			drawShadowedText(canvas, view.getResources().getString(R.string.menu_choose_start_planet), 55, 75);

		// vertical center of screen
		y = GameState.highScore / 2;

		// for each planet in colony system
		for (int i = -3; i < 2; i++) {

			// set X position for planet chooser
			x = (int) (GameState.credits / 2 + GameState.scale * 96 * GameState.zoom * i + (GameState.scale * 64 * GameState.zoom));

			// With credits 800 and scale and zoom at 1, i = -3..1 gives x = 176, 272, 368, 464,
			// 560: boxes 96 apart, the row starting 64 right of credits/2 minus three steps. HiRes
			// layouts shift the whole row 128 left.
			if (GameState.hiRes)
				x -= 128;

			// draw the box
			canvas.save();

			paint.setAlpha(255);

			// The tap point is the box corner plus half the bitmap's unscaled width and height;
			// the lock checks below overwrite it for locked planets.
			view.planetChoiceX[index] = x + view.chooserBitmaps[index].getWidth() / 2;
			view.planetChoiceY[index] = y + view.chooserBitmaps[index].getHeight() / 2;

			// Planet 0 has no unlock check and is always offered; planets 1 to 4 each depend on
			// their own achievement. A locked planet is drawn at alpha 128 and its tap point is
			// moved to -100,-100.
			if (index == 1)
				if (!Achievements.isUnlocked(Achievements.idSecondPlanet)) {
					// can't go there yet!
					paint.setAlpha(128);
					view.planetChoiceX[index] = -100;
					view.planetChoiceY[index] = -100;
				}

			if (index == 2)
				if (!Achievements.isUnlocked(Achievements.idThirdPlanet)) {
					// can't go there yet!
					paint.setAlpha(128);
					view.planetChoiceX[index] = -100;
					view.planetChoiceY[index] = -100;
				}

			if (index == 3)
				if (!Achievements.isUnlocked(Achievements.idFourthPlanet)) {
					// can't go there yet!
					paint.setAlpha(128);
					view.planetChoiceX[index] = -100;
					view.planetChoiceY[index] = -100;
				}

			if (index == 4)
				if (!Achievements.isUnlocked(Achievements.idFifthPlanet)) {
					// can't go there yet!
					paint.setAlpha(128);
					view.planetChoiceX[index] = -100;
					view.planetChoiceY[index] = -100;
				}

			// Turns the paint black but keeps the alpha just chosen, so a locked planet's backing
			// box is half transparent too.
			paint.setARGB(paint.getAlpha(), 0, 0, 0);

			// The backing rectangle covers the chooser bitmap's area after scaling by
			// GameState.scale.
			canvas.drawRect(x, y, x + (view.chooserBitmaps[index].getWidth() * GameState.scale),
					y + (view.chooserBitmaps[index].getHeight() * GameState.scale), paint);

			// The matrix scales first and translates second, so x and y act as screen positions
			// and are not multiplied by the scale.
			view.matrix.reset();
			view.matrix.postScale(GameState.scale, GameState.scale);
			view.matrix.postTranslate(x, y);

			canvas.drawBitmap(view.chooserBitmaps[index], view.matrix, paint);

			// The clip limits the title bitmap to a 62*zoom*scale square at the box corner and
			// lasts until canvas.restore() at the end of this iteration, which is why save() was
			// called first. Without the restore, each box's clip would intersect the next one and
			// later boxes, which lie outside it, would not appear.
			canvas.clipRect(x, y, x + (62 * GameState.zoom * GameState.scale), y
					+ (62 * GameState.zoom * GameState.scale));

			// The title bitmap sits 16*zoom*scale in from the box's top-left corner and uses the
			// same alpha as the box.
			view.matrix.reset();
			view.matrix.postScale(GameState.scale, GameState.scale);
			view.matrix.postTranslate(x + (16 * GameState.zoom * GameState.scale), y
					+ (16 * GameState.zoom * GameState.scale));

			canvas.drawBitmap(view.planetTitleBitmaps[index], view.matrix, paint);

			// lock overlay position
			paint.setAlpha(255);
			// Alpha goes back to 255 so the lock icon is solid even over a dimmed box; the icon
			// sits at (3, 45)*zoom*scale inside the box.
			view.matrix.reset();
			view.matrix.postScale(GameState.scale, GameState.scale);
			view.matrix.postTranslate(x + 3 * GameState.zoom * GameState.scale, y + 45
					* GameState.zoom * GameState.scale);

			// These repeat the unlock tests above, so both sets of checks must change together if
			// a planet's achievement changes.
			if (index == 1)
				if (!Achievements.isUnlocked(Achievements.idSecondPlanet))
					canvas.drawBitmap(view.lockBitmap, view.matrix, paint);

			if (index == 2)
				if (!Achievements.isUnlocked(Achievements.idThirdPlanet))
					canvas.drawBitmap(view.lockBitmap, view.matrix, paint);

			if (index == 3)
				if (!Achievements.isUnlocked(Achievements.idFourthPlanet))
					canvas.drawBitmap(view.lockBitmap, view.matrix, paint);

			if (index == 4)
				if (!Achievements.isUnlocked(Achievements.idFifthPlanet))
					canvas.drawBitmap(view.lockBitmap, view.matrix, paint);

			// restore canvas clip
			canvas.restore();
			// index always equals i + 3, running 0..4 across chooserBitmaps, planetTitleBitmaps
			// and the tap arrays.
			index++;

		}

	} // drawPlanetChooser

	/** back-scrolling splash image */
	private void drawBanner(Canvas canvas, float alpha) {
		// Scales the banner to 1.5 times GameState.highScore in height; for example, highScore 480
		// and a 320-high bitmap give scale 2.25. Its left edge sits so that 90% of the scaled
		// width lies left of GameState.credits, plus (255 - alpha) * GameState.scale. At alpha 127
		// and scale 1 it is 128 further right, so it slides left to rest as callers raise alpha to
		// 255.
		view.matrix.reset();
		float scale = (float) GameState.highScore / view.bannerBitmap.getHeight() * 1.5f;
		view.matrix.postScale(scale, scale);
		view.matrix.postTranslate(GameState.credits
				- (scale * view.bannerBitmap.getWidth() * 0.9f) + (255 - alpha) * GameState.scale,
				0);

		canvas.drawBitmap(view.bannerBitmap, view.matrix, view.paint);
	}

	/**
	 * Draws shadowed outline text (splash intro)
	 * 
	 * @param canvas
	 */
	private void drawShadowedText(Canvas canvas, String _text, int _x, int _y) {
		// Forces opaque white, the pinhole font and a 13*scale text size on the shared paint,
		// overriding what the caller set, so callers must reapply any alpha or colour they need
		// afterwards.
		view.paint.setARGB(255, 255, 255, 255);
		view.paint.setTypeface(view.fontPinhole);
		view.paint.setTextSize((int) (13 * GameState.scale));

		// Each newline-separated part becomes its own row; text with no newline draws a single
		// row.
		String[] tokens = (_text).split("\n");

		for (int t = 0; t < tokens.length; t++) {
			// Four passes at offsets of 0 or 1 pixel in x and y thicken each glyph by one pixel in
			// both directions.
			canvas.drawText(tokens[t], _x, _y, view.paint);
			canvas.drawText(tokens[t], _x, _y + 1, view.paint);
			canvas.drawText(tokens[t], _x + 1, _y, view.paint);
			canvas.drawText(tokens[t], _x + 1, _y + 1, view.paint);
			// Rows step 24 * GameState.scale downward; _y is a local parameter, so the caller's
			// value is unchanged.
			_y += 24 * GameState.scale;
		}
	}

	/**
	 * Draws the floating animated background.
	 * 
	 * @param canvas
	 * @param includeShip
	 */
	private void drawFloatingSprite(Canvas canvas, boolean includeShip) {
		// background overlay
		view.matrix.reset();
		// The background uses the caller's current paint alpha (192 or 128 in run()) and is scaled
		// about the origin by floatingScale.
		view.matrix.postScale(view.floatingScale, view.floatingScale);
		canvas.drawBitmap(view.backgroundNoShip, view.matrix, view.paint);

		// layer with ship
		view.matrix.reset();
		// The ship layer is scaled and moved in its own space, then scaled again by floatingScale
		// so it zooms together with the background.
		view.matrix.postScale(view.shipLayerScale, view.shipLayerScale);
		view.matrix.postTranslate(view.shipLayerX, view.shipLayerY);
		view.matrix.postScale(view.floatingScale, view.floatingScale);
		// The ship layer is drawn only on gameState 1 and only when requested, but its position
		// and scale below advance on every call regardless.
		if (includeShip)
			if (view.gameState == 1)
				canvas.drawBitmap(view.backgroundShip, view.matrix, view.paint);

		// Each call moves the ship layer 0.1 left and 0.02 up and shrinks it by 0.0005 until its
		// scale is no longer above 0.2, so the animation speed depends on how often this method
		// runs.
		view.shipLayerX -= (0.1f);
		view.shipLayerY -= (0.02f);
		if (view.shipLayerScale > 0.2) {
			view.shipLayerScale -= 0.0005f;
		}

		// floatingScale ping-pongs between view.backgroundScale and view.backgroundScaleStart. On
		// crossing either bound the step is negated and applied once more, which brings the value
		// back inside on the same call. With bounds 1.0 and 1.2 and step 0.01, a value of 1.195
		// becomes 1.205, the step flips to -0.01, and the value ends at 1.195.
		view.floatingScale += view.floatingScaleStep;
		if (view.floatingScale > view.backgroundScaleStart) {
			view.floatingScaleStep = view.floatingScaleStep * -1;
			view.floatingScale += view.floatingScaleStep;
		}

		if (view.floatingScale < view.backgroundScale) {
			view.floatingScaleStep = view.floatingScaleStep * -1;
			view.floatingScale += view.floatingScaleStep;
		}

	} // drawFloatingSprite

	/**
	 * Draw chooser options
	 * - uses X and Y coordinates
	 */
	private void drawChooserOptions(Canvas canvas, float alpha) {
		// for each game mode
		int x = 0;
		int y = 0;
		
		// Draws the two game-mode choices in a column, row 0 from modeArcadeBitmaps and row 1 from
		// modeBattleBitmaps, each centred at (x, y), and records those centres in
		// view.modeX/modeY. paint is the same object as view.paint, so alpha changes made through
		// either name affect both.
		Paint paint = view.paint;

		paint.setAlpha(255);

		if (!GameState.hiRes)
			drawShadowedText(canvas, view.getResources().getString(
					R.string.splash_chooser_instructions), 20, 20);
		else
			drawShadowedText(canvas, view.getResources().getString(
					R.string.splash_chooser_instructions), 55, 75);

		// measure
		x = (int) ((view.modeArcadeBitmaps[0].getWidth() / 2) * GameState.scale + (16 * GameState.scale));

		// plus padding
		if (GameState.hiRes)
			x += 96;

		// for each option in list
		for (int i = 0; i <= 1; i++) {

			// set item Y pos, every other row
			y = (int) (GameState.highScore / 2 + 34.0 * GameState.scale * (i * 2));

			// hit detect
			view.modeX[i] = x;
			// With scale 1, row 0 sits at highScore/2 and row 1 at highScore/2 + 68 (34 * scale *
			// 2 for i = 1). Both rows share x = half the arcade bitmap's width * scale + 16*scale,
			// plus 96 on hiRes layouts.
			view.modeY[i] = y;

			// now draw object
			switch (i) {
			case 0:
				// Full alpha means no fade is running: both rows show frame 0, centred by
				// translating back by half their scaled size.
				if (alpha == 255) {

					// draw text and preview after full fade-in
					view.paint.setARGB((int) alpha, 255, 255, 255);
					view.paint.setTypeface(view.fontSmirnof);
					view.paint.setTextSize(16);

					view.matrix.reset();
					view.matrix.postScale(GameState.scale, GameState.scale);
					view.matrix.postTranslate(x - (view.modeArcadeBitmaps[0].getWidth() * GameState.scale
							/ 2f), y
							- (view.modeArcadeBitmaps[0].getHeight() * GameState.scale / 2f));

					canvas.drawBitmap(view.modeArcadeBitmaps[0], view.matrix, paint);

				} else {
					// Below 255, the row matching GameState.arcadeMode draws frame 1 at double
					// alpha capped at 255, and the other row draws frame 0 at plain alpha. At
					// alpha 200 the chosen row stays at 255 and the other at 200; at 100 they are
					// 200 and 100, so the chosen option fades out last.
					if (GameState.arcadeMode) {
						view.paint.setARGB(Math.min(255, ((int) alpha * 2)), 255, 255, 255);
						view.paint.setTypeface(view.fontSmirnof);
						view.paint.setTextSize(16);

						paint.setAlpha(Math.min(255, ((int) alpha * 2)));
						view.matrix.reset();
						view.matrix.postScale(GameState.scale, GameState.scale);
						view.matrix.postTranslate(x - (view.modeArcadeBitmaps[0].getWidth()
								* GameState.scale / 2f), y
								- (view.modeArcadeBitmaps[0].getHeight() * GameState.scale / 2f));
						canvas.drawBitmap(view.modeArcadeBitmaps[1], view.matrix, paint);
					} else {
						view.paint.setARGB((int) alpha, 255, 255, 255);
						view.paint.setTypeface(view.fontSmirnof);
						view.paint.setTextSize(16);

						paint.setAlpha((int) alpha);
						view.matrix.reset();
						view.matrix.postScale(GameState.scale, GameState.scale);
						view.matrix.postTranslate(x - (view.modeArcadeBitmaps[0].getWidth()
								* GameState.scale / 2f), y
								- (view.modeArcadeBitmaps[0].getHeight() * GameState.scale / 2f));
						canvas.drawBitmap(view.modeArcadeBitmaps[0], view.matrix, paint);
					}
				}

				break;

			case 1:
				if (alpha == 255) {

					// draw text and preview after full fade-in
					view.paint.setARGB(255, 255, 255, 255);
					view.paint.setTypeface(view.fontSmirnof);
					view.paint.setTextSize(16);

					view.matrix.reset();
					view.matrix.postScale(GameState.scale, GameState.scale);
					view.matrix.postTranslate(x - (view.modeBattleBitmaps[0].getWidth() * GameState.scale
							/ 2f), y
							- (view.modeBattleBitmaps[0].getHeight() * GameState.scale / 2f));

					canvas.drawBitmap(view.modeBattleBitmaps[0], view.matrix, paint);

				} else {
					// Mirror of row 0: battle is the chosen row when GameState.arcadeMode is
					// false.
					if (!GameState.arcadeMode) {
						view.paint.setARGB(Math.min(255, ((int) alpha * 2)), 255, 255, 255);

						view.paint.setTypeface(view.fontSmirnof);
						view.paint.setTextSize(16);

						paint.setAlpha(Math.min(255, ((int) alpha * 2)));
						view.matrix.reset();
						view.matrix.postScale(GameState.scale, GameState.scale);
						view.matrix.postTranslate(x - (view.modeBattleBitmaps[1].getWidth()
								* GameState.scale / 2f), y
								- (view.modeBattleBitmaps[1].getHeight() * GameState.scale / 2f));
						canvas.drawBitmap(view.modeBattleBitmaps[1], view.matrix, paint);
					} else {
						view.paint.setARGB((int) alpha, 255, 255, 255);
						view.paint.setTypeface(view.fontSmirnof);
						view.paint.setTextSize(16);

						paint.setAlpha((int) alpha);
						view.matrix.reset();
						view.matrix.postScale(GameState.scale, GameState.scale);
						view.matrix.postTranslate(x - (view.modeBattleBitmaps[0].getWidth()
								* GameState.scale / 2f), y
								- (view.modeBattleBitmaps[0].getHeight() * GameState.scale / 2f));
						canvas.drawBitmap(view.modeBattleBitmaps[0], view.matrix, paint);
					}
				}

				break;
			}

		}

		// restore alpha from fading
		paint.setAlpha(255);
	} // drawChooserOptions

	/**
	 * Updates the zoom factor from the ship's speed.
	 */
	private void updateZoom(boolean animate) {
		// targetZoom = max(0.6, 1 - 0.09 * speed), where speed is the length of the player ship's
		// velocity vector. Speed 2 gives 0.82; speed 5 would give 0.55, which the floor lifts to
		// 0.6. This branch does not touch cameraZoom.
		if (animate) {
			// zoom out with speed, but not below 0.6
			GameState.targetZoom = Math
					.max(
							0.6f,
							(float) (1 - (0.09 * Math.sqrt(view.playerShip.velocityX
									* view.playerShip.velocityX + view.playerShip.velocityY
									* view.playerShip.velocityY))));

		} else {
			// snap back to normal zoomed out state instantly
			GameState.targetZoom = 1f;
			// Non-animated screens set both the target and the current zoom to 1, so leaving
			// gameplay removes any zoom at once instead of easing back.
			GameState.cameraZoom = 1f;
		}
	} // updateZoom

	/**
	 * Sets thread running state.
	 * 
	 * @param b
	 */
	public final void setRunning(boolean b) {
		// running is volatile, so a value set from another thread is seen at the loop's next
		// check; clearing it ends run() after the frame in progress, unless the thread is paused.
		running = b;
	} // setRunning

	/**
	 * Sets the pause flag for thread-safe pause/resume function
	 * 
	 * @param b
	 */
	public final void setPaused(boolean b) {
		// While paused is true, run() sleeps in 200 ms steps without drawing or calling
		// updateFrame and never checks running, so stopping a paused thread also requires clearing
		// paused.
		paused = b;
	} // setPaused

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public final void run() {
		Canvas canvas;
		long startTime = 0;
		long elapsedTime = 0;

		startTime = System.currentTimeMillis();
		// Each pass draws one frame, advances the game through updateFrame, then sleeps.
		while (running) {
			// see if we have been paused
			while (paused) {
				// An interrupt only cuts the current 200 ms sleep short; the paused flag is
				// checked again afterwards.
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					// do nothing
				}
			}

			// canvas is reset before locking so that, if lockCanvas throws, the finally block
			// cannot post a canvas left over from an earlier frame.
			canvas = null;
			startTime = System.currentTimeMillis();

			try {
				// lockCanvas(null) requests the whole surface and can return null, for example
				// when the surface is not ready; in that case drawing and posting are skipped, but
				// updateFrame and the sleep below still run.
				canvas = holder.lockCanvas(null);
				// Drawing runs while holding the holder's monitor, so other code synchronizing on
				// the same holder waits until the frame is drawn.
				synchronized (holder) {

					// draw canvas
					Paint paint = view.paint;

					if (canvas != null) {
						// clear to black before drawing next frame
						canvas.drawRGB(0, 0, 0);

						// draw only the current screen
						switch (view.gameState) {

						// hall of fame, awards and instructions pages
						case 1: {

							// Screen 1 is a horizontal strip of 21 pages, 0 to 20, each
							// GameState.credits wide, holding the hall of fame, awards,
							// instructions and closing text.
							updateZoom(false);

							GameState.worldWidth = GameState.credits * 22;

							// The background and ship layer draw at alpha 192; alpha is set back
							// to 255 before the logo and arrows.
							view.paint.setAlpha(192);
							drawFloatingSprite(canvas, true);

							view.paint.setAlpha(255);

							view.drawTitleLogo(canvas);

							// bobbing page arrows
							view.arrowLeftX = (float) (32.0 - view.frameTally % 64.0 / 8.0);
							// frameTally % 64 / 8 cycles from 0 to 7.875, so the left arrow moves
							// from x 32 to about 24 and the right arrow mirrors it outward,
							// repeating every 64 frames. The positions are stored on the view as
							// well as drawn.
							view.arrowLeftY = GameState.highScore / 2.0f;
							view.arrowRightX = (float) (GameState.credits - view.arrowBitmaps[1].getWidth() - 32
									+ view.frameTally % 64.0 / 8.0);
							view.arrowRightY = GameState.highScore / 2.0f;
							canvas.drawBitmap(view.arrowBitmaps[0], view.arrowLeftX, view.arrowLeftY, paint);
							canvas.drawBitmap(view.arrowBitmaps[1], view.arrowRightX, view.arrowRightY, paint);

							// ease towards the target page, at most 32 pixels per frame
							scrollStep = (scrollTarget - scrollOffset) / 4f;
							// scrollStep is a quarter of the remaining gap, clamped to ±32. From
							// offset 0 toward target 800 each step is 32 until the gap falls to
							// 128 or less; after that it is a quarter of the gap (gap 100 gives
							// 25), so the page eases in.
							if (scrollStep > 32)
								scrollStep = 32;
							if (scrollStep < -32)
								scrollStep = -32;
							scrollOffset += scrollStep;

							// pendingScreen is a sub-state: 44 runs setup once and switches to 45,
							// which draws the pages every frame; any other value draws none of the
							// pages, only the background, logo, arrows and sprites.
							switch (view.pendingScreen) {
							case 44:
								// Reloads the background as an RGB_565 bitmap and places the ship
								// layer at 75% across and 35% down it at scale 1.2, restarting the
								// drift that drawFloatingSprite applies.
								view.backgroundNoShip = MainView.drawableToBitmap(
										view.resources.getDrawable(R.drawable.bg_noship), Bitmap.Config.RGB_565);

								// setup background floater
								view.shipLayerX = view.backgroundNoShip.getWidth() * 0.75f;
								view.shipLayerY = view.backgroundNoShip.getHeight() * 0.35f;
								view.shipLayerScale = 1.2f;

								updateZoom(false);

								// Scores are loaded here because state 45 reads
								// HighScoreTable.entries on its first frame to decide whether to
								// show or skip the hall-of-fame pages.
								HighScoreTable.load(view.getContext());

								// set up scroll position
								scrollOffset = 0;
								scrollTarget = 0;
								scrollStep = 0;

								// setup scrolling
								view.hallOfFameColorsInit = true;
								// Sets the time for the automatic advance to the next page; every
								// page change, manual or automatic, pushes it 8 s later.
								view.scrollDeadline = System.currentTimeMillis() + 8000;

								// Switching to 45 makes this setup run only once each time
								// pendingScreen is set to 44.
								view.pendingScreen = 45;

								// flush all misc pools
								MainView.clearAllPools();

								break;

							case 45: {
								updateZoom(false);

								// spawn demo sprites
								if (EnemyList.count() < 6) {
									// Spawns a batch of eight demo sprites whenever fewer than six
									// enemies exist; the new objects are not kept here. Each is
									// placed at k * credits + credits/3 for k = 12 to 19, one on
									// each of instruction pages 12 to 19, at half of highScore
									// vertically. The crystal's two velocity values are random in
									// [-1, 1).
									new Crystal(GameState.credits * 12 + GameState.credits / 3,
											GameState.highScore / 2,
											(((float) Math.random()) * 2) - 1,
											(((float) Math.random()) * 2) - 1, view.crystalFrames,
											MainView.instance);
									new Alien(GameState.credits * 13 + GameState.credits / 3,
											GameState.highScore / 2, view.alien6Frames, view.alien6Parts, false,
											MainView.instance);
									new Alien(GameState.credits * 14 + GameState.credits / 3,
											GameState.highScore / 2, view.alien6Frames, view.alien6Parts, true,
											MainView.instance);
									new AlienTypeA(GameState.credits * 15 + GameState.credits / 3,
											GameState.highScore / 2, view.alien1Frames, view.alien1Parts,
											MainView.instance);
									new AlienTypeB(GameState.credits * 16 + GameState.credits / 3,
											GameState.highScore / 2, view.alien2Frames, view.alien2Parts,
											MainView.instance);
									new AlienTypeC(GameState.credits * 17 + GameState.credits / 3,
											GameState.highScore / 2, view.alien3Frames, view.alien3Parts,
											MainView.instance);
									new Missile(GameState.credits * 18 + GameState.credits / 3,
											GameState.highScore / 2, view.alien4Frames, view.alien4Parts,
											MainView.instance);
									new Swarm(GameState.credits * 19 + GameState.credits / 3,
											GameState.highScore / 2, view.alien5Frames, view.alien5Parts,
											MainView.instance);
								}

								// The world scroll follows the page strip. Below, page is the
								// target page truncated to an int: with credits 800 and target
								// 1600 it is 2. Each page drawn under a distance test appears only
								// when within one page of the target, so pages 1 to 3 would draw
								// in that case. A page's x is its left edge n * credits minus
								// scrollOffset.
								GameState.scrollX = scrollOffset;
								GameState.scrollY = 0;

								// display scrolling page number
								int page = (int) (scrollTarget / GameState.credits);

								// hall of fame, skipped when there are no entries
								if (HighScoreTable.entries[0].count > 0) {
									if (Math.abs(page) <= 1)
										view.drawHallOfFame(canvas,
												view.getResources().getString(
														R.string.splash_hall_of_fame_all_time),
												0, 0 * GameState.credits - scrollOffset);
								} else if (scrollTarget == 0) {
									// With no all-time entries and the target on page 0, offset
									// and target jump straight to page 2 without easing, so the
									// empty page never shows.
									scrollOffset = 2 * GameState.credits;
									scrollTarget = scrollOffset;
								}

								if (HighScoreTable.entries[10].count > 0) {
									if (Math.abs(page - 1) <= 1)
										view.drawHallOfFame(canvas,
												view.getResources().getString(
														R.string.splash_hall_of_fame_this_week),
												10, 1 * GameState.credits - scrollOffset);
								} else if (scrollTarget == GameState.credits) {
									// Likewise, an empty table at index 10 while targeting page 1
									// jumps to page 2; stepping back from page 2 lands on 1 and is
									// bounced forward again on the next frame.
									scrollOffset = 2 * GameState.credits;
									scrollTarget = scrollOffset;
								}

								// achievements tree
								if (Math.abs(page - 2) <= 1)
									view.drawAwardsPage(
											canvas,
											view.getResources().getString(
													R.string.splash_awards15)
													+ "  ("
													+ Achievements.achievementScore() + "% COMPLETE)",
											2 * GameState.credits - scrollOffset, 0);
								if (Math.abs(page - 3) <= 1)
									view.drawAwardsPage(
											canvas,
											view.getResources().getString(
													R.string.splash_awards25)
													+ "  ("
													+ Achievements.achievementScore() + "% COMPLETE)",
											3 * GameState.credits - scrollOffset, 1);
								if (Math.abs(page - 4) <= 1)
									view.drawAwardsPage(
											canvas,
											view.getResources().getString(
													R.string.splash_awards35)
													+ "  ("
													+ Achievements.achievementScore() + "% COMPLETE)",
											4 * GameState.credits - scrollOffset, 2);
								// Award pages 5 and 6 have no page-distance test, so
								// drawAwardsPage runs for them on every frame whatever the target
								// page.
								view.drawAwardsPage(
										canvas,
										view.getResources().getString(
												R.string.splash_awards45)
												+ "  ("
												+ Achievements.achievementScore() + "% COMPLETE)",
										5 * GameState.credits - scrollOffset, 3);
								view.drawAwardsPage(
										canvas,
										view.getResources().getString(
												R.string.splash_awards55)
												+ "  ("
												+ Achievements.achievementScore() + "% COMPLETE)",
										6 * GameState.credits - scrollOffset, 4);

								// display onscreen instructions
								if (Math.abs(page - 7) <= 1) {
									// Each instruction block is centred at n * credits + credits/2
									// and drawn twice, the second pass one pixel to the right to
									// thicken the glyphs; apart from x, the two calls take the
									// same arguments.
									view.drawTextLines((int) ((7 * GameState.credits + GameState.credits / 2) - scrollOffset),
											GameState.highScore / 4 + 32, 255, 255, 128, view.getResources()
													.getString(R.string.splash_intro1), true, canvas, 8);

									view.drawTextLines((int) ((7 * GameState.credits + GameState.credits / 2) + 1 - scrollOffset),
											GameState.highScore / 4 + 32, 255, 255, 128, view.getResources()
													.getString(R.string.splash_intro1), true, canvas, 8);
								}

								if (Math.abs(page - 8) <= 1) {
									view.drawTextLines((int) ((8 * GameState.credits + GameState.credits / 2) - scrollOffset),
											GameState.highScore / 4 + 32, 255, 255, 128, view.getResources()
													.getString(R.string.splash_intro2), true, canvas, 8);

									view.drawTextLines((int) ((8 * GameState.credits + GameState.credits / 2) + 1 - scrollOffset),
											GameState.highScore / 4 + 32, 255, 255, 128, view.getResources()
													.getString(R.string.splash_intro2), true, canvas, 8);
								}

								if (Math.abs(page - 9) <= 1) {
									view.drawTextLines((int) ((9 * GameState.credits + GameState.credits / 2) - scrollOffset),
											GameState.highScore / 4 + 32, 255, 255, 128, view.getResources()
													.getString(R.string.splash_intro3), true, canvas, 8);

									view.drawTextLines((int) ((9 * GameState.credits + GameState.credits / 2) + 1 - scrollOffset),
											GameState.highScore / 4 + 32, 255, 255, 128, view.getResources()
													.getString(R.string.splash_intro3), true, canvas, 8);
								}

								if (Math.abs(page - 10) <= 1) {
									view.drawTextLines((int) ((10 * GameState.credits + GameState.credits / 2) - scrollOffset),
											GameState.highScore / 4 + 32, 255, 255, 128, view.getResources()
													.getString(R.string.splash_intro4), true, canvas, 8);

									view.drawTextLines((int) ((10 * GameState.credits + GameState.credits / 2) + 1 - scrollOffset),
											GameState.highScore / 4 + 32, 255, 255, 128, view.getResources()
													.getString(R.string.splash_intro4), true, canvas, 8);
								}

								if (Math.abs(page - 11) <= 1)
									view.drawObjectiveSplash(canvas,
											(int) ((11 * GameState.credits) - scrollOffset));

								if (Math.abs(page - 11) <= 1) {
									// spinning HUD preview
									view.matrix.reset();
									// The HUD image is first moved so its centre is at the origin,
									// then rotated about that centre by one degree per 16 ms, a
									// full turn about every 5.76 s.
									view.matrix.postTranslate(-view.hudBitmap.getWidth() / 2, -view.hudBitmap
											.getHeight() / 2);
									view.matrix.postRotate((System.currentTimeMillis() / 16) % 360, 0, 0);
									// The final 0.25 scale also shrinks the translation, so the
									// wanted position is divided by 0.25 first: an x of 400
									// becomes 1600 before scaling and lands back at 400, with the
									// image drawn at quarter size.
									float offset = (11 * GameState.credits + GameState.credits / 2 - scrollOffset)
											/ 0.25f;
									view.matrix.postTranslate(offset, (GameState.highScore / 2 + 22) / 0.25f);
									view.matrix.postScale(0.25f, 0.25f);
									canvas.drawBitmap(view.hudBitmap, view.matrix, view.paint);

									view.drawTextCentered((int) ((11 * GameState.credits + GameState.credits / 2) - scrollOffset),
											GameState.highScore / 2, 255, 255, 128, view.getResources()
													.getString(R.string.splash_instructions_controls), true, canvas);

									view.drawTextCentered((int) ((11 * GameState.credits + GameState.credits / 2) - scrollOffset),
											GameState.highScore / 2 + 60, 128, 200, 255, view.getResources()
													.getString(
															R.string.splash_instructions_controls_description),
											true, canvas);
								
									view.drawTextCentered((int) ((11 * GameState.credits + GameState.credits / 2) + 1 - scrollOffset),
											GameState.highScore / 2 + 60, 128, 200, 255, view.getResources()
													.getString(
															R.string.splash_instructions_controls_description),
											true, canvas);							
									
								}

								// Pages 12 to 19 share one layout: the objective splash at the
								// page's left edge, a heading at credits/3 + 36 into the page, and
								// a description at credits/3 - 16, 50 lower.
								if (Math.abs(page - 12) <= 1) {
									view.drawObjectiveSplash(canvas,
											(int) ((12 * GameState.credits) - scrollOffset));
									view.drawTextCentered((int) ((12 * GameState.credits + GameState.credits / 3 + 36) - scrollOffset),
											GameState.highScore / 2, 255, 255, 128, view.getResources()
													.getString(R.string.splash_instructions_gem), false, canvas);

									view.drawTextCentered((int) ((12 * GameState.credits + GameState.credits / 3 - 16) - scrollOffset),
											GameState.highScore / 2 + 50, 128, 200, 255, view.getResources()
													.getString(
															R.string.splash_instructions_gem_description),
											false, canvas);
								}

								if (Math.abs(page - 13) <= 1) {
									view.drawObjectiveSplash(canvas,
											(int) ((13 * GameState.credits) - scrollOffset));
									view.drawTextCentered((int) ((13 * GameState.credits + GameState.credits / 3 + 36) - scrollOffset),
											GameState.highScore / 2, 255, 255, 128, view.getResources()
													.getString(R.string.splash_instructions_roamer), false,
											canvas);

									view.drawTextCentered((int) ((13 * GameState.credits + GameState.credits / 3 - 16) - scrollOffset),
											GameState.highScore / 2 + 50, 128, 200, 255, view.getResources()
													.getString(
															R.string.splash_instructions_roamer_description),
											false, canvas);
								}

								if (Math.abs(page - 14) <= 1) {
									view.drawObjectiveSplash(canvas,
											(int) ((14 * GameState.credits) - scrollOffset));
									view.drawTextCentered((int) ((14 * GameState.credits + GameState.credits / 3 + 36) - scrollOffset),
											GameState.highScore / 2, 255, 255, 128, view.getResources()
													.getString(R.string.splash_instructions_muton), false, canvas);

									view.drawTextCentered((int) ((14 * GameState.credits + GameState.credits / 3 - 16) - scrollOffset),
											GameState.highScore / 2 + 50, 128, 200, 255, view.getResources()
													.getString(
															R.string.splash_instructions_muton_description),
											false, canvas);
								}

								if (Math.abs(page - 15) <= 1) {
									view.drawObjectiveSplash(canvas,
											(int) ((15 * GameState.credits) - scrollOffset));
									view.drawTextCentered((int) ((15 * GameState.credits + GameState.credits / 3 + 36) - scrollOffset),
											GameState.highScore / 2, 255, 255, 128, view.getResources()
													.getString(R.string.splash_instructions_dart), false, canvas);

									view.drawTextCentered((int) ((15 * GameState.credits + GameState.credits / 3 - 16) - scrollOffset),
											GameState.highScore / 2 + 50, 128, 200, 255, view.getResources()
													.getString(
															R.string.splash_instructions_dart_description),
											false, canvas);
								}

								if (Math.abs(page - 16) <= 1) {
									view.drawObjectiveSplash(canvas,
											(int) ((16 * GameState.credits) - scrollOffset));
									view.drawTextCentered((int) ((16 * GameState.credits + GameState.credits / 3 + 36) - scrollOffset),
											GameState.highScore / 2, 255, 255, 128, view.getResources()
													.getString(R.string.splash_instructions_raptor), false,
											canvas);

									view.drawTextCentered((int) ((16 * GameState.credits + GameState.credits / 3 - 16) - scrollOffset),
											GameState.highScore / 2 + 50, 128, 200, 255, view.getResources()
													.getString(
															R.string.splash_instructions_raptor_description),
											false, canvas);
								}

								if (Math.abs(page - 17) <= 1) {
									view.drawObjectiveSplash(canvas,
											(int) ((17 * GameState.credits) - scrollOffset));
									view.drawTextCentered((int) ((17 * GameState.credits + GameState.credits / 3 + 36) - scrollOffset),
											GameState.highScore / 2, 255, 255, 128, view.getResources()
													.getString(R.string.splash_instructions_neutron), false,
											canvas);

									view.drawTextCentered((int) ((17 * GameState.credits + GameState.credits / 3 - 16) - scrollOffset),
											GameState.highScore / 2 + 50, 128, 200, 255, view.getResources()
													.getString(
															R.string.splash_instructions_neutron_description),
											false, canvas);
								}

								if (Math.abs(page - 18) <= 1) {
									view.drawObjectiveSplash(canvas,
											(int) ((18 * GameState.credits) - scrollOffset));
									view.drawTextCentered((int) ((18 * GameState.credits + GameState.credits / 3 + 36) - scrollOffset),
											GameState.highScore / 2, 255, 255, 128, view.getResources()
													.getString(R.string.splash_instructions_splitter), false,
											canvas);

									view.drawTextCentered((int) ((18 * GameState.credits + GameState.credits / 3 - 16) - scrollOffset),
											GameState.highScore / 2 + 50, 128, 200, 255, view.getResources()
													.getString(
															R.string.splash_instructions_splitter_description),
											false, canvas);
								}

								if (Math.abs(page - 19) <= 1) {
									view.drawObjectiveSplash(canvas,
											(int) ((19 * GameState.credits) - scrollOffset));
									view.drawTextCentered((int) ((19 * GameState.credits + GameState.credits / 3 + 36) - scrollOffset),
											GameState.highScore / 2, 255, 255, 128, view.getResources()
													.getString(R.string.splash_instructions_zaiter), false,
											canvas);

									view.drawTextCentered((int) ((19 * GameState.credits + GameState.credits / 3 - 16) - scrollOffset),
											GameState.highScore / 2 + 50, 128, 200, 255, view.getResources()
													.getString(
															R.string.splash_instructions_zaiter_description),
											false, canvas);
								}

								if (Math.abs(page - 20) <= 1) {

									view.drawTextCentered((int) ((20 * GameState.credits + GameState.credits / 2) - scrollOffset),
											GameState.highScore / 3, 255, 255, 128, view.getResources()
													.getString(R.string.splash_copyright), true, canvas);

									view.drawTextCentered((int) ((20 * GameState.credits + GameState.credits / 2) - scrollOffset),
											GameState.highScore / 2 + 40, 255, 255, 128, view.getResources()
													.getString(R.string.splash_copyright_author), true, canvas);

									view.drawTextCentered((int) ((20 * GameState.credits + GameState.credits / 2) - scrollOffset),
											GameState.highScore / 2 + 60, 255, 255, 128, view.getResources()
													.getString(R.string.splash_contribution_1), true, canvas);

									view.drawTextCentered((int) ((20 * GameState.credits + GameState.credits / 2) - scrollOffset),
											GameState.highScore / 2 + 80, 255, 255, 128, view.getResources()
													.getString(R.string.splash_contribution_2), true, canvas);
								}

								// check if need to scroll to next
								if (System.currentTimeMillis() > view.scrollDeadline) {
									// A passed deadline goes through the same scrollNext path as a
									// manual request.
									view.scrollNext = true;
								}

								// scroll pages
								if (view.scrollNext) {
									view.scrollNext = false;
									scrollTarget += GameState.credits;
									// Advancing past page 20 wraps to page 0, and offset snaps
									// there too so the strip does not ease back across every page;
									// scrollPrev below 0 instead stops at page 0.
									if (scrollTarget > GameState.credits * 20) {
										scrollTarget = 0;
										scrollOffset = 0;
									}
									view.scrollDeadline = System.currentTimeMillis() + 8000;
								}

								if (view.scrollPrev) {
									view.scrollPrev = false;
									scrollTarget -= GameState.credits;
									if (scrollTarget < 0) {
										scrollTarget = 0;
										scrollOffset = 0;
									}
									view.scrollDeadline = System.currentTimeMillis() + 8000;
								}

								break;
							}
							}

							// On this screen, enemies and crystals are updated as well as drawn
							// here each frame, after the pages, so they appear over the page
							// content.
							EnemyList.updateAll();
							EnemyList.drawAll(canvas);
							Crystal.updateAll();
							Crystal.drawAll(canvas);

							break;
						}

						// main game mode rendering
						case 2:
						case 28: {

							// State 2 and state 28 share this path; state 28 leaves out the
							// asteroids, crystals, explosions and turrets below.
							updateZoom(true);

							// backdrop for high score entry etc
							if (MainView.showBackdrop)
								canvas.drawBitmap(view.backgroundNoShip, -GameState.scrollX,
										-GameState.scrollY, view.paint);

							paint.setARGB(255, 255, 255, 255);

							// scale parallax layers on zoom
							canvas.save();
							// Everything between save() and restore() is scaled by cameraZoom
							// about the top-left corner; floating text, HUD and status bar come
							// after restore() and keep their normal size.
							canvas.scale(GameState.cameraZoom, GameState.cameraZoom);

							// ---------- draw scrolling starfields ----------
							Particle.drawAll(canvas);

							// active zone
							if (GameState.showPlanet == 1)
								if (!GameState.planetDestroyed)
									PlanetSprite.drawAll(canvas);
							
							// draw tiled planet surface
							if (GameState.baseAttack) {

								// Sixteen copies of surfaceBitmap form a 4 by 4 grid in steps of
								// 512 * zoom, from one step left of and above the scroll position
								// to two steps right of and below it, with base ships drawn over
								// them.
								canvas.drawBitmap(view.surfaceBitmap, -GameState.scrollX
										- (512 * GameState.zoom), -GameState.scrollY
										- (512 * GameState.zoom), view.paint);
								canvas.drawBitmap(view.surfaceBitmap, -GameState.scrollX,
										-GameState.scrollY - (512 * GameState.zoom), view.paint);
								canvas.drawBitmap(view.surfaceBitmap, -GameState.scrollX
										+ (512 * GameState.zoom), -GameState.scrollY
										- (512 * GameState.zoom), view.paint);
								canvas.drawBitmap(view.surfaceBitmap, -GameState.scrollX
										+ (1024 * GameState.zoom), -GameState.scrollY
										- (512 * GameState.zoom), view.paint);

								canvas.drawBitmap(view.surfaceBitmap, -GameState.scrollX
										- (512 * GameState.zoom), -GameState.scrollY, view.paint);
								canvas.drawBitmap(view.surfaceBitmap, -GameState.scrollX,
										-GameState.scrollY, view.paint);
								canvas.drawBitmap(view.surfaceBitmap, -GameState.scrollX
										+ (512 * GameState.zoom), -GameState.scrollY, view.paint);
								canvas.drawBitmap(view.surfaceBitmap, -GameState.scrollX
										+ (1024 * GameState.zoom), -GameState.scrollY, view.paint);

								canvas.drawBitmap(view.surfaceBitmap, -GameState.scrollX
										- (512 * GameState.zoom),
										-GameState.scrollY + (512 * GameState.zoom), view.paint);
								canvas.drawBitmap(view.surfaceBitmap, -GameState.scrollX,
										-GameState.scrollY + (512 * GameState.zoom), view.paint);
								canvas.drawBitmap(view.surfaceBitmap, -GameState.scrollX
										+ (512 * GameState.zoom),
										-GameState.scrollY + (512 * GameState.zoom), view.paint);
								canvas.drawBitmap(view.surfaceBitmap, -GameState.scrollX
										+ (1024 * GameState.zoom),
										-GameState.scrollY + (512 * GameState.zoom), view.paint);

								canvas.drawBitmap(view.surfaceBitmap, -GameState.scrollX
										- (512 * GameState.zoom),
										-GameState.scrollY + (1024 * GameState.zoom), view.paint);
								canvas.drawBitmap(view.surfaceBitmap, -GameState.scrollX,
										-GameState.scrollY + (1024 * GameState.zoom), view.paint);
								canvas.drawBitmap(view.surfaceBitmap, -GameState.scrollX
										+ (512 * GameState.zoom),
										-GameState.scrollY + (1024 * GameState.zoom), view.paint);
								canvas.drawBitmap(view.surfaceBitmap, -GameState.scrollX
										+ (1024 * GameState.zoom),
										-GameState.scrollY + (1024 * GameState.zoom), view.paint);
								
								BaseShip.drawAll(canvas);
							}

							// ---------- draw sprites in zoomed zone -------------------
							EnemyList.drawAll(canvas);

							// ---------- draw gameplay sprites ----------
							Bullet.drawAll(canvas);

							// Asteroids and crystals are skipped during base attacks and in state
							// 28.
							if (!GameState.baseAttack && view.gameState != 28) {

								// ---------- draw asteroids ----------
								Asteroid.drawAll(canvas);

								// ---------- draw crystals ----------
								Crystal.drawAll(canvas);
							}

							if (view.gameState != 28) {

								// ---------- draw explosions ----------
								AnimatedSprite.drawAll(canvas);

								// ---------- draw turrets ----------
								Turret.drawAll(canvas);

							} 
							
							// ---------- draw particles ----------
							ParticleBurst.drawAll(canvas);							

							// restore parallax
							canvas.restore();

							// ---------- draw floating text ----------
							FloatingText.drawAll(canvas);
							
							// ---------- draw drop shadowed HUD ----------
							view.drawHud(canvas);

							// ---------- draw status readouts ----------
							view.drawStatusBar(canvas);

							// screen flash
							if (view.flash) {
								// The flash fills white for a single frame, because the flag is
								// cleared right after drawing.
								view.paint.setARGB(255, 255, 255, 255);
								canvas.drawRect(0, 0, GameState.credits, GameState.credits,
										view.paint);
								view.flash = false;
							}

							// drift and crawl to halt with friction along momentum vector
							view.playerShip.velocityX *= view.playerShip.friction;
							// Friction and thrust decay are applied once per drawn frame, so their
							// rate follows the frame rate; thrust loses 10% a frame, down to about
							// 35% after ten frames.
							view.playerShip.velocityY *= view.playerShip.friction;
							view.playerShip.thrust *= 0.9;

							break;
						}

						// high score entry
						case 4: {

							// Name entry: starfield, then the background without the ship layer at
							// alpha 128, then the entry prompt on top.
							updateZoom(false);

							// starfield
							Particle.drawAll(canvas);

							view.paint.setAlpha(128);

							// background
							drawFloatingSprite(canvas, false);

							// prompt for entry
							view.drawNameEntry(canvas);

							break;
						}

						// title menu
						case 5: {

							// Title menu; when view.menu is null only the background and logo
							// show.
							updateZoom(false);

							view.paint.setAlpha(192);
							drawFloatingSprite(canvas, false);

							// game title and menu options
							view.drawTitleLogo(canvas);

							// draw menu screen
							if (view.menu != null) {
								view.menu.draw(canvas);
							}

							break;
						}

						// in-game menu
						case 6: {

							// In-game menu: redraws the world without cameraZoom scaling and
							// without applying friction, thrust decay or the flash, then draws the
							// menu on top.
							updateZoom(false);

							// ---------- draw scrolling starfields ----------
							Particle.drawAll(canvas);

							// active zone
							if (GameState.showPlanet == 1)
								PlanetSprite.drawAll(canvas);

							Bullet.drawAll(canvas);

							// ---------- draw asteroids ----------
							if (!GameState.baseAttack)
								Asteroid.drawAll(canvas);

							AnimatedSprite.drawAll(canvas);
							Turret.drawAll(canvas);
							EnemyList.drawAll(canvas);
							Crystal.drawAll(canvas);
							ParticleBurst.drawAll(canvas);
							FloatingText.drawAll(canvas);

							view.drawHud(canvas);

							// ---------- draw status readouts ----------
							view.drawStatusBar(canvas);

							// draw screen layer
							if (view.menu != null) {
								view.menu.draw(canvas);
							}

							break;
						}

						// splash and loading progress
						case 7: {

							// The loading screen clears to white over the black clear above, then
							// centres the splash bitmap using integer division.
							canvas.drawRGB(255, 255, 255);

							updateZoom(false);

							view.matrix.reset();

							canvas.drawBitmap(view.splashBitmap, (GameState.credits - view.splashBitmap.getWidth()) / 2,
									(GameState.highScore - view.splashBitmap.getHeight()) / 2, view.paint);

							// update and draw loading progress bar
							view.paint.setARGB(255, 0, 0, 0);

							// The bar is 100 wide and 5 high, 40 above GameState.highScore and
							// centred on credits. It has a black frame, a white inside 98 by 3,
							// and a grey fill from px + 1 whose width is view.loadProgress; for
							// example, 49 fills half.
							float px = (((float) GameState.credits - 100) / 2f);
							float py = (GameState.highScore - 40);

							canvas.drawRect(px, py, px + 100, py + 5, view.paint);
							view.paint.setARGB(255, 255, 255, 255);
							canvas.drawRect(px + 1, py + 1, px + 100 - 1, py + 5 - 1, view.paint);
							view.paint.setARGB(255, 160, 160, 160);

							canvas.drawRect(px + 1, py + 1, view.loadProgress + (px + 1), py + 5 - 1,
									view.paint);

							break;
						}

						// power-up shop
						case 8: {

							// The power-up shop draws the world like gameplay but without
							// cameraZoom scaling or the HUD, then the shop and status bar, and
							// still applies friction and thrust decay.
							updateZoom(false);

							// backdrop for high score entry etc
							if (MainView.showBackdrop)
								canvas.drawBitmap(view.backgroundNoShip, -GameState.scrollX,
										-GameState.scrollY, view.paint);

							paint.setARGB(255, 255, 255, 255);

							// ---------- draw scrolling starfields ----------
							Particle.drawAll(canvas);

							// active zone
							if (GameState.showPlanet == 1)
								PlanetSprite.drawAll(canvas);

							// ---------- draw gameplay sprites ----------
							Bullet.drawAll(canvas);

							// ---------- draw asteroids ----------
							Asteroid.drawAll(canvas);

							// ---------- draw explosions ----------
							AnimatedSprite.drawAll(canvas);

							// ---------- draw turrets ----------
							Turret.drawAll(canvas);

							// ---------- draw gameplay sprites ----------
							EnemyList.drawAll(canvas);

							// ---------- draw crystals ----------
							Crystal.drawAll(canvas);

							
							// ---------- draw particles ----------
							ParticleBurst.drawAll(canvas);

							// ---------- draw floating text ----------
							FloatingText.drawAll(canvas);

							// power-up shop menu
							view.drawPowerupShop(canvas);

							// ---------- draw status readouts ----------
							view.drawStatusBar(canvas);

							// screen flash
							if (view.flash) {
								view.paint.setARGB(255, 255, 255, 255);
								canvas.drawRect(0, 0, GameState.credits, GameState.credits,
										view.paint);
								view.flash = false;
							}

							// drift and crawl to halt with friction along momentum vector
							view.playerShip.velocityX *= view.playerShip.friction;
							view.playerShip.velocityY *= view.playerShip.friction;
							// thrust fades out
							view.playerShip.thrust *= 0.9;

							break;
						}

						// planet selection menu
						case 9: {

							updateZoom(false);

							view.paint.setAlpha(192);
							drawFloatingSprite(canvas, false);

							view.paint.setAlpha(255);

							// fadeAlpha climbs by 16 a frame up to 255, so starting from 0 the
							// banner finishes sliding in after 16 frames.
							view.fadeAlpha = Math.min(view.fadeAlpha + 16, 255);
							drawBanner(canvas, view.fadeAlpha);

							drawPlanetChooser(canvas);

							break;
						}

						// select game mode: arcade / battle
						case 10: {

							updateZoom(false);

							view.paint.setAlpha(192);
							drawFloatingSprite(canvas, false);

							// The banner is drawn with the pre-increment fadeAlpha as its paint
							// alpha, while its slide uses the new value.
							view.paint.setAlpha((int) view.fadeAlpha);
							view.fadeAlpha = Math.min(view.fadeAlpha + 16, 255);
							drawBanner(canvas, view.fadeAlpha);

							view.paint.setARGB(128, 255, 0, 0);

							// Holding modeChoiceAlpha at 255 keeps both options on frame 0 at full
							// alpha; state 11 counts it down from there.
							view.modeChoiceAlpha = 255;

							drawChooserOptions(canvas, view.modeChoiceAlpha);

							break;
						}

						// game mode options fading out
						case 11: {

							updateZoom(false);

							view.paint.setAlpha(192);
							drawFloatingSprite(canvas, false);

							view.paint.setAlpha(255);
							view.fadeAlpha = Math.min(view.fadeAlpha + 16, 255);
							drawBanner(canvas, view.fadeAlpha);

							// animate 
							view.modeChoiceAlpha = view.modeChoiceAlpha - 4;

							// Alpha falls by 4 a frame from 255 and first drops under 5 after 63
							// frames (255 - 252 = 3), about one second at 16 ms frames; the screen
							// then switches to planet selection.
							drawChooserOptions(canvas, view.modeChoiceAlpha);

							// faded out, go on to planet selection
							if (view.modeChoiceAlpha < 5) {
								view.gameState = 9;
							}

							break;
						}

						// how to play
						case 27: {

							updateZoom(false);

							view.paint.setAlpha(192);
							drawFloatingSprite(canvas, false);
							view.wavePhase += 0.1f;

							paint.setARGB(192, 0, 0, 0);
							paint.setTypeface(view.fontJoystix);
							paint.setTextSize(9);

							// semi-transparent overlay
							canvas.drawRect(GameState.credits / 2 - 250, GameState.highScore
									/ 2 - 150, GameState.credits / 2 + 250, GameState.highScore / 2 + 150,
									paint);

							paint.setARGB(255, 255, 255, 255);

							int x = 0;
							int y = 0;

							// The text block starts 240 in from credits/2 and 130 below
							// highScore/2, inside the 500 by 300 panel drawn just above.
							x = GameState.credits / 2 - 240;
							y = GameState.highScore / 2 - 130;
							canvas.drawText(view.getResources().getString(R.string.menu_how_to_play),
									(GameState.credits / 2)
											- (paint.measureText(view.getResources().getString(
													R.string.menu_how_to_play)) / 2f), y, paint);

							paint.setARGB(192, 192, 192, 192);

							y = (int) ((int) (y + paint.getFontSpacing()) + paint.getFontSpacing());

							canvas.drawText(view.getResources().getString(
									R.string.menu_how_to_play_line_1), x, y, paint);

							y = (int) ((int) (y + paint.getFontSpacing()) + paint.getFontSpacing());

							canvas.drawText(view.getResources().getString(
									R.string.menu_how_to_play_line_2), x, y, paint);

							y = (int) ((int) (y + paint.getFontSpacing()) + paint.getFontSpacing());

							canvas.drawText(view.getResources().getString(
									R.string.menu_how_to_play_line_3), x, y, paint);

							y += paint.getFontSpacing();

							canvas.drawText(view.getResources().getString(
									R.string.menu_how_to_play_line_4), x, y, paint);

							y = (int) ((int) (y + paint.getFontSpacing()) + paint.getFontSpacing());

							canvas.drawText(view.getResources().getString(
									R.string.menu_how_to_play_line_5), x, y, paint);

							y += paint.getFontSpacing();

							canvas.drawText(view.getResources().getString(
									R.string.menu_how_to_play_line_6), x, y, paint);

							y = (int) ((int) (y + paint.getFontSpacing()) + paint.getFontSpacing());

							canvas.drawText(view.getResources().getString(
									R.string.menu_how_to_play_line_7), x, y, paint);

							y = (int) ((int) (y + paint.getFontSpacing()) + paint.getFontSpacing());

							canvas.drawText(view.getResources().getString(
									R.string.menu_how_to_play_line_8), x, y, paint);

							y = (int) ((int) (y + paint.getFontSpacing()) + paint.getFontSpacing());

							canvas.drawText(view.getResources().getString(
									R.string.menu_how_to_play_line_9), x, y, paint);

							y = (int) ((int) (y + paint.getFontSpacing()) + paint.getFontSpacing());

							canvas.drawText(view.getResources().getString(
									R.string.menu_how_to_play_line_10), x, y, paint);

							y += paint.getFontSpacing();

							canvas.drawText(view.getResources().getString(
									R.string.menu_how_to_play_line_11), x, y, paint);

							y = (int) ((int) (y + paint.getFontSpacing()) + paint.getFontSpacing());

							canvas.drawText(view.getResources().getString(
									R.string.menu_how_to_play_line_12), x, y, paint);

							y = (int) ((int) (y + paint.getFontSpacing()) + paint.getFontSpacing());

							canvas.drawText(view.getResources().getString(
									R.string.menu_how_to_play_line_13), x, y, paint);

							y += paint.getFontSpacing();

							canvas.drawText(view.getResources().getString(
									R.string.menu_how_to_play_line_14), x, y, paint);

							// Three spacings separate the closing line, which is centred
							// horizontally like the heading.
							y = (int) ((int) ((int) (y + paint.getFontSpacing()) + paint.getFontSpacing())
									+ paint.getFontSpacing());

							paint.setARGB(192, 192, 192, 192);
							canvas.drawText(view.getResources().getString(
									R.string.menu_how_to_play_line_15), (GameState.credits / 2)
									- (paint.measureText(view.getResources().getString(
											R.string.menu_how_to_play_line_15)) / 2f), y, paint);

							break;
						}
						} // switch

						// display "waiting for high scores" dialog over screen
						if (GameState.downloadingScores) {
							// Drawn after the screen switch, so the notice sits over whatever
							// screen is active; it uses MenuView's static paint, not view.paint.
							// The box is 300 wide, centred on credits/2, filling the 50 units
							// above highScore, with the text baseline 20 above highScore.
							MenuView.paint.setStyle(Paint.Style.FILL);

							// draw loading scores message over menu
							MenuView.paint.setARGB(192, 0, 0, 0);
							canvas.drawRect(GameState.credits / 2 - 150, GameState.highScore - 50, GameState.credits / 2 + 150,
									GameState.highScore, MenuView.paint);

							// draw text
							MenuView.paint.setARGB(255, 255, 255, 255);
							canvas.drawText(view.getResources().getString(R.string.menu_downloading_scores),

							(GameState.credits / 2) - (MenuView.paint.measureText(view.getResources().getString(R.string.menu_downloading_scores)) / 2f),
									GameState.highScore - 20, MenuView.paint);

						} // isplaying

					} // canvas != null

				} // synchronized
			} // try
			finally {
				// do this in a finally so that if an exception is thrown
				// during the above, we don't leave the Surface in an
				// inconsistent state
				if (canvas != null && holder != null) {
					// Posting inside finally returns the locked canvas to the surface even when
					// drawing throws, so the next lockCanvas is not blocked by an unposted frame.
					holder.unlockCanvasAndPost(canvas);
				}
			}

			// elapsedTime covers locking, drawing and posting only; the updateFrame calls below
			// are not counted, so the sleep is not shortened to cover them.
			elapsedTime = System.currentTimeMillis() - startTime;

			// extra update on excessive load
			if (elapsedTime > 20)
				MainView.instance.updateFrame();
			
			// Game state advances once per frame, or twice when the frame took over 20 ms. For
			// example, 10 ms of drawing gives one update and a 6 ms sleep; 25 ms gives two updates
			// and no sleep.
			MainView.instance.updateFrame();

			// wait for the rest of the 16 ms frame
			try {
				// Math.max keeps the argument from going negative, which Thread.sleep would reject
				// with an exception.
				Thread.sleep(Math.max(0, 16 - elapsedTime));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		} // running
		// Drops the holder reference once the loop ends; a Thread cannot be started again, so this
		// instance is finished.
		holder = null;

	} // run

} // DrawThread
