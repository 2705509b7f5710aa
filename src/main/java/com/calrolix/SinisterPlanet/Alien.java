/*
 * Runs one UFO enemy through a per-tick state machine. State 2 picks a random point on a ring
 * around (512,512), then goes to roaming state 3 or straight to attack state 101. State 100 flees
 * its target until a countdown sends it into attack mode, and state 101 chases the player. Unless
 * a script stops the tick, the UFO may then fire, bounces its animation frame between min and max,
 * and hands over to EnemyList.update(). remove() counts the kill and drops a Crystal when the UFO
 * dies in state 100.
 */
package com.calrolix.SinisterPlanet;

import android.graphics.Bitmap;

public final class Alien extends EnemyList {
    boolean fresh;
	/**
	 * Chosen by the caller but forced to false in a challenge wave; state 2 uses it to skip
	 * roaming and attack at once.
	 */
	private boolean attack;
	private int targetAngle;
	private float frameInc;
	private float min = 0.5f;
	private float max = 4.5f;

	public Alien(float x, float y, Bitmap[] bmpFrames,
			Bitmap[] flippedFrames, boolean attack, MainView view) {
		super(x, y, 0, 0, 0, 0, 0, 0, bmpFrames, flippedFrames, 32, 32, 6, view);
        this.fresh=false;
		this.damaged = false;
		this.glowFrame=10;
        if (!GameState.challengeWave)
        {
			this.attack = attack;
        }
        else
        {
			this.attack = false;
        }
        this.points = 50;
	}
	
	public Alien(float x, float y, Bitmap[] bmpFrames,
			Bitmap[] flippedFrames, boolean attack, MainView view, String script) {
		super(x, y, 0, 0, 0, 0, 0, 0, bmpFrames, flippedFrames, 32, 32, 6, view);
        // Same setup as the other constructor, plus a ScriptRunner built from the script that
        // replaces the built-in roaming in state 3.
        this.behavior = new ScriptRunner(script, this);
        this.fresh=false;
		this.damaged = false;
		this.glowFrame=10;
        if (!GameState.challengeWave)
        {
			this.attack = attack;
        }
        else
        {
			this.attack = false;
        }
        this.points = 50;
	}	
	
