package app.cnc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.MobileAds;

import cz.dornetix.reflex.MainActivity;
import cz.dornetix.reflex.ScreenHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** J27: the app's first screen checks consent; consent given earlier lets ads start without the form. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.google.android.gms.ads")
public class AdLifecycleObserverTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ScreenHost.startServer();
    }

    @Test
    public void appStartChecksConsentThenStartsAds() {
        data.AppSettings.setOnboardingState(2);
        assertFalse(MobileAds.isInitialized());

        Robolectric.buildActivity(MainActivity.class).create();

        assertTrue(AdLifecycleObserver.getInstance().isAdAvailable());
        assertTrue(MobileAds.isInitialized());
        // the choice was made earlier: the start does not show the form again
        assertNull(ShadowDialog.getLatestDialog());
    }
}
