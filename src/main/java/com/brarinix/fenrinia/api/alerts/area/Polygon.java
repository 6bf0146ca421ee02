package com.brarinix.fenrinia.api.alerts.area;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The area of a place alert: its corner points, each {lat, lon}.
 */
public final class Polygon {

	private final double[] latitudes;
	private final double[] longitudes;

	public Polygon(JSONArray points) throws JSONException {
		latitudes = new double[points.length()];
		longitudes = new double[points.length()];
		for (int i = 0; i < points.length(); i++) {
			latitudes[i] = points.getJSONObject(i).getDouble("lat");
			longitudes[i] = points.getJSONObject(i).getDouble("lon");
		}
	}
}
