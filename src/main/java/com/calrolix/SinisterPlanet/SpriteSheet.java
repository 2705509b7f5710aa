/*
 * Cuts a sprite sheet into separate frame bitmaps kept in frames. The Bitmap constructor splits a
 * single row into eight equal columns. The Drawable constructors render the sheet into a bitmap
 * and cut it into zoom-scaled tiles in row-major order.
 */
package com.calrolix.SinisterPlanet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

public final class SpriteSheet {
	Bitmap[] frames;

	public SpriteSheet(Bitmap bitmap) {
		this(bitmap, Bitmap.Config.ARGB_8888);
	}

	private SpriteSheet(Bitmap bitmap, Bitmap.Config config) {
		final int frameCount = 8;

		Paint paint = new Paint();
		frames = new Bitmap[frameCount];
		int totalWidth = bitmap.getWidth();
		int totalHeight = bitmap.getHeight();

		for (int i = 0; i < frameCount; i++) {
			// Frame width is rounded down, so leftover columns are dropped; e.g. an 810 pixel
			// strip gives 101 pixel frames and the last 2 pixels are unused.
			int startX = (totalWidth / frameCount) * i;

			frames[i] = Bitmap.createBitmap(totalWidth / frameCount,
					totalHeight, config);

			Canvas targetCanvas = new Canvas(frames[i]);
			// Drawing the sheet shifted left by startX into a frame-sized canvas keeps only that
			// frame's column.
			targetCanvas.drawBitmap(bitmap, -startX, 0, paint);
		}
	}

	public SpriteSheet(Drawable drawableSheet, int frameWidth, int frameHeight) {
		this(drawableSheet, frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
	}

	public SpriteSheet(Drawable drawableSheet, int frameWidth, int frameHeight, Bitmap.Config config) {
		Paint paint = new Paint();
		frameWidth = (int)(frameWidth * GameState.zoom);
		frameHeight = (int)(frameHeight * GameState.zoom);

		int sheetWidth = drawableSheet.getIntrinsicWidth();
		int sheetHeight = drawableSheet.getIntrinsicHeight();

		int index = 0;
		// Counts whole tiles only; e.g. a 256 by 128 sheet with 64 by 64 frames at zoom 1 gives 4
		// * 2 = 8 frames, while zoom 1.5 makes 96 pixel tiles and gives 2 * 1 = 2.
		int frameCount = (sheetWidth / frameWidth) * (sheetHeight / frameHeight);

		frames = new Bitmap[frameCount];
		Bitmap imageBitmap = Bitmap.createBitmap(sheetWidth, sheetHeight, config);
		Canvas imageCanvas = new Canvas(imageBitmap);
		drawableSheet.setBounds(0, 0, sheetWidth, sheetHeight);
		drawableSheet.draw(imageCanvas);


		// Only whole frames are cut; a partial frame at the right or bottom edge is left out.
		for(int currentY = 0; currentY + frameHeight <= sheetHeight; currentY += frameHeight) {
			for(int currentX = 0; currentX + frameWidth <= sheetWidth; currentX += frameWidth) {
				frames[index] = Bitmap.createBitmap(frameWidth, frameHeight, config);
				Canvas targetCanvas = new Canvas(frames[index]);
				// Index grows along each row first, so frames 0 to 3 in the example above are the
				// top row.
				targetCanvas.drawBitmap(imageBitmap, -currentX, -currentY, paint);
				index++;
			}
		}
	}
}
