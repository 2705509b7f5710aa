package com.calrolix.SinisterPlanet;

/**
 * Offset from the given ship, starting at zero.
 */
public final class Anchor {
	private PlayerShip scene;

	float offsetX;
	
	float offsetY;

	Anchor(PlayerShip scene) {
		this.scene = scene;
		this.offsetX = 0.0f;
		this.offsetY = 0.0f;
	}
}
