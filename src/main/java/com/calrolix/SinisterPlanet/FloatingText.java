/*
 * Shows short-lived text labels, at most eight at once, stored in a static array like the game's
 * particles. A constructor picks a font from the app assets, scales the text size by zoomY and
 * sets an expiry time. updateAll moves labels and drops those past expiry, while drawAll fades
 * them out over their last two seconds and renders each over a faint dark box, optionally with a
 * star bitmap or a corner icon. Drawing uses the owning view's shared Paint, whose colour is set
 * back to full alpha afterwards.
 */
package com.calrolix.SinisterPlanet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;

public final class FloatingText {
	private float x;
	private float y;
	private static int capacity = 8;
	/**
	 * Slot i holds the label whose slot field is i.
	 */
	private static FloatingText[] instances = new FloatingText[capacity];
	private int textSize;
	private Bitmap icon;
	private String text;
	private int colorR;
	private int colorG;
	private int colorB;
	private boolean visible;
	private int slot;
	/**
	 * Wall-clock time in milliseconds after which updateAll removes the label.
	 */
	private long expiresAt;
	private MainView view;
	private static Paint paint = new Paint();
	private float velocityX;
	private float velocityY;
	private float spin;
	private int alpha;
	private boolean fixedPosition;
	private float spinSpeed;
	private Typeface typeface;
	private boolean showIcon;
	private static Matrix matrix = new Matrix();

	private FloatingText(String s, int textSize, float x, float y, long time, int r, int g, int b, MainView v, boolean showIcon, Bitmap icon) {
		visible = true;
		typeface = null;
		int i = 0;
		//Add this floatingText to the static array of available instances
		while (instances[i] != null && i < capacity - 1) {
			i++;
		}
		instances[i] = this;
		slot = i;
		this.icon = icon;
		// typeface was just set to null, so exactly one of these two branches loads a font: one
		// for plain labels and another when an icon is given.
		if (typeface == null && icon == null) {
			typeface = Typeface.createFromAsset(v.getContext().getAssets(), "fonts/Smirnof.ttf");
		} 
		if (typeface == null && icon != null) {
			typeface = Typeface.createFromAsset(v.getContext().getAssets(), "fonts/BMpinhole.ttf");
		}
		matrix = new Matrix();
		this.x = x;
		this.y = y;
		expiresAt = System.currentTimeMillis() + time;
		fixedPosition = true;
		this.textSize = (int)(textSize * GameState.zoomY);
		view = v;
		colorR = r;
		colorG = g;
		colorB = b;
		alpha = 255;
		this.text = s;
		this.showIcon = showIcon;
	}
	
	/**
	 * Red is fixed at 255; only green and blue are passed in.
	 */
	FloatingText(String s, int textSize, float x, float y, long time, int g,
			int b, MainView v) {
		this(s, textSize, x, y, time, 255, g, b, v, false, null);
	}
	
	/**
	 * Icon labels: 13 units high, white, shown for 8 seconds.
	 */
	FloatingText(String t, float x, float y, MainView v, Bitmap icon) {
		this(t, 13, x, y, 8000, 255, 255, 255, v, false, icon);
	}

	/**
	 * Star labels: 24 units high, shown for 6 seconds with the star bitmap beside the text.
	 */
	FloatingText(String t, float x, float y, MainView v) {
		this(t, 24, x, y, 6000, 87, 185, 195, v, true, null);
	}

	static void updateAll() {
		for (int i = 0; i < capacity; i++) {
			if (instances[i] != null) {
				instances[i].x += instances[i].velocityX;
				instances[i].y += instances[i].velocityY;
				instances[i].spin += instances[i].spinSpeed;
				if (System.currentTimeMillis() > instances[i].expiresAt) {
					instances[instances[i].slot] = null;
				}
			}
		}
	}

