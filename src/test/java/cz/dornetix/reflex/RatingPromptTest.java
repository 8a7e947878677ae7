/*
 * Walks the rating prompt from start to end. With the last showing six days back, the main screen
 * shows the first dialog, and its yes button opens a second. That dialog's rate button stores the
 * rating level and starts an intent for the app's store listing.
 */
package cz.dornetix.reflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rating prompt comes when its wait is over; "yes" then "rate" opens the store and stops it. */
@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ScreenHost.startServer();
    }

    @Test
    public void dueRatingPromptLeadsToTheStoreListing() {
        data.AppSettings.setOnboardingState(2);
        // 6 × 24 × 60 × 60 × 1000 = 518,400,000 ms, six days before now.
        data.AppSettings.setRatingShownAt(System.currentTimeMillis() - 6L * 24 * 60 * 60 * 1000);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(ScreenHost.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog initial = ShadowDialog.getLatestDialog();
        initial.findViewById(R.id.yesButton).performClick();
        // The yes click leaves as the latest dialog the one that holds the rate button.
        Dialog positive = ShadowDialog.getLatestDialog();
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop what the start itself opened
        }
        positive.findViewById(R.id.rateButton).performClick();
        assertEquals(12, data.AppSettings.getRatingLevel());
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The store intent's data names this app by its package.
        assertTrue(store.getDataString().contains(activity.getPackageName()));
    }
}
