// Stand-in for the Mobile Ads SDK's NativeContentAd.
package com.google.android.gms.ads.formats;

public abstract class NativeContentAd extends NativeAd {
    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }

    public abstract Image getLogo();

    public abstract CharSequence getAdvertiser();
}
