package cz.dornetix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The home screen's banner slot when no ad is served (J40). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdMobViewTest {

    @Test
    public void homeBannerWithoutFillKeepsItsPlaceholder() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String adUnitId = "/YOUR_NETWORK_CODE/YOUR_AD_UNIT_PATH/mobile_rectangle_2/category/homepage";
        AdSize[] adSizes = {AdParams.RECTANGLE, AdParams.LARGE_BANNER};
        List<String> failures = new ArrayList<>();
        // built as HomePageFragment.onViewCreated builds it
        AdMobView adView = new AdMobView.Builder(activity)
                .setAdUnitId(adUnitId)
                .setAdSizes(adSizes)
                .setDefaultAdSize(adSizes[0])
                .setPlaceholderColor(2131100530)
                .setLabelColor(2131100593)
                .setCustomParams(AdParams.customParams(adUnitId))
                .setListener(new DefaultAdListener() {
                    @Override
                    public void onAdFailedToLoad(String unit, LoadAdError error) {
                        failures.add(unit + ":" + error.getCode());
                    }
                })
                .build();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(adView);

        adView.loadAd();
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup slot = (ViewGroup) adView.getChildAt(0);
        View placeholder = slot.getChildAt(0);
        assertEquals(List.of(adUnitId + ":3"), failures);
        assertFalse(adView.isAdLoaded());
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        assertEquals(AdParams.RECTANGLE.getHeightInPixels(activity), slot.getLayoutParams().height);
        assertTrue(placeholder.getLayoutParams().width > 0);
    }
}
