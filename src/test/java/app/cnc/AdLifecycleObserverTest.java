package app.cnc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.google.android.gms.ads.MobileAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Consent is asked when the first screen starts; ads start once consent allows it (J27). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.google.android.gms.ads")
public class AdLifecycleObserverTest {

    @Test
    public void firstScreenRequestsConsentAndStartsAds() {
        AdLifecycleObserver.initialize(RuntimeEnvironment.getApplication());
        assertFalse(MobileAds.isInitialized());

        Robolectric.buildActivity(Activity.class).create();

        assertTrue(MobileAds.isInitialized());
        // consent is not required on this device, so there is no form to offer
        assertFalse(AdLifecycleObserver.getInstance().isAdAvailable());
    }
}
