// Stand-in for Google Mobile Ads (not served by any registry): only the members the code calls.
package com.google.android.gms.ads;

/** Ad events. */
public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {}

    public void onAdLoaded() {}

    public void onAdClicked() {}

    public void onAdOpened() {}
}
