package cz.dornetix.reflex.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.preference.ListPreference;
import androidx.preference.SwitchPreferenceCompat;

import data.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J25: the settings screen shows the stored values and writes a toggled switch back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void togglingASwitchStoresTheSetting() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("fr_settings");

        SwitchPreferenceCompat effects = fragment.findPreference("pref_effects");
        assertTrue(effects.isChecked());
        effects.performClick();
        assertFalse(AppSettings.isEffects());

        ListPreference font = fragment.findPreference("pref_font");
        assertEquals("2", font.getValue());
    }
}
