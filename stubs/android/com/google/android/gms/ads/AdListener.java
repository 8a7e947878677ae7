// Stand-in for Google Mobile Ads (not served by any registry): only the members the code calls.
package com.google.android.gms.ads;

/** Ad events; k() and n() are the click and open events under the names the code overrides. */
public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {}

    public void onAdLoaded() {}

    public void k() {}

    public void n() {}
}
