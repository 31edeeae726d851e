/*
 * Stores a named, layered polygon whose vertices are parsed from a JSON array of [lat, lon] pairs,
 * and tests whether a point lies inside it by counting edge crossings.
 */
package com.cylatix.driver;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class Poligon {

	public int id;
	public int layer;
	public String name;
	ArrayList<LatLon> points;
	Poligon(int _id, int _layer, String _name, String _points) {
		this.id = _id;
		this.layer = _layer;
		this.name = _name;
		if (points == null) {
			points = new ArrayList<LatLon>();
		}
		points.clear();
		try {
			JSONArray tmp = new JSONArray(_points);
			for (int i=0; i < tmp.length(); i++) {
				JSONArray row = tmp.getJSONArray(i);
				double _lat = row.getDouble(0);
				double _lon = row.getDouble(1);
				this.points.add(new LatLon(_lat, _lon));
			}
		} catch (JSONException e) {
			// A malformed string or row drops every vertex already parsed, so the polygon stays
			// empty.
			points.clear();
		}
	
	}
	// проверка вхождения в полигон заданной точки
	public boolean inPoligone(double lat, double lon) {
		boolean result = false;
		if (points == null) {
			result = false;
		} else if (points.size() < 3) {
			result = false;
		} else {
			int j = points.size()-1;
			for (int i = 0; i < points.size(); i++) {
				double lat1 = points.get(j).lat;
				double lon1 = points.get(j).lon;
				double lat2 = points.get(i).lat;
				double lon2 = points.get(i).lon;
				// Flips the result for each edge whose lon range holds the point (half-open) and
				// whose crossing lat is above it; edges with equal lon are skipped, which avoids
				// dividing by zero.
				if (
						(	Math.abs(lon1-lon2) > 0) && 
							(
							(
								(lon2<=lon) & (lon<lon1)
							) || 
							(
							(lon1<=lon) & (lon<lon2)
							)
						) &&
						(lat < (lat1-lat2)*(lon-lon2)/(lon1-lon2)+lat2)
					) 
				{
					result = !result;
				}
				j = i;

			}
			
			 
		}
		return result;
	}
}
