package com.fenrinia.gpstracking.ui;

import androidx.viewpager.widget.ViewPager;

import com.fenrinia.gpstracking.R;

final class WelcomeActivity$2 implements ViewPager.OnPageChangeListener
{
    final WelcomeActivity welcomeActivity;
    
    WelcomeActivity$2(final WelcomeActivity activity) {
        this.welcomeActivity = activity;
    }
    
    @Override
    public final void onPageScrollStateChanged(final int n) {
    }
    
    @Override
    public final void a(final int n, final float n2) {
    }
    
    /**
     * For n of 0 the button reads skip and runs skipClickListener; any higher n shows continue
     * with nextClickListener. An n of exactly 2 also calls showLastPage.
     */
    @Override
    public final void onPageSelected(final int n) {
        this.welcomeActivity.updateIndicators(n);
    	
        if (n > 0) {
        	this.welcomeActivity.nextButton.setText(this.welcomeActivity.context.getString(R.string.cont));
        	this.welcomeActivity.nextButton.setOnClickListener(this.welcomeActivity.nextClickListener);
        } else {
        	this.welcomeActivity.nextButton.setText(this.welcomeActivity.context.getString(R.string.skip));
        	this.welcomeActivity.nextButton.setOnClickListener(this.welcomeActivity.skipClickListener);
        }
        if (n == 2) {
        	WelcomeActivity.showLastPage(this.welcomeActivity);
        }
    }
}
