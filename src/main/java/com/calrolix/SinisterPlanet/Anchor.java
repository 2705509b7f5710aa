package com.calrolix.SinisterPlanet;

/**
 * Offset from the given ship, starting at zero.
 */
public final class Anchor {
	private PlayerShip scene;

	float x;
	
	float y;

	Anchor(PlayerShip scene) {
		this.scene = scene;
		this.x = 0.0f;
		this.y = 0.0f;
	}
}
