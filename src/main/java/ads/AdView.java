package ads;

import android.app.Activity;

import cz.dornetix.ads.AdMobView;
import cz.dornetix.ads.AdParams;

/**
 * A photo gallery page holding one rectangle ad: an AdMobView under the names the gallery calls.
 */
public class AdView extends AdMobView {

    private static final String AD_UNIT_ID = "/0000000000/placeholder/mobile_rectangle/gallery";

    public AdView(Activity activity) {
        super(new AdMobView.Builder(activity)
                .setAdUnitId(AD_UNIT_ID)
                .setDefaultAdSize(AdParams.RECTANGLE)
                .setCustomParams(AdParams.customParams(AD_UNIT_ID)));
    }

    public boolean isLoaded() {
        return isAdLoaded();
    }

    /**
     * Requests an ad for the page about to be shown, unless one is loaded or loading.
     */
    public void refresh() {
        loadAdIfNeeded();
    }

    public void pause() {
        onPause();
    }

    public void resume() {
        onResume();
    }

    public void destroy() {
        onDestroy();
    }

    /**
     * The page left the pager and goes back to the pool; a loaded ad is kept, so findDetachedPage
     * can show it again.
     */
    public void release() {
    }

    public void onConfigChanged() {
        requestLayout();
    }
}
