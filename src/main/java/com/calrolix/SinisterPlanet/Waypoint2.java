/*
 * Stores a Crystal target with an x and y offset given at construction. All three fields are
 * private, and there are no accessors.
 */
package com.calrolix.SinisterPlanet;

final class Waypoint2 {
	private float offsetX;
	private float offsetY;
	private Crystal target;
	
	public Waypoint2(Crystal target, float offsetX, float offsetY) {
		this.target = target;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}	
	
}
