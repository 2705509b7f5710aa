/*
 * Builds a worm as a chain of segments and moves it. The constructor recursively creates
 * numSegments segments, and each one follows the segment that made it. Each follower copies its
 * position and rotation from its leader's 32-slot history, which every segment refreshes at the
 * end of its update. remove() counts down a segment's hits and, when it dies, promotes the next
 * segment to head so the rest of the chain keeps moving.
 */
package com.calrolix.SinisterPlanet;

import android.graphics.Bitmap;

public final class WormEnemy extends EnemyList {
	private float min;
	private float max;
    private boolean initialized = false;
    private boolean isHead;
    /**
     * Segment whose history this one copies; remove() sets it to null when it promotes this
     * segment to head.
     */
    private WormEnemy leader;
    private WormEnemy next;
    /**
     * Hits left before the segment is removed; each follower starts with its creator's value.
     */
    private int countdown;
    private float[] history_x;
    private float[] history_y;
    private float[] history_a;
    private float step;
    private boolean enabled;
    private int history_i;
    private int numSegments;
    private int frameOffset;

	public WormEnemy(float x, float y, float dx, float dy, float ax, float ay,
			float a, float da, Bitmap[] bmpFrames, Bitmap[] flippedFrames,
			int width, int height, boolean enabled, MainView view, boolean head, int numSegments, int countdown, int frameOffset, WormEnemy worm, byte startFrame) {
		super(x, y, dx, dy, ax, ay, a, da, bmpFrames, flippedFrames, width, height, 7, view);
        history_x = new float[32];
        history_y = new float[32];
        history_a = new float[32];
        initialized = false;
        this.damaged = false;
        glowFrame=10;
        if (!GameState.challengeWave)
        {
			this.enabled = enabled;
        }
        else
        {
			this.enabled = false;
        }
		this.points = 50;
		for ( int i = 0 ; i < 32 ; i++)
		{
			history_x[i] = x;
			history_y[i] = y;
			history_a[i] = 0;
		}
		history_i=31;
		this.isHead = head;
		this.leader = worm;
		this.numSegments = numSegments;
		this.countdown = countdown;
		this.scaleX = 1;
		this.scaleY = 1;
		if (head)
		{
			// Followers get their creator's frameOffset and the head stores startFrame, so the
			// whole chain shares the head's startFrame.
			this.frameOffset = startFrame;
		}
		else
		{
			this.frameOffset = frameOffset;
		}
		if (numSegments > 1)
		{
			// Recursion ends when numSegments reaches 1, so numSegments 4 gives this segment plus
			// three followers.
			next = new WormEnemy(x, y, dx, dy, ax, ay, a, da, bmpFrames, flippedFrames, width, height, enabled, view, false, numSegments-1, this.countdown, this.frameOffset, this, startFrame);
		}
	}
	
