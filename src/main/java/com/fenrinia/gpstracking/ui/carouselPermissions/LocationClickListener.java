package com.fenrinia.gpstracking.ui.carouselPermissions;

import android.Manifest;
import android.view.View;

import androidx.core.app.ActivityCompat;

final class LocationClickListener implements View.OnClickListener
{
	final CarouselPermissionActivity activity;

	LocationClickListener(CarouselPermissionActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v)
	{
		activity.onLocationPermissionClicked();
		// Fine and background location are asked for in a single request with the shared code 101.
		// The activity hears of the click first.
		ActivityCompat.requestPermissions(activity,
			new String[]{ Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_BACKGROUND_LOCATION }, 101);
	}
}
