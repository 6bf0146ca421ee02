/*
 * Notifies the carousel activity, then opens the system location source settings screen, where
 * location services can be switched on. No result is read back.
 */
package com.fenrinia.gpstracking.ui.carouselPermissions;

import android.content.Intent;
import android.view.View;

final class LocationSettingsClickListener implements View.OnClickListener
{

	final CarouselPermissionActivity activity;

	LocationSettingsClickListener(CarouselPermissionActivity activity)
	{
		this.activity = activity;
	}
	@Override
	public void onClick(View v)
	{
		activity.onLocationSettingsClicked();
		Intent intent = new Intent(
			android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		activity.startActivity(intent);
	}
}
