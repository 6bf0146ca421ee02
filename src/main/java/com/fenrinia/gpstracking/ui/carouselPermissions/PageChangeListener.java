/*
 * Keeps the previous and next buttons in step with the carousel page: position 0 hides previous,
 * and position 5 or beyond hides next.
 */
package com.fenrinia.gpstracking.ui.carouselPermissions;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

final class PageChangeListener implements ViewPager.OnPageChangeListener
{
	final CarouselPermissionActivity activity;
	
	PageChangeListener(CarouselPermissionActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public void onPageScrollStateChanged(int position) {}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}
	
	@Override
	public void onPageSelected(int position)
	{
		activity.markPageSelected(position);
		
		// Both buttons are shown first, so a button hidden on an end page comes back when the user
		// moves inward again.
		activity.previousButton.setVisibility(View.VISIBLE);
		activity.nextButton.setVisibility(View.VISIBLE);
		
		// no previous page before the first one, no next page after the last one
		if (position <= 0)
		{
			activity.previousButton.setVisibility(View.GONE);
		}
		if (position >= 5)
		{
			activity.nextButton.setVisibility(View.GONE);
		}
		
		activity.onPageShown(position);
	}
}
