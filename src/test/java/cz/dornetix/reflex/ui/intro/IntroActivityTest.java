/*
 * Robolectric test that builds the intro screen, taps its next button once and checks that both
 * the pager and the stored intro state move to index 1. It then presses back and checks that the
 * screen finishes with a cancelled result.
 */
package cz.dornetix.reflex.ui.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.dornetix.reflex.R;

/** The intro steps through its pages with the next button; back leaves it unfinished. */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Test
    public void nextStepsThroughThePagesAndBackCancels() {
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        Button next = activity.findViewById(R.id.nextButton);
        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        // One tap of next must also store 1 as the intro state in the settings, not only move the
        // pager.
        assertEquals(1, data.AppSettings.getIntroState());

        // Back is sent through the activity's back dispatcher, as the system would send it, and
        // the screen must then finish with RESULT_CANCELED.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
