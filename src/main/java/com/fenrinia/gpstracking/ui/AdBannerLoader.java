/*
 * Shows the banner ad for a MapTimelineFragment, run with a delay from its onResume. The
 * fragment's adLoaded flag stops the ad from loading twice. A NullPointerException during setup is
 * logged and leaves adLoaded false, so a later run can try again.
 */
package com.fenrinia.gpstracking.ui;

import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.general.AdManager;

final class AdBannerLoader implements Runnable {
    final MapTimelineFragment fragment;

    AdBannerLoader(MapTimelineFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        try {
            if (this.fragment.adLoaded) {
                return;
            }
            this.fragment.adController = new AdManager(this.fragment.context, this.fragment.getActivity());
            this.fragment.adController.showBannerAd(this.fragment.admobLayout);
            this.fragment.adLoaded = true;
        } catch (NullPointerException e) {
            Logger.error(getClass().getName(), "Error to load Admob (AdvertiseController.showBannerAd() - MapTimelineFragment.createBanner())");
        }
    }
}
