/*
 * Loads a single native content ad and shows it through a ContentAdHolder. A call to load returns
 * while a request is in flight, binds the cached ad if one exists, or otherwise requests a new ad
 * through an AdLoader built on the first call. A successful load caches and binds the ad; a
 * failure hides the holder.
 */
package com.fenrinia.gpstracking.ads.nativead;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.fenrinia.gpstracking.ads.nativead.holder.ContentAdHolder;
import com.fenrinia.gpstracking.ads.nativead.holder.NativeAdHolder;
import com.fenrinia.gpstracking.app.ZmActivity;

public final class ContentAdProvider extends NativeAdProvider {
	protected NativeAd contentAd;
	
	private final Object lock = new Object();
	private AdLoader adLoader;
	private ContentAdHolder holder;
	
	public ContentAdProvider(String adUnitId) {
		this.adUnitId = adUnitId;
	}
	
	@Override
	public final void load(ZmActivity activity, NativeAdHolder adHolder) {
		synchronized (lock) {
			// Both callbacks use this field, so an in-flight request delivers into the holder
			// given by the most recent load call.
			holder = (ContentAdHolder)adHolder;
			this.activity = activity;
			
			if (adLoader != null && adLoader.isLoading()) {
				return;
			}
			
			if (contentAd!= null) {
				holder.bind(contentAd);
				return;
			}
			
			NativeContentAd
			.OnContentAdLoadedListener contentAdLoadedListener = 
					new NativeContentAd.OnContentAdLoadedListener() {
						@Override
						public final void onContentAdLoaded(NativeContentAd nativeContentAd) {
							// Cached so that later load calls rebind this same ad rather than
							// requesting another.
							contentAd = nativeContentAd;
							holder.bind(contentAd);
						}
			};
			
			if (adLoader == null) {
				adLoader = new AdLoader.Builder(this.activity, adUnitId).forContentAd(contentAdLoadedListener).withAdListener(new AdListener() {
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