    @Override
    public final boolean update() {
		switch(this.state)
		{
			case 2: {
	    		this.moveSpeed = 0f;
	    		this.rotation = 0.0f;
	    		this.heading = this.rotation;
	    		SoundManager.playSound(R.raw.incoming, 0.8f);
				// The target lies on a radius-150 ring around (512,512), measured clockwise from
				// straight up: angle 90 gives sin 1 and cos 0, so the target is (662, 512).
				this.targetAngle = RandomUtil.randomInt(0, 359);
				this.targetX = (float)(Math.sin(Math.toRadians(this.targetAngle%360)) * 150) + 512;
				this.targetY = 512 - (float)(Math.cos(Math.toRadians(this.targetAngle%360)) * 150);
				if (!attack)
				{
					this.state = 3;//ACTIVE MODE
					this.frameInc = 0.2f;
					this.min = 0.5f;
					this.max = 4.5f;
					this.frame = min;
				}
				else
				{
					enterAttackMode();
				}
			}
			break;
			case 3: {//ACTIVE MODE
				if ( behavior != null )
				{
					// A script step returning false ends the tick here, skipping firing, animation
					// and super.update().
					if ( !behavior.step() )
					{
						return false;
					}
				}
				else
				{
					// Integer division: waves 0 to 4 give speed 2, wave 12 gives 4, and from wave
					// 20 on the speed stays at 6.
					this.moveSpeed = 2 + Math.min(GameState.wave/5, 4);

					countdownTicks--;
					
					// Once within 60 px on both axes, the target moves 90 degrees further round a
					// wider radius-200 ring, so the UFO circles the centre.
					if (Math.abs(targetX - x) < 60 && Math.abs(targetY - y) < 60)
					{
						targetAngle = targetAngle + 90;
						this.targetX = (float)(Math.sin(Math.toRadians(this.targetAngle%360)) * 200) + 512;
						this.targetY = 512 - (float)(Math.cos(Math.toRadians(this.targetAngle%360)) * 200);
					}
					// Each non-null Crystal slot that passes the distance check overwrites the
					// target and raises speed by one, so the last such slot wins.
					for (int dIndex = 0; dIndex<Crystal.maxInstances; dIndex++)
					{
						if (Crystal.instances[dIndex] != null)
						{
							float chkTargetX = Crystal.instances[dIndex].x;
							float chkTargetY = Crystal.instances[dIndex].y;
							float _dist2 = (float)Math.sqrt(((x-targetX)*(x-targetX))+((y-targetY)*(y-targetY)));
							if (_dist2 < 9999)
							{
								this.moveSpeed = 3 + Math.min(GameState.wave/5, 4);
								this.targetX = chkTargetX;
								this.targetY = chkTargetY;
							}
						}
					}
					
					// The difference is folded into [-180, 180] so the UFO turns the short way:
					// bearing 10 with heading 350 gives -340, folded to +20, a right turn.
					float _rotInc = RandomUtil.angleBetween((int)this.x, (int)this.y, (int)targetX, (int)targetY) - this.heading  ;
					if ( _rotInc > 180) _rotInc -= 360;
					if ( _rotInc < -180) _rotInc += 360;
					if( _rotInc > 0 )
					{
						this.heading += 3 * (GameState.speedFactor + GameState.speedBonus)   ;
					} else {
						this.heading -= 3* (GameState.speedFactor + GameState.speedBonus)   ;
					}
					// Adding 360 before the modulo keeps the heading in [0, 360) after a left turn
					// past zero: -1.5 becomes 358.5.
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
			case 100: {
				// Flashes between frames 0 and 5, switching every two ticks of the countdown.
				this.frame = ((countdownTicks/2)%2)*5;
				this.moveSpeed = 2.5f;
		    	countdownTicks--;
		    	// When the countdown runs out, the probe gives up its debris slot, decrementing
		    	// both Crystal counters, and turns to attack.
		    	if (countdownTicks < 0)
		    	{
        			Crystal.quota--;
        			Crystal.spawned--;
        			// enterAttackMode sets state 101, but the rest of this case still runs this
        			// tick with fleeing steering.
        			enterAttackMode();
        		}
		    	if (this.view.playerShip.state == 8)
				{
					this.targetX = this.view.playerShip.x;
					this.targetY = this.view.playerShip.y;
				}
		    	// heads away from the target
		    	float _rotInc = (RandomUtil.angleBetween((int)this.x, (int)this.y, (int)targetX, (int)targetY)+180)%360 - this.heading ;
		    	if ( _rotInc > 180) _rotInc -= 360;
		    	if ( _rotInc < -180) _rotInc += 360;
		    	if( _rotInc > 0 )
		    	{
		    		this.heading += 4 * (GameState.speedFactor + GameState.speedBonus)   ;
		    	} else {
		    		this.heading -= 4 * (GameState.speedFactor + GameState.speedBonus)   ;
		    	}
		    	this.heading = (this.heading + 360) % 360;
		
		    	float dist = (float)Math.sqrt(((this.x-targetX)*(this.x-targetX))+((this.y-targetY)*(this.y-targetY)));
		    	this.rotation = this.heading;
				// Unlike states 3 and 101, fleeing moves the UFO even when view.gameState is not
				// 2.
				this.x += (float)(Math.sin(Math.toRadians(this.heading)) * this.moveSpeed * (GameState.speedFactor + GameState.speedBonus));
				this.y -= (float)(Math.cos(Math.toRadians(this.heading)) * this.moveSpeed * (GameState.speedFactor + GameState.speedBonus));
			}
			break;
			case 101: {  //ATTACKING
		    	this.moveSpeed = 3.5f;
		    	countdownTicks--;
		    	// From 60 the countdown needs 61 decrements to go negative, so the sound repeats
		    	// every 61 ticks; the first one comes 11 ticks after enterAttackMode sets 10.
		    	if (countdownTicks < 0)
		    	{
		    		countdownTicks = 60;
		    		if (this.view.gameState == 2)
		    		{
		    			SoundManager.playSound(R.raw.alien_6_muted, (float)1);
		    		}
		    	}
		    	if (this.view.playerShip != null && this.view.playerShip.state==8)
		    	{
		    		this.targetX = this.view.playerShip.x;
		    		this.targetY = this.view.playerShip.y;
		    	}
		    	float _rotInc = RandomUtil.angleBetween((int)this.x, (int)this.y, (int)targetX, (int)targetY) - this.heading;
		    	if ( _rotInc > 180) _rotInc -= 360;
		    	if ( _rotInc < -180) _rotInc += 360;
		    	if( _rotInc > 0 )
		    	{
		    		this.heading += 4 * (GameState.speedFactor + GameState.speedBonus)   ;
		    	} else {
		    		this.heading -= 4 * (GameState.speedFactor + GameState.speedBonus)   ;
		    	}
		    	this.heading = (this.heading + 360) % 360;

		    	float dist = (float)Math.sqrt(((this.x-targetX)*(this.x-targetX))+((this.y-targetY)*(this.y-targetY)));
		    	if (this.view.gameState == 2)
		    	{
					this.rotation = this.heading;
					//Movement code for the UFO-enemy when attacking:
					this.x += (float)(Math.sin(Math.toRadians(this.heading)) * this.moveSpeed * (GameState.speedFactor + GameState.speedBonus));
					this.y -= (float)(Math.cos(Math.toRadians(this.heading)) * this.moveSpeed * (GameState.speedFactor + GameState.speedBonus));
		    	}
			}
			break;
	        default : break;
		}
		// Fire chance per tick is 0.001 times the wave, capped at wave 20: wave 5 gives 0.5% and
		// wave 20 or later gives 2%. It applies only within 240 px of the target and outside
		// challenge waves.
		double _dist = (float)Math.sqrt(((this.x-targetX)*(this.x-targetX))+((this.y-targetY)*(this.y-targetY)));
		if (Math.random() < 0.001f * Math.min(20, GameState.wave) && _dist<240 && !GameState.challengeWave)
		{
			Bullet.spawn(this.x, this.y, 255, 0, 0, (float)(Math.sin(Math.toRadians(this.rotation)) * 6), (float)(-Math.cos(Math.toRadians(this.rotation)) * 6), 1, 1);
		}		
        this.frame += this.frameInc;
        // Past either bound the step reverses and is applied again: 4.5 + 0.2 = 4.7 exceeds max
        // 4.5, so the step becomes -0.2 and the frame returns to 4.5.
        if (this.frame > max || this.frame < min)
        {
			this.frameInc = -this.frameInc;
			this.frame += this.frameInc;
        }
        return super.update();
    }
	
	@Override
	public final void remove()
	{
		// A UFO killed while in state 100 drops a new Crystal at its position.
		if (this.state == 100)
		{
			// The new Crystal gets a random velocity with each component in [-1, 1).
			new Crystal(this.x, this.y, (float)Math.random()*2-1, (float)Math.random()*2-1, this.view.crystalFrames, this.view);
		}
		// Every removal counts as a wave kill; the death sound plays only while view.gameState is
		// 2.
		this.view.waveKills += 1;
		
		if (this.view.gameState == 2)
		{
			SoundManager.play(R.raw.sound97, 500);
		}
		super.remove();
	}
	
	/**
	 * Switches to attack state 101: sets points to 150, marks the UFO damaged, starts the sound
	 * countdown at 10 and moves animation to frames 5.5 to 9.5 before the hint.
	 */
	final void enterAttackMode()
	{
		this.points = 150;
        this.state = 101;//ATTACK MODE
        this.damaged = true;
        this.countdownTicks = 10;
		this.frameInc = 0.2f;
		this.min = 5.5f;
		this.max = 9.5f;
		this.frame = min;
		if (this.view.gameState == 2)
		{
			SoundManager.playSound(R.raw.sound45, (float)1);
		}
		this.view.showHint(MainView.ufoAttackEvent);
	}
}
