/*
 * Holds a position that starts at the origin, together with the PlayerShip it was built with.
 */
package com.calrolix.SinisterPlanet;

public final class Anchor {
	private PlayerShip ship;

	float x;
	
	float y;

	Anchor(PlayerShip ship) {
		this.ship = ship;
		this.x = 0.0f;
		this.y = 0.0f;
	}
}
