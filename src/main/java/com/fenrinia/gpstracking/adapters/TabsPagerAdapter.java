/*
 * Backs a ViewPager with fragments and page titles that are added in pairs, so title i belongs to
 * fragment i.
 */
package com.fenrinia.gpstracking.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public final class TabsPagerAdapter extends FragmentPagerAdapter
{
	private List<Fragment> fragments = new ArrayList<>();
	private List<String> titles = new ArrayList<>();
	
	public TabsPagerAdapter( FragmentManager fm )
	{
		super( fm );
	}
	
	@Override
	public Fragment getItem( int position )
	{
		if ( fragments == null )
		{
			return null;
		}
		return fragments.get( position );
	}
	
	@Override
	public int getCount()
	{
		if ( fragments == null )
		{
			return 0;
		}
		return fragments.size();
	}
	
	/**
	 * Appends to both lists together to keep them aligned. It does not call notifyDataSetChanged,
	 * so pages added after the pager is attached need that call.
	 */
	public void addFragment( Fragment fragment, String title )
	{
		fragments.add( fragment );
		titles.add( title );
	}
	
	@Override
	public CharSequence getPageTitle( int position )
	{
		return titles.get( position );
	}
}
