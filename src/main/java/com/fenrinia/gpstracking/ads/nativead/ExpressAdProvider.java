/*
 * Builds one native express ad view of 320 by 150 dp, adds it to an ExpressAdHolder's container,
 * and shows the container when the ad loads. While that view exists and is loading, load returns
 * at once; once it exists and is no longer loading, load only shows the holder again. On failure
 * the view is removed from its parent and the cached reference is cleared, so the next load builds
 * a fresh view.
 */
package com.fenrinia.gpstracking.ads.nativead;

import android.view.Gravity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.fenrinia.gpstracking.ads.nativead.holder.ExpressAdHolder;
import com.fenrinia.gpstracking.ads.nativead.holder.NativeAdHolder;
import com.fenrinia.gpstracking.app.ZmActivity;

public final class ExpressAdProvider extends NativeAdProvider {

	private final Object lock = new Object();
	private NativeExpressAdView expressAdView;
	private ExpressAdHolder holder;
	
	public ExpressAdProvider(String adUnitId) {
		this.adUnitId = adUnitId;
	}
	
	@Override
	public final void load(ZmActivity activity, NativeAdHolder adHolder) {
		synchronized (lock) {
			
			holder = (ExpressAdHolder)adHolder;
			this.activity = activity;
			
			if (expressAdView != null && expressAdView.isLoading()) {
				return;
			}
			
			if (expressAdView!= null) {
				holder.show();
				return;
			}	

			final NativeExpressAdView adView = new NativeExpressAdView(this.activity);
			adView.setAdSize(new AdSize(320, 150));
			adView.setAdUnitId(this.adUnitId);
			holder.container.addView(adView);
			holder.container.setGravity(Gravity.CENTER);
			
			expressAdView = adView;			
			expressAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    holder.show();
                }
                @Override
				public void onAdFailedToLoad(int errorCode) {
                	super.onAdFailedToLoad(errorCode);
                	// This callback runs apart from load, so it takes the same lock before
                	// touching expressAdView.
                	synchronized (lock) {
                		if (adView.getParent() instanceof ViewGroup) {
                			((ViewGroup) adView.getParent()).removeView(adView);
                		}
                		// Cleared only if no newer view has taken this one's place.
                		if (expressAdView == adView) {
                			expressAdView = null;
                		}
                	}
                }
            });
			
			AdRequest adRequest = new AdRequest.Builder().build();
			expressAdView.loadAd(adRequest);
		}
	}	
}
