/*
 * Creates the banner ad for FamilyPermissionFragment at most once per fragment instance. It works
 * through the fragment's package-visible ad fields, and onResume posts it three seconds after the
 * screen is shown.
 */
package com.fenrinia.gpstracking.ui;

import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.general.AdManager;

final class BannerAdRunnable implements Runnable {
    final FamilyPermissionFragment fragment;

    BannerAdRunnable(FamilyPermissionFragment familyPermissionFragment) {
    	fragment = familyPermissionFragment;
    }

    @Override
    public void run() {
		try {
			if (fragment.adShown) return;

			fragment.adController = new AdManager(fragment.context, fragment.getActivity());
			fragment.adController.showBannerAd(fragment.adContainer);
			fragment.adShown = true;
		} catch (NullPointerException e) {
			Logger.error(getClass().getName(), "Error to load Admob (AdvertiseController.showBannerAd() - MapTimelineFragment.createBanner())");
		}
    }
}
