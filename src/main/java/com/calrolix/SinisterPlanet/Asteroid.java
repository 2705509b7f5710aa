/*
 * Keeps up to 64 drifting, spinning asteroids in a shared static pool and rebuilds a 128 by 128
 * occupancy grid from them each tick. Each constructor places the new asteroid in the first free
 * pool slot. updateAll clears the grid, then calls update on every pooled asteroid, which moves
 * it, wraps it around the world edges and adds one to each grid cell its box covers. drawAll
 * renders the pool with the current scroll offset, and hitTest checks a point against the current
 * frame's pixels.
 */
package com.calrolix.SinisterPlanet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public final class Asteroid extends Particle {
	/**
	 * Slot i holds the asteroid whose index is i; remove and updateAll free a slot by setting it
	 * to null.
	 */
	public static Asteroid[] pool = new Asteroid[64];
	public static int poolSize = 64;
	private float angle = 0.0f;
	public Bitmap[] frames;
	private final Paint paint = new Paint();
	private final Matrix matrix = new Matrix();
	private float scaleX = 1.0f;
	private float scaleY = 1.0f;
	public float frame;
	private float frameCount;
	private float frameSpeed;
	public int halfWidth;
	public int halfHeight;
	private int scaledWidth;
	private int scaledHeight;
	private float spin;
	public int type;
	/**
	 * Counts, per tile, how many asteroids overlap it; it is zeroed at the start of every
	 * updateAll pass, so it only holds this tick's counts after that pass.
	 */
	public static int[][] grid = new int[128][128];

	public Asteroid(float x, float y, float vecX, float vecY, Bitmap[] frames, int width, int height, int type) {
		super(x, y, 0, 0, 0, vecX, vecY, 0, 0, 255f, 0, 1f, 0, false);
		width = (int)(width * GameState.zoom);
		height = (int)(height * GameState.zoom);
		if (type == 1) {
			scaleX = 2.0f;
			scaleY = 2.0f;
		}
		scaledWidth = (int)(width * scaleX);
		scaledHeight = (int)(height * scaleY);
		spin = (float) Math.random() * 2.0f - 1.0f;
		// Frame speed is multiplied by type, so a type 0 asteroid never animates and a type 1
		// asteroid steps between -0.25 and 0.25 frames per update.
		this.frameSpeed = (float) (Math.random() * 0.5 - 0.25) * type;
		this.type = type;
		this.frames = frames;
		frame = 0;
		frameCount = frames.length;
		halfWidth = width / 2;
		halfHeight = height / 2;
		// Add this Particle to the static array of available instances
		int i = 0;
		// If every earlier slot is taken the search stops at the last slot, and the new asteroid
		// replaces whatever is there.
		while (pool[i] != null && i < poolSize - 1) {
			i++;
		}
		pool[i] = this;
		index = i;
	}

	static void drawAll(Canvas canvas) {
		for (int i = 0; i < poolSize; i++) {
			if (pool[i] != null)
				pool[i].draw(canvas);
		}
	}
	
	static void updateAll() {
		//empty the array
		for (int x = grid.length - 1; x >= 0; x--) {
			for (int y = grid[x].length - 1; y >= 0; y--) {
				grid[x][y] = 0;
			}
		}
		//update every asteroid, dropping those whose update fails
		for (int i = 0; i < poolSize; i++) {
			if (pool[i] != null) {
				if (pool[i].update() == false) {
					pool[i] = null;
				}
			}
		}
	}
	
	static int countBig() {
		int bigAsteroids = 0;
		for (int i = 0; i < poolSize; i++) {
			if (pool[i] != null) {
				if (pool[i].type == 1) { bigAsteroids++; }
			}
		}
		return bigAsteroids;
	}

	@Override
	public final void draw(Canvas canvas) {
		if(visible && frames[(int)frame] != null){
			matrix.reset();
			// Maps frame pixel p to (p - half + screen/scale) * scale = screen + (p - half) *
			// scale, so the frame is centred on the scrolled position and scaled about that
			// centre.
			matrix.postTranslate(-halfWidth, -halfHeight);
			matrix.postTranslate((x - GameState.scrollX) / scaleX, (y - GameState.scrollY) / scaleY);
			matrix.postScale(scaleX, scaleY);
			canvas.drawBitmap(frames[(int)frame], matrix, paint);
		}
	}

	@Override
	public final boolean update() {
		angle = (angle + 360f + spin) % 360f;
		// Adding frameCount before the modulo keeps frame in [0, frameCount) when frameSpeed is
		// negative; e.g. 8 frames, frame 0, speed -0.2 gives 7.8, which draws frame 7.
		frame = (frame + frameCount + frameSpeed) % frameCount;
		x += velocityX;
		y += velocityY;
		// Wraps with one scaled size of margin, so the asteroid leaves the world completely before
		// reappearing on the opposite side.
		if (x > GameState.worldWidth + scaledWidth) {
			x = -scaledWidth;
		}
		if (y > GameState.worldHeight + scaledHeight) {
			y = -scaledHeight;
		}
		if (x < -scaledWidth) {
			x = GameState.worldWidth + scaledWidth;
		}
		if (y < -scaledHeight) {
			y = GameState.worldHeight + scaledHeight;
		}
		//Update the asteroid count for the array at this location
		int tileWidth = GameState.worldWidth / 128;
		// Cells run from (x - halfWidth)/tileWidth up to but not including (x +
		// halfWidth)/tileWidth; e.g. worldWidth 4096 gives tileWidth 32, and x 100 with halfWidth
		// 20 covers only column 80/32 = 2, since 120/32 = 3 is excluded. Rows use the same tile
		// width.
		for (int gridX = ((int)x - halfWidth) / tileWidth; gridX < ((int)x + halfWidth) / tileWidth; gridX++) {
			for (int gridY = ((int)y - halfHeight) / tileWidth; gridY < ((int)y + halfHeight) / tileWidth; gridY++) {
				if ((gridX >= 0) && (gridX <= 127) && (gridY >= 0) && (gridY <= 127)) {
					grid[gridX][gridY]++;
				}
			}
		}
		return true;
	}

	public final boolean hitTest(float x, float y) {
		if (Math.abs(x - this.x) < halfWidth * scaleX && Math.abs(y - this.y) < halfHeight * scaleY) {
			//inside the bounding box: check the frame's pixel at this point
			int offsetX = (int)((x - this.x) / scaleX);
			int offsetY = (int)((y - this.y) / scaleY);
			// Offsets are measured from the centre toward the point, as the frame is drawn.
			if (frames[(int)frame].getPixel(offsetX + halfWidth, offsetY + halfHeight) != 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final void remove() {
		//set this block in the static array to null
		pool[index] = null;
	}

}
