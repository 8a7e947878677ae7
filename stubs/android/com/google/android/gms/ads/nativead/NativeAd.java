// Stand-in for Google Mobile Ads (not served by any registry): only the members the code calls.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import java.util.List;

/** A loaded native ad: c() headline, d() images, a() destroy. This stand-in never makes one. */
public abstract class NativeAd {
    public abstract String c();

    public abstract List<Image> d();

    public abstract void a();

    public abstract static class Image {
        /** The image's drawable. */
        public abstract Drawable a();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
