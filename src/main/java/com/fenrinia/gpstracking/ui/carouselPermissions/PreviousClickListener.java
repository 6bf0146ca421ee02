package com.fenrinia.gpstracking.ui.carouselPermissions;

import android.view.View;

final class PreviousClickListener implements View.OnClickListener
{
	final CarouselPermissionActivity activity;
	
	PreviousClickListener(CarouselPermissionActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v)
	{
		// Mirror of NextClickListener: passes one less than pager.getCurrentItem() returns.
		activity.pager.setCurrentItem(activity.pager.getCurrentItem() - 1);
	}
}
