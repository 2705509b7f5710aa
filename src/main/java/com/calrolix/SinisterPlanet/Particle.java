/*
 * Point particles held in a static array of 2048 slots. The constructor stores motion and colour
 * and, when poppable, places the particle in the first free slot. updateAll moves and fades each
 * stored particle and clears its slot once alpha falls below zero. drawAll draws each as a point
 * shifted by the scroll offset and scaled, using one shared Paint.
 */
package com.calrolix.SinisterPlanet;

import android.graphics.Canvas;
import android.graphics.Paint;

public class Particle {
	public static Particle[] particles;
	/**
	 * The array is sized from this value once, in the static initializer.
	 */
	public static int capacity = 2048;
	static {
		particles = new Particle[capacity];
	}
	
	int index;
	boolean visible = true;
	
	float x;
	float y;
	
	float velocityX;
	float velocityY;
	
	float accelerationX;
	float accelerationY;
	
	float red;
	float green;
	float blue;
	float alpha;
	float fadeRate;
	
	private float scale;
	private int strokeWidth;
	
	private static Paint sharedPaint;
	public Particle( float x, float y, float red, float green, float blue,
	      float velocityX, float velocityY, float accelerationX, float accelerationY, float alpha, float fadeRate, float scale, int strokeWidth, boolean poppable) {

		this.x = x;
		this.y = y;
		
		this.velocityX = velocityX;
		this.velocityY = velocityY;
		this.accelerationX = accelerationX;
		this.accelerationY = accelerationY;
		
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
		this.fadeRate = fadeRate;
		this.scale = scale;
		this.strokeWidth = strokeWidth;
				
		if(poppable) {
			int p;
			// The search stops at the first empty slot or at the last slot. When all are full, the
			// particle in the last slot is replaced.
			for(p=0;(particles[p] != null) && p<(capacity-1);p++);
			
			particles[p] = this;
			this.index = p;
		}
		
		// The Paint is created once and shared, so draw sets colour and stroke on every call.
		if(sharedPaint == null) {
			sharedPaint = new Paint();
		}				
	}
	
	static void drawAll(Canvas canvas) {
		for(int i = 0; i < capacity; i++) {
			if(particles[i]!=null) particles[i].draw(canvas);
		}
	}
	
	static void updateAll() {
		for(int i = 0; i < capacity; i++) {
			if(particles[i]!=null) {
			   // A particle that reports false frees its slot for the next constructor.
			   if(particles[i].update()==false) {
			     particles[i] = null;
			   } //end if
			}
		}
	}
	
	public void draw(Canvas canvas) {	 
		if(visible) {
			// The float colour values are truncated to int for setARGB.
			sharedPaint.setARGB((int)alpha, (int)red, (int)green, (int)blue);
		    sharedPaint.setStrokeWidth(strokeWidth);
         canvas.drawPoint((x-GameState.scrollX)*scale, (y-GameState.scrollY)*scale, sharedPaint);	
		}
	}

	/**
	 * Velocity moves the particle before acceleration is added, so acceleration first shows on the
	 * next update. Example: alpha 255 with fadeRate 5 gives false on the 52nd update, when alpha
	 * reaches -5.
	 */
	public boolean update() {
		x += velocityX;
		y += velocityY;
		velocityX += accelerationX;
		velocityY += accelerationY;
		alpha -= fadeRate;

		if(alpha < 0) {
			return false;
		}

		return true;
	}
	
	public void remove() {
		// Clears the slot stored at construction.
		particles[index] = null;
	}

	public final float getX() {
		return x;
	}

	public final float getY() {
		return y;
	}

	public final int getAlpha() {
		return (int) alpha;
	}

	public final int getRed() {
		return (int) red;
	}

	public final int getGreen() {
		return (int) green;
	}

	public final int getBlue() {
		return (int) blue;
	}
}
