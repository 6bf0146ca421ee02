/*
 * Replaces the default marker info window with one fixed layout inflated through the given
 * context, so every marker shows the same window whatever its data.
 */
package com.fenrinia.gpstracking.ui.maputils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.fenrinia.gpstracking.R;

public final class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
	
	private Context contex = null;
	public MapInfoWindowAdapter(Context c) {
		contex = c;
	}
	
	@Override
	public final View getInfoWindow(Marker marker) {
		// The cast needs the constructor's context to be an Activity; any other Context type
		// throws ClassCastException here.
		Activity ac = (Activity)contex;
		LayoutInflater inflater = ac.getLayoutInflater();
		View v = inflater.inflate(R.layout.no_info_window, null);
		return v;
	}

	@Override
	public final View getInfoContents(Marker marker) {
		return null;
	}
}
