/*
 * Enemy that drifts slowly, bounces off the world edges and spins 15 degrees per update. When
 * removed it plays a sound and spawns seven Missile enemies where it stood. Drifting happens only
 * while the view's gameState is 2, but the spin and frame advance run in any game state.
 */
package com.calrolix.SinisterPlanet;

import android.graphics.Bitmap;

public final class AlienTypeC extends EnemyList {

	public AlienTypeC(float x, float y, Bitmap[] bitmaps, Bitmap[] pieceBitmaps,MainView mainView) {
		super(x , y ,0, 0, 0, 0, 0, 0, bitmaps, pieceBitmaps, 32, 32, 3, mainView);
		this.points=500;
	}
	
	@Override
	public final boolean update() {
		switch(this.state) {
			case 2: 
				moveSpeed = 4.0f;
				this.rotation = 0.0f;
				// Each component is in 0..0.1, so the enemy starts drifting slowly right and down.
				velocityX = (float)(Math.random() / 10);
				velocityY = (float)(Math.random() / 10);
				this.frame = 0.0f;				
				this.state = 3;
				break;			
			case 3: 
				if(view.gameState == 2) {
					this.x += velocityX * (GameState.speedFactor + GameState.speedBonus);
					this.y += velocityY * (GameState.speedFactor + GameState.speedBonus);
					
					// After reversing, the position is stepped again at once so it heads back
					// inside rather than flipping direction on each later update.
					if(this.x > GameState.worldWidth || this.x < 0) {
						velocityX = -velocityX;
						this.x += velocityX * (GameState.speedFactor + GameState.speedBonus);
					}
						
					if(this.y > GameState.worldHeight || this.y < 0) {
						velocityY = -velocityY;
						this.y += velocityY * (GameState.speedFactor + GameState.speedBonus);
					}
				}
				this.rotation += 15.0f;
				// Steps through the four frames of the sheet.
				this.frame = (this.frame + 1) % 4;
				break;			
		}
		return super.update();		
	}
	
	@Override
	public final void remove() {
		SoundManager.playSound(R.raw.alien_3,1.0f);		

		// Each missile starts at the position stored in the pool entry at this enemy's index. Each
		// picks its own random heading on its first update.
		new Missile(EnemyList.pool[index].x, EnemyList.pool[index].y,
				view.alien4Frames , view.alien4Parts,view);
		new Missile(EnemyList.pool[index].x, EnemyList.pool[index].y,
				view.alien4Frames , view.alien4Parts,view);
		new Missile(EnemyList.pool[index].x, EnemyList.pool[index].y,
				view.alien4Frames , view.alien4Parts,view);
		new Missile(EnemyList.pool[index].x, EnemyList.pool[index].y,
				view.alien4Frames , view.alien4Parts,view);
		new Missile(EnemyList.pool[index].x, EnemyList.pool[index].y,
				view.alien4Frames , view.alien4Parts,view);
		new Missile(EnemyList.pool[index].x, EnemyList.pool[index].y,
				view.alien4Frames , view.alien4Parts,view);
		new Missile(EnemyList.pool[index].x, EnemyList.pool[index].y,
				view.alien4Frames , view.alien4Parts,view);
		// Base removal runs only after the missiles are created from the pooled position.
		super.remove();
	}	

}
