/*
 * Drives VoucherDialogs for a signed-in user against a fresh content server in each test. The test
 * enters a code in the entry dialog, submits it and polls the main looper until a dialog with a
 * visible message appears. It then checks the error text, that access is unchanged and that OK
 * reopens the entry dialog filled with the same code.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.cnc.HttpClientProvider;

import contentserver.ContentServer;

import cz.dornetix.login.TestSignIn;
import cz.dornetix.reflex.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A code the server does not confirm gives an error, access stays as it was, and OK offers
 * the code entry again with the code.
 */
@RunWith(RobolectricTestRunner.class)
public class VoucherDialogsTest {

    private ContentServer server;
    /**
     * Set by the test so that tearDown can sign that activity out.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = ContentServer.start(0);
        System.setProperty(HttpClientProvider.CONTENT_SERVER, server.url());
    }

    @After
    public void tearDown() throws Exception {
        // Signs the test's activity out so later tests do not start signed in.
        TestSignIn.signOut(activity);
        System.clearProperty(HttpClientProvider.CONTENT_SERVER);
        server.stop();
    }

    @Test
    public void invalidCodeShowsAnErrorAndOffersTheCodeAgain() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TestSignIn.signIn(activity);

        VoucherDialogs.getInstance().showEntryDialog(activity);
        AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) entry.findViewById(R.id.field)).setText("ABC123");
        entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the loading dialog, then the answer
        for (int i = 0; i < 500 && message(ShadowDialog.getLatestDialog()).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The polling loop skips the loading dialog, which has no visible message, and waits up to
        // 500 times 20 ms for the answer.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.invalid_code), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // hasAccess is still false after the refused code.
        assertFalse(AccessUtils.hasAccess(activity));

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("ABC123", ((EditText) again.findViewById(R.id.field)).getText().toString());
    }

    /**
     * Returns the dialog's visible message text. It returns an empty string when the dialog is
     * null or not showing, or when its message view is absent or not visible.
     */
    private static String message(android.app.Dialog dialog) {
        TextView view = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return view == null || view.getVisibility() != android.view.View.VISIBLE ? "" : view.getText().toString();
    }
}
