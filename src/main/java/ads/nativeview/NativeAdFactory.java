package ads.nativeview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.download.AccessUtils;

import cz.dornetix.ads.AdParams;
import cz.dornetix.reflex.R;

/**
 * Builds the native repeater ad of a screen from layout view_native_ad; null for users with paid
 * access, who see no ads (the screens try again on their next view).
 */
public final class NativeAdFactory {

    private NativeAdFactory() {}

    public static NativeAdMobView create(String adUnitId, ViewGroup parent, Context context) {
        if (!AccessUtils.showAds(context)) {
            return null;
        }
        View layout = LayoutInflater.from(context).inflate(R.layout.view_native_ad, parent, false);
        return new NativeAdMobView.Builder(context)
                .setAdUnitId(adUnitId)
                .setLayout(layout)
                .setTitleId(R.id.native_ad_title)
                .setImageId(R.id.native_ad_image)
                .setCustomParams(AdParams.customParams(adUnitId))
                .build();
    }
}
