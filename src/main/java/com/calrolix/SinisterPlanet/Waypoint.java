/*
 * Holds an x, y point and the Turret it was created for.
 */
package com.calrolix.SinisterPlanet;

final class Waypoint {
	private float x;
	private float y;
	private Turret parent;
	
	public Waypoint(Turret dad, float xPoint, float yPoint) {
		parent = dad;
		x = xPoint;
		y = yPoint;
	}
}
