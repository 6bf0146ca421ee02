package com.fenrinia.gpstracking.ads.nativead.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.fenrinia.gpstracking.R;

import java.util.List;

/**
 * Binds a content ad to a layout that holds the contentad views.
 */
public final class ContentAdHolder extends NativeAdHolder {
	public NativeContentAdView adView;
	
	public ContentAdHolder(NativeAdView view) {
		// The view must be a NativeContentAdView, or this cast throws ClassCastException.
		adView = (NativeContentAdView)view;

	    // Register the view used for each individual asset.
		adView.a(adView.findViewById(R.id.contentad_headline));
		adView.e(adView.findViewById(R.id.contentad_image));
		adView.b(adView.findViewById(R.id.contentad_body));
		adView.c(adView.findViewById(R.id.contentad_call_to_action));
		adView.f(adView.findViewById(R.id.contentad_logo));
		adView.d(adView.findViewById(R.id.contentad_advertiser));
	}
	
	public final void bind(NativeAd ad) {
		NativeContentAd nativeContentAd = (NativeContentAd)ad;
		
		((TextView)adView.a()).setText(nativeContentAd.b());
        ((TextView)adView.b()).setText(nativeContentAd.d());
        ((TextView)adView.c()).setText(nativeContentAd.f());
        ((TextView)adView.d()).setText(nativeContentAd.g());
		
		List<NativeAd.Image> images = nativeContentAd.c();
		// A null or empty list leaves the image view unchanged, and only the first image is shown.
		if (images != null && images.size() > 0) {
			((ImageView)adView.e()).setImageDrawable(images.get(0).a());
	    }

	    // Some aren't guaranteed, however, and should be checked.
	    NativeAd.Image logoImage = nativeContentAd.e();

	    if (logoImage != null) {
	    	((ImageView)adView.f()).setImageDrawable(logoImage.a());
	    }
	    
	    // Assign native ad object to the native view.
	    adView.setNativeAd(nativeContentAd);
	    // Shown again even if an earlier failure hid it.
	    adView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public final void hide() {
		adView.setVisibility(View.GONE);
	}	
}
