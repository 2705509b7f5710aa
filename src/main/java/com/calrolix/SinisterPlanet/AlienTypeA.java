/*
 * Enemy that sets itself up on its first update in state 2 and then, in state 3, turns toward the
 * player one degree per update and flies forward. It sometimes fires along its rotation when close
 * and roughly facing the player. Movement and firing happen only while the view's gameState is 2,
 * and the base update always runs afterward.
 */
package com.calrolix.SinisterPlanet;

import android.graphics.Bitmap;

public final class AlienTypeA extends EnemyList {

	public AlienTypeA(float x, float y,
	      Bitmap[] bitmaps, Bitmap[] pieceBitmaps,MainView mainView) {
		super(x , y ,0, 0 ,0 ,0, 0, 0,  bitmaps, pieceBitmaps, 32, 32, 1, mainView);
		this.points=250;
	}
	
	@Override
	public final boolean update() {
		float roundedDegrees;
		double distance;
		float angle;
		
		switch(this.state) {
			case 2: 
				moveSpeed = 1.2f;
				this.heading = this.rotation = 0.0f;
				this.state = 3;
				break;			
			case 3: 
				countdownTicks--;
				if(view.playerShip != null && view.playerShip.state == 8) {
					targetX = (float)(view.playerShip.x + 0 * Math.sin(Math.toRadians(view.playerShip.angle)));	
					targetY = (float)(view.playerShip.y - 0 * Math.cos(Math.toRadians(view.playerShip.angle)));	
				}
				roundedDegrees = (float)RandomUtil.angleBetween((int)this.x,(int)this.y,
						(int)targetX,(int)targetY);
				
				// The difference is wrapped into -180..180 so the turn takes the shorter way, then
				// reduced to its sign. Example: bearing 10 and heading 350 give -340, wrapped to
				// +20, so the step is +1.
				angle = roundedDegrees - heading;
			    if (angle > 180.0F) angle -= 360.0F;
			    if (angle < -180.0F) angle += 360.0F;
			    angle = ((angle > 0) ? 1 : -1);	
				heading = heading + angle; 
				// Keeps heading in 0..360, so 359 + 1 becomes 0 and 0 - 1 becomes 359.
				heading = (heading + 360) % 360;
				
			    distance = (float)(Math.sqrt((x - targetX)*(x - targetX) + (y - targetY)*(y - targetY)));
			    moveSpeed = 2.0f;
				if(view.gameState == 2) {
				
					// Fires with a 0.5% chance per update, only within 200 units and when bearing
					// and heading differ by under 40 degrees.
					if((Math.random() < 0.005) 
					   &&  (distance < 200) 
					   && (Math.abs(roundedDegrees - heading) < 40.0f)) {
						Bullet.spawn(x,y,255.0f,0.0f,0.0f,
							(float)(Math.sin(Math.toRadians(rotation)) * 4.0),
							(float)-(Math.cos(Math.toRadians(rotation)) * 4.0),1,1); 
					}
					this.rotation = heading;
					// Heading 0 moves up the screen because y is reduced by cos. The step is
					// scaled by speedFactor plus speedBonus.
					x = x + (float)(Math.sin(Math.toRadians(heading)) * moveSpeed * (GameState.speedFactor + GameState.speedBonus));
					y = y - (float)(Math.cos(Math.toRadians(heading)) * moveSpeed * (GameState.speedFactor + GameState.speedBonus));				
				}
				break;			
		}
		return super.update();		
	}
	
	@Override
	public final void remove() {
		// The sound goes through play with a 500 ms cooldown before the base removal.
		SoundManager.play(R.raw.sound8, 500);		
		super.remove();
	}
}
