/*
 * Moves the carousel one page forward, while PageChangeListener hides this button at position 5.
 */
package com.fenrinia.gpstracking.ui.carouselPermissions;

import android.view.View;

final class NextClickListener implements View.OnClickListener
{
	final CarouselPermissionActivity activity;
	
	NextClickListener(CarouselPermissionActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public void onClick(View v)
	{
		activity.pager.setCurrentItem(activity.pager.getCurrentItem() + 1);
	}
}
