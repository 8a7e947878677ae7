package cz.dornetix.ads;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

/**
 * An AdMobView listener that ignores every state; the view itself shows the placeholder.
 */
public class DefaultAdListener implements AdMobView.AdStateListener {

    @Override
    public void onAdLoading(String adUnitId, AdSize adSize) {}

    @Override
    public void onAdRequested(String adUnitId) {}

    @Override
    public void onAdFailedToLoad(String adUnitId, LoadAdError error) {}

    @Override
    public void onAdLoaded(String adUnitId, AdSize adSize) {}
}
