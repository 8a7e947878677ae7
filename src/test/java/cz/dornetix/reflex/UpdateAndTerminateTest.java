/*
 * Checks two screens that send the reader out of the app, each hosted in a bare AppCompatActivity
 * built by Robolectric. The update test attaches AppUpdateFragment created with newInstance(true)
 * and reads its title. It then clicks the update button and inspects the activity start the host
 * recorded. The termination test shows the dialog, clicks its positive button and checks that the
 * recorded intent is a view action.
 */
package cz.dornetix.reflex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The forced update screen and the termination notice: both lead to the store / newsstand. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndTerminateTest {

    @Test
    public void forcedUpdateOpensTheStore() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment and creates its view before returning, so
        // findFragmentByTag and getView on the next lines find them at once.
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, AppUpdateFragment.newInstance(true), "upd").commitNow();
        AppUpdateFragment fragment = (AppUpdateFragment) host.getSupportFragmentManager().findFragmentByTag("upd");
        TextView title = fragment.getView().findViewById(R.id.textTerminateTitle);
        assertEquals(host.getString(R.string.update_force_title), title.getText().toString());

        fragment.getView().findViewById(R.id.update_button).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The expected URI is built from the running package name, so the store link must carry
        // the app's own package as its id parameter.
        assertEquals("market://details?id=" + host.getPackageName(), intent.getDataString());
    }

    @Test
    public void terminationNoticeLeadsToTheNewsstand() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TerminateActivity.showTerminateDialogIfNeeded(host);
        // getLatestDialog returns the last dialog shown under Robolectric, which is the one
        // showTerminateDialogIfNeeded just opened on the host.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.getString(R.string.terminate_text),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the main looper runs any work the click posted before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
    }
}
