/*
 * Enemy that picks a target point near the world centre on its first update, then accelerates
 * toward the player each update, faces it, and clamps its speed to a limit set by the wave. It
 * moves and may fire only while the view's gameState is 2. The firing chance grows with the wave
 * and depends on the distance to that centre point, not to the player.
 */
package com.calrolix.SinisterPlanet;

import android.graphics.Bitmap;

public final class AlienTypeB extends EnemyList {
	private float maxSpeed;

	public AlienTypeB(float x, float y,
	      Bitmap[] bitmaps, Bitmap[] pieceBitmaps,MainView mainView) {
		super(x , y ,0, 0, 0, 0, 0, 0, bitmaps, pieceBitmaps, 32, 32, 2, mainView);
		this.points=300;
	}
	
	@Override
	public final boolean update() {
		double rotationAngle;
		float distance;
		
		switch(this.state) {
			case 2: 
				// The target is the world centre offset by up to 100 units on each axis. It is not
				// changed after this state.
				targetX = (float)(GameState.worldWidth / 2 + (Math.random() * 200 - 100));
				targetY = (float)(GameState.worldHeight / 2 + (Math.random() * 200 - 100));
				// The wave is capped at 20, so maxSpeed stops growing after wave 20.
				this.maxSpeed = 2.0f +  Math.min(20,GameState.wave)/5;
				rotation = 90.0f;		
				this.state = 3;
				this.frame = 0;
				break;			
			case 3: 
				if(view.playerShip != null) {
					// atan of dy/dx gives -90..90, and the quadrant checks below shift it so 0
					// points up and angles grow clockwise. Example: a player up and to the right
					// at 45 degrees gives dy/dx = -1, so -45 + 90 = 45.
					rotationAngle = Math.toDegrees(Math.atan(
						(this.y - view.playerShip.y)
						/ (this.x - view.playerShip.x)));
					if (view.playerShip.x > this.x && view.playerShip.y < this.y)
						rotationAngle += 90;
					if (view.playerShip.x < this.x && view.playerShip.y < this.y)
						rotationAngle += 270;
					if (view.playerShip.x > this.x && view.playerShip.y > this.y) 
						rotationAngle += 90;
					if (view.playerShip.x < this.x && view.playerShip.y > this.y) 
						rotationAngle += 270;
					// The cast drops the fraction of the angle.
					rotation = (int)rotationAngle;

					// Horizontal steering adds 0.05 per update against 0.01 vertically, so the
					// enemy closes in sideways faster than up or down.
					if(view.playerShip.x > this.x) {
						velocityX += 0.05; 
					}
					else {					
						velocityX -= 0.05; 
					}
					
					if(view.playerShip.y > this.y) {
						velocityY += 0.01;	
					}
					else {
						velocityY -= 0.01;						
					}
				}

				// Clamp each velocity component to plus or minus maxSpeed after steering.
				if(velocityX < 0) {
					velocityX = Math.max(-this.maxSpeed, velocityX);
				} else {
					velocityX = Math.min(this.maxSpeed, velocityX);				
				}
				
				if(velocityY < 0) {
					velocityY = Math.max(-this.maxSpeed, velocityY);
				} else {
					velocityY = Math.min(this.maxSpeed, velocityY);				
				}

				if(view.gameState == 2) {
					this.x += velocityX;
					this.y += velocityY;
					
					distance = (float)(Math.sqrt((this.x - targetX)*(this.x - targetX) + (this.y - targetY)*(this.y - targetY)));
					// The chance is 0.1% per wave per update. Example: wave 5 gives 0.5%, and from
					// wave 20 on it stays at 2%.
					if((Math.random() < 0.001f * Math.min(20,  GameState.wave))  && distance < 240.0f) {
						Bullet.spawn(x,y,255.0f,0.0f,0.0f,
								(float)(Math.sin(Math.toRadians(this.rotation)) * 6.0),
								(float)-(Math.cos(Math.toRadians(this.rotation)) * 6.0),1,1); 
					}

				}
				break;	
		}
		return super.update();		
	}
}
