/*
 * Plays a short animated explosion that grows as it runs, with up to 64 bursts kept in a static
 * array. The constructor fills the first free slot; updateAll advances each burst's timer, scale
 * and frame, and drawAll renders it centred on its position with the scroll offset.
 */
package com.calrolix.SinisterPlanet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public final class ParticleBurst extends Particle {
	private float angle = 0.0f;
	private static int maxInstances = 64;
	private static ParticleBurst[] instances = new ParticleBurst[maxInstances];
	private Bitmap[] frames;
	private int frameHold;
	private final Paint paint = new Paint();
	private final Matrix matrix = new Matrix();
	private float scaleX;
	private float scaleY;
	private float growth;
	private int frameTimer;
	private int pivotX;
	private int width;
	private int pivotY;
	private int height;
	private int frame;
	private float frameCount;

	public ParticleBurst(float x, float y, Bitmap[] animationFrames, float scale, float growth) {
		super(x, y, 0, 0, 0, 0, 0, 0, 0, 255f, 0, 1f, 0, false);
		// The first frame change comes after three updates, since the timer must drop below zero;
		// later ones come every frameHold + 1 updates, five by default.
		frameTimer = 2;
		width = 64;
		height = 64;
		scaleX = scale;
		scaleY = scale;
		this.growth = growth;
		frameHold = 4;
		frames = animationFrames;
		frame = 0;
		frameCount = animationFrames.length;
		// Pivot assumes 64 by 64 frames, so the frame is centred on x, y.
		pivotX = 64 / 2;
		pivotY = 64 / 2;
		
		// Add this Particle to the static array of available instances
		int i = 0;
		// If all earlier slots are taken the burst goes in the last slot, replacing its occupant.
		while (instances[i] != null && i < maxInstances - 1) {
			i++;
		}
		instances[i] = this;
		index = i;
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
	
	/**
	 * The new delay applies from the next frame change, when the timer is reset.
	 */
	public final void setFrameDelay(int newFrameHold) {
		frameHold = newFrameHold;
	}
	
	@Override
	public final void draw(Canvas canvas) {
		if(visible && frames[frame] != null){
			matrix.reset();
			matrix.postTranslate(-pivotX, -pivotY);
			matrix.postRotate(angle, 0f, 0f);
			matrix.postTranslate((x - GameState.scrollX) / scaleX, (y - GameState.scrollY) / scaleY);
			matrix.postScale(scaleX, scaleY);
			canvas.drawBitmap(frames[frame], matrix, paint);
		}
	}
	@Override
	public final boolean update() {
		frameTimer--;
		// Scale compounds each update; a start of 2.0 with growth 1.005 reaches about 2.1 after 10
		// updates.
		scaleX = scaleX * growth;
		scaleY = scaleY * growth;
		if (frameTimer < 0) {
			frame++;
			// Frames 0 through 8 are shown, so the frames array needs at least nine entries; past
			// frame 8 the burst frees its slot.
			if (frame > 8) { remove(); }
			frameTimer = frameHold;
		}
		return super.update();
	}
	@Override
	public final void remove() {
		//set this block in the static array to null
		instances[index] = null;
	}

}
