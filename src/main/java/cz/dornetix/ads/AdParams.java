package cz.dornetix.ads;

import com.google.android.gms.ads.AdSize;

import java.util.HashMap;
import java.util.Map;

/**
 * Ad sizes and custom targeting shared by the screens that build AdMobView and NativeAdMobView.
 */
public final class AdParams {

    public static final AdSize RECTANGLE = AdSize.MEDIUM_RECTANGLE;
    public static final AdSize LARGE_BANNER = AdSize.LARGE_BANNER;
    public static final AdSize BANNER = AdSize.BANNER;

    private AdParams() {}

    /**
     * Custom targeting for an ad unit: the platform and the position, which is the last segment of
     * the unit path (".../under_article/category/homepage" gives "homepage").
     */
    public static Map<String, String> customParams(String adUnitId) {
        Map<String, String> params = new HashMap<>();
        params.put("platform", "android");
        params.put("pos", adUnitId.substring(adUnitId.lastIndexOf('/') + 1));
        return params;
    }
}
