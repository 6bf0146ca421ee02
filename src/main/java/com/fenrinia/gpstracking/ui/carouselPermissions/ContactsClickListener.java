/*
 * Notifies the carousel activity, then requests contact read and write together in one request,
 * with code 101 shared with the other permission buttons.
 */
package com.fenrinia.gpstracking.ui.carouselPermissions;

import android.Manifest;
import android.view.View;

import androidx.core.app.ActivityCompat;

final class ContactsClickListener implements View.OnClickListener
{
	final CarouselPermissionActivity activity;

	ContactsClickListener(CarouselPermissionActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v)
	{
		activity.onContactsPermissionClicked();
		ActivityCompat.requestPermissions(activity,
			    new String[]{Manifest.permission.READ_CONTACTS, 
			    		Manifest.permission.WRITE_CONTACTS}, 101);
	}
}
