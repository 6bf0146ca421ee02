/*
 * Notifies the carousel activity, then requests phone state access with request code 101, the same
 * code the other permission buttons use.
 */
package com.fenrinia.gpstracking.ui.carouselPermissions;

import android.Manifest;
import android.view.View;

import androidx.core.app.ActivityCompat;

final class PhoneStateClickListener implements View.OnClickListener
{
	final CarouselPermissionActivity activity;

	PhoneStateClickListener(CarouselPermissionActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v)
	{
		activity.onPhoneStatePermissionClicked();
		ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 101);
	}

}
