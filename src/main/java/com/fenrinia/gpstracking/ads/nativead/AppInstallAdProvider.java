/*
 * Loads a single native app-install ad and shows it through an AppInstallAdHolder. Each load call
 * either returns while a request is pending, binds the cached ad at once, or sends a request
 * through an AdLoader built on first use. The loaded ad is cached for reuse, and a failed load
 * hides the holder.
 */
package com.fenrinia.gpstracking.ads.nativead;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.fenrinia.gpstracking.ads.nativead.holder.AppInstallAdHolder;
import com.fenrinia.gpstracking.ads.nativead.holder.NativeAdHolder;
import com.fenrinia.gpstracking.app.ZmActivity;

public final class AppInstallAdProvider extends NativeAdProvider {	
	protected NativeAppInstallAd appInstallAd;
	
	private final Object lock = new Object();	
	private AdLoader adLoader;
	private AppInstallAdHolder holder;
	
	public AppInstallAdProvider(String adUnitId) {
		this.adUnitId = adUnitId;
	}
	
	@Override
	public final void load(ZmActivity activity, NativeAdHolder adHolder) {
		synchronized (lock) {
			
			// The load callbacks read this field, so a pending request binds into whichever holder
			// was passed in last.
			holder = (AppInstallAdHolder)adHolder;
			this.activity = activity;
			
			if (adLoader != null && adLoader.isLoading()) {
				return;
			}
			
			if (appInstallAd!= null) {
				holder.bind(appInstallAd);
				return;
			}
			
			NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallAdLoadedListener = 
					new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
						@Override
						public final void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
							// Kept so the next load binds this ad straight away without a new
							// request.
							appInstallAd = nativeAppInstallAd;
							holder.bind(appInstallAd);
				}
			};
			
			if (adLoader == null) {
				adLoader = new AdLoader.Builder(this.activity, adUnitId).forAppInstallAd(appInstallAdLoadedListener).withAdListener(new AdListener() {
					@Override
					public final void onAdFailedToLoad(int arg0) {
						holder.hide();
					}
				}).build();
			}
			
			adLoader.loadAd(new PublisherAdRequest.Builder().build());
		}
	}
}
