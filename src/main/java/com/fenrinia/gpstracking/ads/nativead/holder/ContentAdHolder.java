/*
 * Wraps a NativeContentAdView, registering its headline, image, body, call-to-action, logo and
 * advertiser views at construction. bind fills those views from a content ad, attaches the ad and
 * shows the view; hide collapses it to GONE after a failed load.
 */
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

public final class ContentAdHolder extends NativeAdHolder {
	public NativeContentAdView adView;
	
	public ContentAdHolder(NativeAdView view) {
		// The caller must pass a NativeContentAdView, or this cast throws ClassCastException.
		adView = (NativeContentAdView)view;

	    // Register the view used for each individual asset.
		adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
		adView.setImageView(adView.findViewById(R.id.contentad_image));
		adView.setBodyView(adView.findViewById(R.id.contentad_body));
		adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));
		adView.setLogoView(adView.findViewById(R.id.contentad_logo));
		adView.setAdvertiserView(adView.findViewById(R.id.contentad_advertiser));
	}
	
	public final void bind(NativeAd ad) {
		NativeContentAd nativeContentAd = (NativeContentAd)ad;
		
		((TextView)adView.getHeadlineView()).setText(nativeContentAd.getHeadline());
        ((TextView)adView.getBodyView()).setText(nativeContentAd.getBody());
        ((TextView)adView.getCallToActionView()).setText(nativeContentAd.getCallToAction());
        ((TextView)adView.getAdvertiserView()).setText(nativeContentAd.getAdvertiser());
		
		List<NativeAd.Image> images = nativeContentAd.getImages();
		// A null or empty image list leaves the image view as it was; only the first image is
		// shown.
		if (images != null && images.size() > 0) {
			((ImageView)adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
	    }

	    // Some aren't guaranteed, however, and should be checked.
	    NativeAd.Image logoImage = nativeContentAd.getLogo();

	    // With no logo, the logo view keeps its previous drawable, which matters when the holder
	    // is bound again.
	    if (logoImage != null) {
	    	((ImageView)adView.getLogoView()).setImageDrawable(logoImage.getDrawable());
	    }
	    
	    // Assign native ad object to the native view.
	    adView.setNativeAd(nativeContentAd);
	    // Visibility is set back here because hide may have set the view to GONE after an earlier
	    // failed load.
	    adView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public final void hide() {
		adView.setVisibility(View.GONE);
	}	
}
