/*
 * Moves a swarm enemy along the player ship's recorded trail, a ring of 1024 positions. State 0
 * parks it behind the player, state 2 sets up animation and sound, and state 3 advances it along
 * the trail while spinning it 10 degrees a tick.
 */
package com.calrolix.SinisterPlanet;

import android.graphics.Bitmap;

public final class Swarm extends EnemyList {
	private float pathIndex;
	private float min = 0.5f;
	private float max = 4.5f;
	private float step;

	public Swarm(float x, float y, Bitmap[] bmpFrames,
			Bitmap[] flippedFrames, MainView view) {
		super(x, y, 0, 0, 0, 0, 0, 0, bmpFrames, flippedFrames, 32, 32, 5, view);
        this.points = 500;
	}
	
    @Override
    public final boolean update() {
 		switch ( this.state ) {
	 		case 0: {
	 			float targetIndex;
	 			if (this.view.playerShip != null && this.view.gameState == 2)
	 			{
	 				// follows the player's trail, 100 steps behind
	 				targetIndex = this.view.playerShip.trailIndex + 924;
	 				// Adding 924 and wrapping mod 1024 equals subtracting 100 without going
	 				// negative: trailIndex 50 gives 974.
	 				targetIndex = targetIndex%1024;
	 				
	 				this.pathIndex = targetIndex;
	 				
		 			this.x = this.view.playerShip.trail[(int)pathIndex].x;
		 			this.y = this.view.playerShip.trail[(int)pathIndex].y;
	 			}
	 			break;
	 		}
	 		case 2: { //initialise
	 			this.step = 0.2f;
	 			this.min = 0.5f;
	 			this.max = 3.5f;
	 			this.frame = min;
	    		SoundManager.playSound(R.raw.baiter, 0.5f);
	 			this.state=3;
	 		}
	 		break;
	 		case 3: { //ACTIVE MODE
	 			if (this.view.playerShip != null)
	 			{
	 				// The float index advances 1.5 slots a tick but is truncated, so reads
	 				// alternate steps of 1 and 2: from 0 it reads slots 1, 3, 4, 6.
	 				pathIndex+=1.5f;
	 				pathIndex = pathIndex%1024;
	 				if (this.view.gameState == 2)
	 				{
	 					this.x = this.view.playerShip.trail[(int)pathIndex].x;
	 					this.y = this.view.playerShip.trail[(int)pathIndex].y;
	 				}
	 			}
				this.rotation = this.rotation + 10;
	 		}
	 		break;
	 		default : break;
 		}
        this.frame += this.step;
        if (this.frame > max || this.frame < min)
        {
			this.step = -this.step;
			this.frame += this.step;
        }

		return super.update();
 	}
	
	@Override
	public final void remove()
	{
		SoundManager.playSound(R.raw.alien5_dead, (float)1);
		super.remove();
	}

}
