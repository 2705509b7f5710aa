/*
 * Holds up to eight base ships in a static array, each drawn as a pulsing red square behind a
 * bitmap frame plus a dot on a radar placed relative to the player's ship. updateAll moves each
 * ship by its velocity and acceleration and steps its brightness, and drawAll renders them. remove
 * acts as taking one hit: it lowers health and shows the hit frame, and only when health reaches
 * zero does it spawn explosions, play a sound and free the slot.
 */
package com.calrolix.SinisterPlanet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public final class BaseShip extends Particle {
	public static BaseShip[] instances = new BaseShip[8];
	public static int maxInstances = 8;
	private Bitmap[] frames = new Bitmap[128];
	private float angle = 0.0f;
	private final Paint paint = new Paint();
	private final Matrix matrix = new Matrix();
	private ScriptRunner behavior = null;
	private EmptyHolder[] shots = new EmptyHolder[5];
	private float range = 128.0f;
	private int brightness = 200;
	private int pulseStep = 8;
	/**
	 * Replaced with 50 by the constructor, so a ship takes 50 calls to remove before it is
	 * destroyed.
	 */
	private float health = 20.0f;
	private MainView view;
	private int frameIndex;
	private int frameCount;
	private float pivotX;
	private float pivotY;
	private float scaleX;
	private float scaleY;
	private float maxScale;

	public BaseShip(float x, float y, Bitmap[] frames, MainView v) {
		super(x, y, 0, 0, 0, 0, 0, 0, 0, 255f, 0, 1f, 0, false);
		int scaledWidth = (int)(128 * GameState.zoom);
		int scaledHeight = (int)(128 * GameState.zoom);
		view = v;
		this.frameIndex = 0;
		this.frameCount = frames.length;
		// Pivot is half of 128 scaled by zoom; it centres the frame when drawing and is also the
		// hit radius in isHit.
		this.pivotX = scaledWidth / 2;
		this.pivotY = scaledHeight / 2;
		this.scaleX = 1.0f;
		this.scaleY = 1.0f;
		this.maxScale = 1.0f;
		// Add this Particle to the static array of available instances
		int i = 0;
		// When all earlier slots are full the ship goes into the last slot, replacing its
		// occupant.
		while (instances[i] != null && i < maxInstances - 1) {
			i++;
		}
		instances[i] = this;
		index = i;
		this.frames = frames;
		health = 50;
	}

	static void drawAll(Canvas canvas) {
		for (int i = 0; i < maxInstances; i++) {
			if (instances[i] != null)instances[i].draw(canvas);
		}
	}

	static void updateAll() {
		for (int i = 0; i < maxInstances; i++) {
			if (instances[i] != null) {
				if (instances[i].update() == false) {
					instances[i] = null;
				}
			}
		}
	}

	static int countAlive() {
		int count = 0;
		for (int i = 0; i < maxInstances; i++) {
			if (instances[i] != null) { count++; }
		}
		return count;
	}

	@Override
	public final void draw(Canvas canvas) {
		if(visible){
			if(frames[frameIndex] != null){
				paint.setAlpha(255);
				paint.setARGB(255, brightness, 0, 0);
				// The square spans 30 to 85 horizontally and 25 to 85 vertically from the frame's
				// top-left corner, tinted red by the pulsing brightness.
				canvas.drawRect(x - GameState.scrollX + 30 - pivotX, y - GameState.scrollY + 25 - pivotY, x - GameState.scrollX + 85 - pivotX, y - GameState.scrollY + 85 - pivotY, paint);
				matrix.reset();
				matrix.postTranslate(-pivotX, -pivotY);
				matrix.postRotate(angle, 0, 0);
				matrix.postTranslate((x - GameState.scrollX) / scaleX, (y - GameState.scrollY) / scaleY);
				matrix.postScale(scaleX, scaleY);
				canvas.drawBitmap(frames[frameIndex], matrix, paint);
			}
			paint.setStrokeWidth(4.0f);
			paint.setARGB(255, brightness, brightness, brightness);
			if (view.playerShip != null) {
				canvas.save();
				// Draws a radar dot scaled down by cameraZoom; save/restore keeps that scale
				// off other drawing.
				canvas.scale(1f/GameState.cameraZoom, 1f/GameState.cameraZoom);
				// Offsets from the player are shrunk by a 32nd of the world size; e.g. worldWidth
				// 3200 puts a ship 500 units right of the player 5 radar pixels right of the radar
				// centre at 96 * zoom.
				float planetX = (x - view.playerShip.x) / (GameState.worldWidth / 32);
				float planetY = (y - view.playerShip.y) / (GameState.worldHeight / 32);
				canvas.drawPoint(planetX + 96 * GameState.zoom, planetY + 32 * GameState.zoom, paint);
				canvas.restore();
			}
		}
		// Resetting here means the hit frame set by remove is shown for one draw only.
		frameIndex = 0;
	}
	@Override
	public final boolean update() {
		x = x + velocityX;
		y = y + velocityY;
		// Position moves by the old velocity before acceleration is added, so acceleration takes
		// effect one update later.
		velocityX += accelerationX;
		velocityY += accelerationY;
		if (scaleX < maxScale) {
			scaleX = scaleX * 1.0002f;
			scaleY = scaleY * 1.0002f;
		}
		brightness = brightness + pulseStep;
		// Steps by 8 and reverses past the bounds; from 200 it climbs to 248, the next step to 256
		// is undone back to 248, and from then on the value stays between 160 and 248.
		if (brightness > 255 || brightness < 160) {
			pulseStep = -pulseStep;
			brightness = brightness + pulseStep;
		}
		return true;
	}

	public final boolean isHit(float hitX, float hitY) {
		float xd = hitX - x;
		float yd = hitY - y;
		float targetDistance = (float)Math.sqrt((xd * xd) + (yd * yd));
		// A circular test: points closer than pivotX to the centre count as hits.
		if (targetDistance < pivotX) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final void remove() {
		health--;
		if (health <= 0) {
			// One burst at the centre and three more at random offsets of up to 64 units on each
			// axis.
			new ParticleBurst(x, y, view.explosionFrames, 2.0f, 1.005f);
			SoundManager.playSound(R.raw.explosion, 1f);
			//create a few more explosions around it
			for (int i = 0; i < 3; i++) {
				new ParticleBurst(x + RandomUtil.randomInt(-64, 64), y + RandomUtil.randomInt(-64, 64), view.explosionFrames, 2.0f, 1.005f);
			}
			//set this block in the static array to null
			instances[index] = null;
		} else {
			frameIndex = 1;
		}
	}
}
