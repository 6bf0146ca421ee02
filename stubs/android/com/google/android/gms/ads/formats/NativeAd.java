// Stand-in for the Mobile Ads SDK's NativeAd: no native ad is ever made here.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

import java.util.List;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public abstract CharSequence getHeadline();

    public abstract CharSequence getBody();

    public abstract CharSequence getCallToAction();

    public abstract List<Image> getImages();
}
