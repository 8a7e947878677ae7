package cz.dornetix.reflex.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import data.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen shows the stored values and writes a toggled switch back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void togglingASwitchStoresTheSetting() {
        SettingsFragment fragment = openSettings();

        SwitchPreferenceCompat effects = fragment.findPreference("pref_effects");
        assertTrue(effects.isChecked());
        effects.performClick();
        assertFalse(AppSettings.isEffects());

        ListPreference font = fragment.findPreference("pref_font");
        assertEquals("2", font.getValue());
    }

    /** Consent was given earlier, so the privacy row shows; it opens the consent form, which closes again. */
    @Test
    public void privacyRowOpensTheConsentFormAndItClosesAgain() {
        SettingsFragment fragment = openSettings();

        Preference privacy = fragment.findPreference("pref_consent");
        assertTrue(privacy.isVisible());
        privacy.performClick();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(form.isShowing());

        // the app heard the form close: the row opens it again
        privacy.performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(form, again);
        assertTrue(again.isShowing());
    }

    /** The settings screen's fragment, once the screen is up. */
    private static SettingsFragment openSettings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("fr_settings");
    }
}
