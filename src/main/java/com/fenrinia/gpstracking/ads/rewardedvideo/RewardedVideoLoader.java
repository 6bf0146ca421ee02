/*
 * Keeps one process-wide rewarded video ad, loads it for an ad unit id and reports load results to
 * analytics. getInstance creates the loader around the first caller's activity and later only
 * swaps that activity; callers set an ad unit id, call loadAd, and check isRewardGranted before
 * showAd. A lock guards the loading flag so one request at a time is pending, and the ad listener
 * clears the flag when a load ends either way.
 */
package com.fenrinia.gpstracking.ads.rewardedvideo;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.applovin.mediation.ApplovinAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.ui.analytics.EventReporter;

import java.util.Locale;

public final class RewardedVideoLoader {
    private RewardedVideoAd rewardedVideoAd;
    private static RewardedVideoLoader instance;
    private final Object lock = new Object();

    private ZmActivity activity;
    private boolean loading;
    private boolean rewardGranted = false;
    private String adUnitId = "";
    private String locale;
    private Device settings;

    /**
     * Binds the ad to the first activity and reads the locale once; settings is still null here,
     * so the device is always fetched.
     */
    private RewardedVideoLoader(ZmActivity activity) {
        this.activity = activity;
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this.activity);
        rewardedVideoAd.setRewardedVideoAdListener(adListener);
        locale = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
        if (settings == null) {
            settings = DeviceManager.getInstance(activity).getDevice();
        }
    }

    /**
     * The instance holds the activity of the most recent caller; each call replaces the one
     * held before.
     */
    public static RewardedVideoLoader getInstance(ZmActivity activity) {
        // The rewarded video ad stays the one created with the first activity; later calls only
        // change where UI work and events go.
        if (instance == null) {
            instance = new RewardedVideoLoader(activity);
        } else {
            instance.activity = activity;
        }

        return instance;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Returns without a request when the unit id is empty; otherwise, if no load is pending, marks
     * one pending and posts the request to the current activity's UI thread. Further calls do
     * nothing until the listener reports, even with another unit id.
     */
    public void loadAd() {
        if (TextUtils.isEmpty(adUnitId)) {
            return;
        }

        synchronized (lock) {
            if (!loading) {
                loading = true;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle extras = new Bundle();
                        // An empty extras bundle is attached for the AppLovin mediation adapter.
                        AdRequest request = new AdRequest.Builder().addNetworkExtrasBundle(ApplovinAdapter.class, extras).build();
                        rewardedVideoAd.loadAd(adUnitId, request);
                    }
                });
            }
        }
    }

    private RewardedVideoAdListener adListener = new RewardedVideoAdListener() {
        @Override
        public void onRewardedVideoAdLoaded() {
            synchronized (lock) {
                loading = false;
                // rewardGranted is set when an ad finishes loading, not in onRewarded, and nothing
                // in this class sets it back to false.
                rewardGranted = true;
                EventReporter.sendEvent(activity, "rewardedVideo-" + locale + "-" + settings.getCfgProperty("deviceUserType") + "-" + AppUtils.getNetworkType((Context) activity), "dialogRewardedVideo", "onLoad", "success");
            }
        }

        @Override
        public void onRewardedVideoAdOpened() {

        }

        @Override
        public void onRewardedVideoStarted() {

        }

        @Override
        public void onRewardedVideoAdClosed() {

        }

        @Override
        public void onRewarded(RewardItem rewardItem) {

        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int i) {
            synchronized (lock) {
                EventReporter.sendEvent(activity, "rewardedVideo-" + locale + "-" + settings.getCfgProperty("deviceUserType") + "-" + AppUtils.getNetworkType((Context) activity), "dialogRewardedVideo", "onLoad", "fail");
                // A failure only clears loading, so a later loadAd can retry; the error code is
                // not used and rewardGranted keeps its value.
                loading = false;
            }
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {

        }

        @Override
        public void onRewardedVideoCompleted() {

        }
    };

    public boolean isRewardGranted() {
        return this.rewardGranted;
    }

    public void showAd() {
        // Shows only after an ad has loaded; otherwise the call does nothing.
        if (rewardGranted) {
            rewardedVideoAd.show();
        }
    }
}
