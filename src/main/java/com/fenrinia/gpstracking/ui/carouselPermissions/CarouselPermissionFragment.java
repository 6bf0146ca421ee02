/*
 * Shows one carousel page whose layout resource id travels in the fragment arguments under
 * "layoutid".
 */
package com.fenrinia.gpstracking.ui.carouselPermissions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenrinia.gpstracking.app.ZmFragment;

public final class CarouselPermissionFragment extends ZmFragment
{
	public static CarouselPermissionFragment newInstance(int layoutId)
	{
		CarouselPermissionFragment fragment = new CarouselPermissionFragment();
		Bundle args = new Bundle();
		args.putInt("layoutid", layoutId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The arguments are expected to come from newInstance. Without "layoutid", the default -1
		// is passed to the inflater as the layout id.
		return inflater.inflate(getArguments().getInt("layoutid", -1), container, false);
	}

	@Override
	public String getScreenName()
	{
		return "CarouselPermissionFragment";
	}
}