	static void drawAll(Canvas c) {
		for (int i = 0; i < capacity; i++) {
			if (instances[i] != null) {
				Paint paint = instances[i].view.paint;
				float localX = instances[i].x;
				// Alpha drops by 4 per draw during the last 2000 ms and stops at 0, so a full fade
				// takes 64 draws.
				if (System.currentTimeMillis() > instances[i].expiresAt
						- 2000) {
					instances[i].alpha = instances[i].alpha - 4;
					if (instances[i].alpha < 0) {
						instances[i].alpha = 0;
					}
				}
				paint.setTypeface(instances[i].typeface);
				paint.setTextSize(instances[i].textSize);
				float textWidth = instances[i].view.paint.measureText(instances[i].text);
				// A negative x is read as an offset from GameState.credits minus the text width,
				// and zeroing textWidth stops the centring below from shifting it again.
				if (localX < 0) {
					localX = localX + (GameState.credits - textWidth);
					textWidth = 0;
				}
				// The backing box is black at a quarter of the text's alpha and one text size
				// tall, ending 3 units below the baseline.
				paint.setARGB((int) (instances[i].alpha * 0.25), 0, 0, 0);
				
				c.drawRect(localX - textWidth / 2.0f, instances[i].y + 3 - instances[i].textSize, localX + textWidth / 2.0f, instances[i].y + 3, paint);
				paint.setARGB(instances[i].alpha, instances[i].colorR,
						instances[i].colorG, instances[i].colorB);
				if (instances[i].visible) {
					if (instances[i].icon != null) {
						matrix.reset();
						// At low resolution the icon is drawn at three-quarter scale, 96 units up
						// and left of (credits, highScore); otherwise it is drawn full size, 128
						// units up and left.
						if (!GameState.hiRes) {
							matrix.postScale(0.75f, 0.75f);
							matrix.postTranslate(GameState.credits - 96,
									GameState.highScore - 96);
							c.drawBitmap(instances[i].icon, matrix,
									instances[i].view.paint);
						} else {
							matrix.postTranslate(GameState.credits - 128,
									GameState.highScore - 128);
							c.drawBitmap(instances[i].icon, matrix,
									instances[i].view.paint);
						}
					}
					if (instances[i].fixedPosition == true) {
						if (instances[i].showIcon == true) {
							c.drawBitmap(instances[i].view.starBitmap, localX - textWidth / 2.0f - 32 * GameState.zoom, instances[i].y - 20 * GameState.zoom, paint);
						}
						c.drawText(instances[i].text, localX - textWidth
								/ 2.0f, instances[i].y, paint);
						// Icon labels redraw the text at one-unit offsets to thicken the strokes.
						if (instances[i].icon != null) {
							c.drawText(instances[i].text, localX - textWidth
									/ 2.0f, instances[i].y + 1, paint);
							c.drawText(instances[i].text, localX - textWidth
									/ 2.0f + 1, instances[i].y, paint);
							c.drawText(instances[i].text, localX - textWidth
									/ 2.0f + 1, instances[i].y + 1, paint);
						}
					} else {
						// This branch subtracts the scroll offset, so the label is placed in world
						// coordinates rather than screen coordinates.
						if (instances[i].showIcon == true) {
							c.drawBitmap(instances[i].view.starBitmap, localX - textWidth / 2.0f - GameState.scrollX - 32 * GameState.zoom, instances[i].y - GameState.scrollY - 20 * GameState.zoom, paint);
						}
						
						c.drawText(instances[i].text, localX - textWidth/ 2.0f - GameState.scrollX, instances[i].y - GameState.scrollY, paint);
						if (instances[i].icon != null) {
							c.drawText(instances[i].text, localX - textWidth
									/ 2.0f - GameState.scrollX, instances[i].y - GameState.scrollY + 1, paint);
							c.drawText(instances[i].text, localX - textWidth
									/ 2.0f - GameState.scrollX + 1, instances[i].y - GameState.scrollY, paint);
							c.drawText(instances[i].text, localX - textWidth
									/ 2.0f + 1 - GameState.scrollX, instances[i].y - GameState.scrollY + 1, paint);
						}
					}
				}
				// Restores full opacity on the shared Paint so other drawing with it is not faded.
				paint.setARGB(255, instances[i].colorR,
						instances[i].colorG, instances[i].colorB);
			}
		}
	}

}
