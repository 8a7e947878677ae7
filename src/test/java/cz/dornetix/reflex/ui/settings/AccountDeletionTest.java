/*
 * Robolectric test of account deletion from the settings screen. It starts its own ContentServer
 * on port 0, which lets the system pick a free port, and points HttpClientProvider at it through a
 * system property. It signs in with TestSignIn, confirms the deletion dialog through
 * ScreenHost.follow and waits for the logout message, then checks that the user is signed out and
 * that the account click now offers account creation. The finally block clears the property and
 * stops the server even when an assertion fails.
 */
package cz.dornetix.reflex.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.cnc.HttpClientProvider;

import contentserver.ContentServer;

import cz.dornetix.login.LoginManager;
import cz.dornetix.login.TestSignIn;
import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ScreenHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A signed-in user confirms the deletion, the server confirms, the app says so and signs the
 * user out.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountDeletionTest {

    @Test
    public void confirmedDeletionSignsTheUserOut() throws Exception {
        ContentServer server = ContentServer.start(0);
        // Set before the activity is built, so requests made from it reach this server's url.
        System.setProperty(HttpClientProvider.CONTENT_SERVER, server.url());
        try {
            SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            // Signing in first makes the account click below offer deletion rather than account
            // creation.
            TestSignIn.signIn(activity);

            activity.onAccountClick();
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            String expected = activity.getString(R.string.message_account_logout);
            // The app signs out once the server has confirmed; the host runs that sign-out.
            ScreenHost.follow(activity, () -> {
                confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // Polled inside the follow block, so the message is waited for while follow
                // carries out the sign-out that the server's confirmation starts.
                ScreenHost.runUntil(() -> expected.equals(message(ShadowDialog.getLatestDialog())));
            }, location -> location);
            assertEquals(expected, message(ShadowDialog.getLatestDialog()));
            assertFalse(LoginManager.isLoggedIn());

            // A second account click while signed out must show the create-account message.
            activity.onAccountClick();
            assertEquals(activity.getString(R.string.message_account_create), message(ShadowDialog.getLatestDialog()));
            // the access refresh that follows the sign-out ends while the server still runs
            assertTrue(ScreenHost.runUntilTasksEnd());
        } finally {
            System.clearProperty(HttpClientProvider.CONTENT_SERVER);
            server.stop();
        }
    }

    /**
     * Returns the text of the dialog's android.R.id.message view, or "" when the dialog or that
     * view is null, so the comparisons above never see null.
     */
    private static String message(Dialog dialog) {
        TextView view = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return view == null ? "" : view.getText().toString();
    }
}
