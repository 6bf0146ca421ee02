/*
 * Wraps a NativeAppInstallAdView, registering its child views once as the ad's asset views and
 * filling them from an app-install ad on bind. bind copies the text, icon, rating and first image
 * into those views, attaches the ad and makes the view visible; hide collapses it to GONE.
 */
package com.fenrinia.gpstracking.ads.nativead.holder;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.fenrinia.gpstracking.R;

import java.util.List;

public final class AppInstallAdHolder extends NativeAdHolder {
	public NativeAppInstallAdView adView;
	
	public AppInstallAdHolder(NativeAdView view) {
		// The given view must be a NativeAppInstallAdView, or this cast throws ClassCastException.
		adView = (NativeAppInstallAdView)view;

	    // Register the view used for each individual asset.
	    adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
	    adView.setImageView(adView.findViewById(R.id.appinstall_image));
	    adView.setBodyView(adView.findViewById(R.id.appinstall_body));
	    adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
	    adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
	    adView.setPriceView(adView.findViewById(R.id.appinstall_price));
	    adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
	    adView.setStoreView(adView.findViewById(R.id.appinstall_store));
	}
	
	public final void bind(NativeAd ad) {
		// Only an app-install ad can be bound here; any other NativeAd fails this cast.
		NativeAppInstallAd appInstallAd = (NativeAppInstallAd)ad;
		
		((TextView)adView.getHeadlineView()).setText(appInstallAd.getHeadline());
        ((TextView)adView.getBodyView()).setText(appInstallAd.getBody());
        ((TextView)adView.getPriceView()).setText(appInstallAd.getPrice());
        ((TextView)adView.getStoreView()).setText(appInstallAd.getStore());
        ((Button)adView.getCallToActionView()).setText(appInstallAd.getCallToAction());
        ((ImageView)adView.getIconView()).setImageDrawable(appInstallAd.getIcon().getDrawable());
        ((RatingBar)adView.getStarRatingView()).setRating(appInstallAd.getStarRating() == null ? 0f : appInstallAd.getStarRating().floatValue());
		
		// A missing star rating above shows as zero stars instead of failing on unboxing. Only the
		// first image is used; with an empty list the image view keeps whatever it showed before.
		List<NativeAd.Image> images = appInstallAd.getImages();
		if (images.size() > 0) {
	        ((ImageView)adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
	    }

		// Linking the ad to the view lets the ads library handle clicks and impressions on the
		// registered asset views.
		adView.setNativeAd(appInstallAd);
		adView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public final void hide() {
		adView.setVisibility(View.GONE);
	}	
}
