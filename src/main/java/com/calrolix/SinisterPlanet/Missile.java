/*
 * Enemy that starts with a random heading and homes on the player one degree per update while the
 * player's state is 8. It fires along the exact bearing to the player. It moves along its heading
 * only while the view's gameState is 2. A countdown makes it ignore removal for its first updates.
 */
package com.calrolix.SinisterPlanet;

import android.graphics.Bitmap;

public final class Missile extends EnemyList {

	private int timer;

	public Missile(float x, float y,Bitmap[] bitmaps, Bitmap[] pieceBitmaps,MainView mainView) {
		super(x, y, 0, 0,  0, 0, 0, 0, bitmaps, pieceBitmaps, 32, 32, 4, mainView);
		// State 2 makes the first update pick a heading and start the timer.
		this.state=2;
		this.points=250;
	}
	
	@Override
	public final boolean update() {
		switch(this.state) {
			case 2: 
				moveSpeed = 2f;
				this.rotation = 0.0f;
				this.heading = (float)Math.random() * 360.0f;
				// The timer drops once per update in state 3. remove needs it below 0, so the
				// missile cannot be removed during its first 21 updates in that state.
				this.timer = 20;
				this.state = 3;
				break;			
			case 3: 
				this.timer--;
				if((view.playerShip != null)
						&& (view.playerShip.state == 8)) {
					this.targetX = (float)(view.playerShip.x + 0 * Math.sin(Math.toRadians(view.playerShip.angle)));	
					this.targetY = (float)(view.playerShip.y - 0 * Math.cos(Math.toRadians(view.playerShip.angle)));	
					
					float roundedDegrees = (float)RandomUtil.angleBetween((int)this.x,(int)this.y,(int)targetX,(int)targetY);
					
					float angle = roundedDegrees - this.heading;
			        if (angle > 180.0F) angle -= 360.0F;
			        if (angle < -180.0F) angle += 360.0F;
			        angle = ((angle > 0) ? 1 : -1);	
					this.heading = this.heading + angle; 
					this.heading = (this.heading + 360) % 360;
					
					// Once the player has been tracked, the speed stays at 1.75 instead of the
					// initial 2.
					this.moveSpeed = 1.75f;

					this.rotation = 0f;
					
					if((Math.random() < 0.005)&& (Math.abs(roundedDegrees - heading) < 40.0f)) {
						// Bullets follow the bearing to the player rather than the current
						// heading, so shots aim true while the missile is still turning.
						Bullet.spawn(x,y,255.0f,0.0f,0.0f,
							(float)(Math.sin(Math.toRadians(roundedDegrees)) * 4.0),
							(float)-(Math.cos(Math.toRadians(roundedDegrees)) * 4.0),1,1); 
					}
					

				}
				// The missile keeps flying on its last heading when no player is being tracked.
				if(view.gameState == 2) {
					this.x += (float)(Math.sin(Math.toRadians(heading)) * this.moveSpeed * (GameState.speedFactor + GameState.speedBonus));
					this.y -= (float)(Math.cos(Math.toRadians(heading)) * this.moveSpeed * (GameState.speedFactor + GameState.speedBonus));				
				}
				break;
		}
		return super.update();		
	}
	
	@Override
	public final void remove() {
		// Before the timer expires the call does nothing, and the missile stays in play.
		if(this.timer < 0) {
			SoundManager.playSound(R.raw.sound3_fast,.5f);		
			this.state = 4;
			super.remove();
		}
	}
}
