package cz.dornetix.reflex.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.cnc.HttpClientProvider;

import contentserver.ContentServer;

import cz.dornetix.login.TestSignIn;
import cz.dornetix.reflex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J26: a signed-in user confirms the deletion, the server confirms, the app says so. */
@RunWith(RobolectricTestRunner.class)
public class AccountDeletionTest {

    @Test
    public void confirmedDeletionReportsTheSignOut() throws Exception {
        ContentServer server = ContentServer.start(0);
        System.setProperty(HttpClientProvider.CONTENT_SERVER, server.url());
        try {
            SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            TestSignIn.signIn(activity);

            activity.onAccountClick();
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            String expected = activity.getString(R.string.message_account_logout);
            for (int i = 0; i < 500 && !expected.equals(message(ShadowDialog.getLatestDialog())); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals(expected, message(ShadowDialog.getLatestDialog()));
        } finally {
            System.clearProperty(HttpClientProvider.CONTENT_SERVER);
            server.stop();
        }
    }

    private static String message(Dialog dialog) {
        TextView view = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return view == null ? "" : view.getText().toString();
    }
}
