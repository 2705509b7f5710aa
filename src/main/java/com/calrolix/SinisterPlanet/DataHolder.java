package com.calrolix.SinisterPlanet;

import java.util.Hashtable;

public final class DataHolder {
	/**
	 * Raw Hashtables, so cookies and headers can hold values of any type and readers must cast.
	 */
	public Hashtable cookies = new Hashtable();
	public String body;
	public Hashtable headers = new Hashtable();
}
