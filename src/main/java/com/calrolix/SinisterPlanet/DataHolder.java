package com.calrolix.SinisterPlanet;

import java.util.Hashtable;

public final class DataHolder {
	/**
	 * Raw Hashtables, so entries and indexes can hold values of any type and readers must cast.
	 */
	public Hashtable entries = new Hashtable();
	public String name;
	public Hashtable indexes = new Hashtable();
}
