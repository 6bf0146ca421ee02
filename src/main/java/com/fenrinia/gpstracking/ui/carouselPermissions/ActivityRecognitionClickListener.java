/*
 * Tells the carousel activity of the click, then asks for activity recognition with request code
 * 101, the code the other permission buttons also use.
 */
package com.fenrinia.gpstracking.ui.carouselPermissions;

import android.Manifest;
import android.view.View;

import androidx.core.app.ActivityCompat;

final class ActivityRecognitionClickListener implements View.OnClickListener
{

	final CarouselPermissionActivity activity;
	
	ActivityRecognitionClickListener(CarouselPermissionActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v)
	{
		activity.onActivityRecognitionClicked();
		ActivityCompat.requestPermissions(activity,
			    new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, 101);
	}
}
