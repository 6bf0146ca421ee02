// Stand-in for the Mobile Ads SDK's BaseAdView: an empty view whose loads fail with no fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BaseAdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public BaseAdView(Context context) {
        super(context);
    }

    public BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(AdSize size) {
        adSize = size;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.failLater(adListener);
    }

    public boolean isLoading() {
        return false;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