    @Override
    public final boolean update() { 
        switch (this.state)
        {
        	case 2: { //initialize
				this.moveSpeed = 0f;
				this.rotation = 0.0f;
				this.heading = this.rotation;
	    		SoundManager.playSound(R.raw.incoming, 0.8f);
				// State 2 reads view.playerShip without a null check, so the player ship must
				// exist before a worm initialises.
				this.targetX = this.view.playerShip.x;
				this.targetY = this.view.playerShip.y;
				if (this.isHead)
				{
					this.scaleX = 1;
					this.scaleY = 1;
					this.min = 5.5f;
					this.max = 9.5f;
				}
				else
				{
					this.scaleX = 1;
					this.scaleY = 1;
					this.min = 0.5f;
					this.max = 4.5f;
				}
				this.step = 0.2f;
				this.frame = min;
				state = 3;
			}
			break;
        	case 3: { //ACTIVE MODE
	 			if ( behavior != null )
	 			{
	 				if ( !behavior.step() )
	 				{
	 					return false;
	 				}
	 			}
	 			else
	 			{
	 		        this.targetX = this.view.playerShip.x;
	 		        this.targetY = this.view.playerShip.y;
	 		        // Integer division: wave 12 adds 2, and the bonus is capped at +4, so
	 		        // speed runs from 3 to 7.
	 		        this.moveSpeed = 3 + Math.min(GameState.wave/5, 4);

	 		    	countdownTicks = countdownTicks - 1;
	 				float _rotInc = RandomUtil.angleBetween((int)this.x, (int)this.y, (int)targetX, (int)targetY) - this.heading  ;
	 				if ( _rotInc > 180) _rotInc -= 360;
	 				if ( _rotInc < -180) _rotInc += 360;
	 				if( _rotInc > 0 )
	 				{
	 					this.heading += 2 * (GameState.speedFactor + GameState.speedBonus)   ;
	 				} else {
	 					this.heading -= 2* (GameState.speedFactor + GameState.speedBonus)   ;
	 				}
	 				this.heading = (this.heading + 360) % 360;
	 				float dist = (float)Math.sqrt(((this.x-targetX)*(this.x-targetX))+((this.y-targetY)*(this.y-targetY)));
		 		    if (this.view.gameState == 2)
		 		    {
		 		        this.rotation = this.heading;
		 		        this.x += (float)(Math.sin(Math.toRadians(this.heading)) * this.moveSpeed * (GameState.speedFactor + GameState.speedBonus));
		 		        this.y -= (float)(Math.cos(Math.toRadians(this.heading)) * this.moveSpeed * (GameState.speedFactor + GameState.speedBonus));
		 		    }
	 			}
	            
			}
			break;
	        default : break;
		}

		double _dist = (float)Math.sqrt(((this.x-targetX)*(this.x-targetX))+((this.y-targetY)*(this.y-targetY)));
		if (Math.random() < 0.001f * Math.min(15, GameState.wave) && _dist<240 && !GameState.challengeWave)
		{
			Bullet.spawn(this.x, this.y, 255, 0, 0, (float)(Math.sin(Math.toRadians(this.rotation)) * 6), (float)(-Math.cos(Math.toRadians(this.rotation)) * 6), 1, 1);
		}
		
		// remove() sets frame 11 on a hit the segment survives; the next update restarts this
		// segment's own frame range.
		if (this.frame == 11)
		{
			if (isHead)
			{
				this.frame = 5.5f;
				this.step = 0.2f;
			}
			else
			{
				this.frame = 0.5f;
				this.step = 0.2f;
			}
		}
        this.frame += this.step;
        if (this.frame > max || this.frame < min)
        {
			this.step = -this.step;
			this.frame += this.step;
        }

    	// Followers may steer in state 3 as well, but their position and rotation are overwritten
    	// here from the leader's history.
    	if (!this.isHead)
    	{
    		// A follower reads the leader's history this many frames back; before wave 5 the
    		// speed is 3, and with speedFactor 0.5 and speedBonus 0 this gives (int)(30/3*0.5) = 5.
    		// The value is capped at 31, the last slot.
    		history_i = Math.min(31, (int)(30.0/this.moveSpeed * (GameState.speedFactor + GameState.speedBonus)));
    		this.x = leader.history_x[history_i];
    		this.y = leader.history_y[history_i];
    		this.rotation = leader.history_a[history_i];
    	}
    	// Shifting from the top down moves slots 0 to 30 into 1 to 31 without overwriting unread
    	// values; the old slot 31 is dropped.
    	for (int i = 30; i >= 0; i--)
    	{
    		history_x[i+1] = history_x[i];
    		history_y[i+1] = history_y[i];
    		history_a[i+1] = history_a[i];
    	}
    	
    	history_x[0] = this.x;
    	history_y[0] = this.y;
    	history_a[0] = this.rotation;
        
        
        // The result of EnemyList.update() is ignored; this method returns true unless a script
        // step stopped it.
        super.update();
                
        // If the base update left state 1, it becomes 2, so the segment initialises again on the
        // next tick.
        if (this.state == 1)
        {
        	this.state = 2;
        }

        return true;
    }
	
	@Override
	public final void remove()
	{
		// With countdown 3, the first two hits only flash particles and set frame 11, and the
		// third removes the segment.
		this.countdown = this.countdown - 1;
		
		if (this.countdown <= 0)
		{
			if (this.next != null)
			{
				// The next segment becomes head with head frames 5.5 to 9.5 and no longer copies a
				// leader's history.
				next.leader = null;
				next.isHead = true;
				this.next.min = 5.5f;
				this.next.max = 9.5f;
				this.next.step = 0.2f;
				this.next.frame = this.next.min;
			}
			super.remove();
		}
		else
		{
			MainView.spawnParticles(this.x,this.y,8,8,255,255,255,16,2);
			this.frame = 11;
		}
	}
}
