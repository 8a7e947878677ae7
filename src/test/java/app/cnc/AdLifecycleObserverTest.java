/*
 * Checks the consent-then-ads start-up of AdLifecycleObserver. With consent settled earlier,
 * MainActivity's create alone initializes MobileAds and shows no dialog. With the LateConsent
 * shadow, ads start only when the test releases the held update answer; a second screen and a
 * later restart each request a consent update again. The ads package is listed in
 * instrumentedPackages so Robolectric instruments its classes.
 */
package app.cnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;

import cz.dornetix.reflex.MainActivity;
import cz.dornetix.reflex.ScreenHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** The app's first screen checks consent; consent given earlier lets ads start without the form. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.google.android.gms.ads")
public class AdLifecycleObserverTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ScreenHost.startServer();
    }

    @Test
    public void appStartChecksConsentThenStartsAds() {
        // As in the login tests' startMain, onboarding state 2 lets MainActivity start without the
        // intro.
        data.AppSettings.setOnboardingState(2);
        assertFalse(MobileAds.isInitialized());

        Robolectric.buildActivity(MainActivity.class).create();

        assertTrue(AdLifecycleObserver.getInstance().isConsentApplicable());
        assertTrue(MobileAds.isInitialized());
        // the choice was made earlier: the start does not show the form again
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(shadows = LateConsent.class)
    public void updateWithoutFormStartsAdsAndLaterStartsCheckAgain() {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertFalse(MobileAds.isInitialized());
        // Releasing the held answer sets canRequestAds to true before the success listener runs,
        // so the listener sees ads allowed.
        LateConsent.done.onConsentInfoUpdateSuccess();
        assertTrue(MobileAds.isInitialized());

        // a second screen checks again, then the user goes back and leaves the app
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // The second screen's setup made a second consent request.
        assertEquals(2, LateConsent.requests);
        LateConsent.done.onConsentInfoUpdateSuccess();
        first.pause().stop();
        second.pause().stop().destroy();

        // After both screens stopped and the second was destroyed, restarting the first makes a
        // third request.
        first.restart();
        assertEquals(3, LateConsent.requests);
    }

    /** A first start: the update answers later, needs no form and then allows ads. */
    @Implements(ConsentInformation.class)
    public static class LateConsent {
        /**
         * These fields are static so the test body can read what the shadow recorded; requests
         * counts update calls.
         */
        static int requests;
        static boolean updated;
        /**
         * Holds only the latest request's callback; each new request replaces it.
         */
        static ConsentInformation.OnConsentInfoUpdateSuccessListener done;

        @Implementation
        protected boolean isConsentFormAvailable() {
            return false;
        }

        @Implementation
        protected void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params, ConsentInformation.OnConsentInfoUpdateSuccessListener onUpdated, ConsentInformation.OnConsentInfoUpdateFailureListener onFailed) {
            requests++;
            done = () -> {
                updated = true;
                onUpdated.onConsentInfoUpdateSuccess();
            };
        }

        @Implementation
        protected boolean canRequestAds() {
            // Stays false until a held answer has run, so ads wait for the update.
            return updated;
        }
    }
}
