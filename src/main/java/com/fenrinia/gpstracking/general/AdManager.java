/*
 * Shows a banner ad in a caller-supplied LinearLayout, or hides that layout when no ad should
 * appear. showBannerAd decides: on the first session it hides the layout and records the session
 * time, then DeviceAccountStatus.shouldShowAds gates the rest, and loadBannerAd builds an AdView
 * on the UI thread and adds it to the layout. One shared AdListener logs each ad callback and
 * sends MessageRelay codes when an ad loads, fails or leaves the app. It also logs analytics
 * events for failing and leaving.
 */
package com.fenrinia.gpstracking.general;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.brarinix.fenrinia.api.location.MessageRelay;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;

public final class AdManager {
	private Context context;
	private AdView adView;
	private Activity activity;
	private AdRequest adRequest;
	private DeviceAccountStatus adTracker;
	@SuppressWarnings("unused")
	private boolean bannerShown = false;
	private ZmApplication application;
	/**
	 * One listener instance is shared by every AdView this manager creates.
	 */
	private AdListener adListener = new AdListener() {

		@Override
		public void onAdFailedToLoad(int errorCode) {
			Logger.error("DanaBannedAd", "onAdFailedToLoad("+errorCode+")");
			MessageRelay.sendEmpty(84);
			super.onAdFailedToLoad(errorCode);

			//Hit analytics
			AnalyticsTracker.logEvent("adb_error", "advertising_actSelf");
		}

		@Override
		public void onAdLeftApplication() {
			Logger.error("DanaBannedAd", "onAdLeftApplication()");
			MessageRelay.sendEmpty(85);
			super.onAdLeftApplication();

			//Hit analytics
			AnalyticsTracker.logEvent("adb_leave", "advertising_actSelf");
		}

		@Override
		public void onAdClosed() {
			Logger.error("DanaBannedAd", "onAdClosed()");
			super.onAdClosed();
		}

		@Override
		public void onAdOpened() {
			Logger.error("DanaBannedAd", "onAdOpened()");
			super.onAdOpened();
		}

		@Override
		public void onAdLoaded() {
			Logger.error("DanaBannedAd", "onAdLoaded()");
			MessageRelay.sendEmpty(85);
			super.onAdLoaded();
		}
	};

	/**
	 * The activity must be non-null and its application must be a ZmApplication, or this
	 * constructor throws.
	 */
	public AdManager(Context context, Activity activity) {
		this.adTracker = new DeviceAccountStatus(context);
		this.context = context;
		this.activity = activity;
		this.application = (ZmApplication) this.activity.getApplication();
	}

	public void markFirstSession() {
		SettingsStore tempSett = SettingsStoreFactory.create(this.context);
		// Stores Unix time in whole seconds as text, e.g. 1700000000123 ms is saved as
		// "1700000000".
		tempSett.setValue("lastSessionTime", String.valueOf(System.currentTimeMillis() / 1000));
	}

	public void clearAdSession() {
		SettingsStore tempSett = SettingsStoreFactory.create(this.context);
		tempSett.setValue("ad_session", "0");
	}

	// exibe o banner no layout informado
	public void showBannerAd(final LinearLayout layout) {
		Logger.error("DanaBannedAd", "showBannerAd()");
		
		// Either early return leaves the layout's visibility as it was.
		if (layout == null)
			return;

		Logger.error("DanaBannedAd", "showBannerAd(1)");
		
		if (this.application == null)
			return;

		Logger.error("DanaBannedAd", "showBannerAd(2)");
		
		// On the first session no ad is requested: the layout is hidden and the session time is
		// recorded instead.
		if (ZmApplication.isFirstSession()) {			
			layout.setVisibility(View.GONE);
			markFirstSession();
			Logger.error("DanaBannedAd", "showBannerAd(3)");
			return;
		}
		
		if (DeviceAccountStatus.shouldShowAds()) {
			Logger.error("DanaBannedAd", "showBannerAd(4)");
			// With no activity nothing is posted, and the layout keeps its current visibility.
			if (this.activity != null) {
				this.activity.runOnUiThread(
						new Runnable() {
							public void run() {
								Logger.error("DanaBannedAd", "showBannerAd(4.1)");
								loadBannerAd(layout);
							}
						});
			}
		} else {
			Logger.error("DanaBannedAd", "showBannerAd(5)");
			layout.setVisibility(View.GONE);
		}
	}

	/**
	 * Each call makes a new AdView and adds it to the layout, so calling twice for one layout adds
	 * two banners; adView and adRequest keep only the latest.
	 */
	public void loadBannerAd(final LinearLayout layout) {
		if (this.activity != null) {
			this.activity.runOnUiThread( new Runnable() {
				@Override
				public void run() {
					adView = new AdView(context);

					// When Logger.enabled is true a fixed literal ad unit id is used instead of
					// the R.string.admob_uid resource.
					if(!Logger.enabled)
						adView.setAdUnitId(context.getResources().getString(R.string.admob_uid));
					else
						adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
					
					adView.setAdSize(AdSize.BANNER);
					adView.setAdListener(adListener);
					adRequest = new AdRequest.Builder().build();

					adView.loadAd(adRequest);
					// The view is added right after loadAd, so it sits in the layout while the
					// request is still pending.
					layout.addView(adView);
				}
			});
		}
	}
}
