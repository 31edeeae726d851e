/*
 * Plain holder for a latitude and longitude pair.
 */
package com.cylatix.driver;

public class LatLon {
	public double lat, lon;
	
	LatLon(double _lat, double _lon){
		lat = _lat;
		lon = _lon;
	}
}
