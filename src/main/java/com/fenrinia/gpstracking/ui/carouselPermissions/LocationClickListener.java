package com.fenrinia.gpstracking.ui.carouselPermissions;

import android.Manifest;
import android.os.Build;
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
		// Fine and background location are asked for in a single request with the shared code 101,
		// except on Android 11 and newer, where only fine location is asked for here.
		// The activity hears of the click first.
		String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
			? new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }
			: new String[]{ Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_BACKGROUND_LOCATION };
		ActivityCompat.requestPermissions(activity, permissions, 101);
	}
}
