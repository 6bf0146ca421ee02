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

/**
 * Binds an app-install ad to a layout that holds the appinstall views.
 */
public final class AppInstallAdHolder extends NativeAdHolder {
	public NativeAppInstallAdView adView;
	
	public AppInstallAdHolder(NativeAdView view) {
		// The view must be a NativeAppInstallAdView, or this cast throws ClassCastException.
		adView = (NativeAppInstallAdView)view;

	    // Register the view used for each individual asset.
	    adView.a(adView.findViewById(R.id.appinstall_headline));
	    adView.g(adView.findViewById(R.id.appinstall_image));
	    adView.d(adView.findViewById(R.id.appinstall_body));
	    adView.b(adView.findViewById(R.id.appinstall_call_to_action));
	    adView.c(adView.findViewById(R.id.appinstall_app_icon));
	    adView.f(adView.findViewById(R.id.appinstall_price));
	    adView.h(adView.findViewById(R.id.appinstall_stars));
	    adView.e(adView.findViewById(R.id.appinstall_store));
	}
	
	/**
	 * The ad must be a NativeAppInstallAd, or the cast throws.
	 */
	public final void bind(NativeAd ad) {
		NativeAppInstallAd appInstallAd = (NativeAppInstallAd)ad;
		
		((TextView)adView.a()).setText(appInstallAd.b());
        ((TextView)adView.d()).setText(appInstallAd.d());
        ((TextView)adView.f()).setText(appInstallAd.i());
        ((TextView)adView.e()).setText(appInstallAd.h());
        ((Button)adView.b()).setText(appInstallAd.f());
        ((ImageView)adView.c()).setImageDrawable(appInstallAd.e().a());
        ((RatingBar)adView.h()).setRating(appInstallAd.g().floatValue());
		
		// Only the first image is used, and with none the image view keeps its previous content.
		List<NativeAd.Image> images = appInstallAd.c();
		if (images.size() > 0) {
	        ((ImageView)adView.g()).setImageDrawable(images.get(0).a());
	    }

		adView.setNativeAd(appInstallAd);
		// Made visible only after binding, which undoes an earlier hide().
		adView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public final void hide() {
		adView.setVisibility(View.GONE);
	}	
}
