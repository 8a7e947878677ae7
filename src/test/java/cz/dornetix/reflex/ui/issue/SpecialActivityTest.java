/*
 * Robolectric tests for the special issues screen, served by the ScreenHost server. They check the
 * single listed special issue and the buy prompt that its tap raises. They also check that
 * recreating the screen keeps the loaded list with the progress hidden and refresh enabled, and
 * that with no active network and no kept list a dialog shows error -102.
 */
package cz.dornetix.reflex.ui.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ScreenHost;

/** The special issues are listed; a special issue not bought yet offers the purchase. */
@RunWith(RobolectricTestRunner.class)
public class SpecialActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ScreenHost.startServer();
    }

    @Test
    public void specialIssueWithoutPurchaseOffersToBuyIt() {
        SpecialActivity activity = Robolectric.buildActivity(SpecialActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Waits until the issue's label has rendered; only then is the count of 1 checked.
        assertTrue(ScreenHost.runUntil(() -> ScreenHost.texts(list).contains("S1/2024")));
        assertEquals(1, list.getAdapter().getItemCount());

        // The tap targets item_content_1 inside the row rather than the row view itself.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_content_1).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is taken right after the tap, but its text is polled with runUntil rather
        // than asserted once.
        assertTrue(ScreenHost.runUntil(() -> ScreenHost.texts(dialog.getWindow().getDecorView()).contains("Buy issue S1/2024?")));
    }

    @Test
    public void recreatedScreenKeepsItsList() {
        ActivityController<SpecialActivity> controller = Robolectric.buildActivity(SpecialActivity.class).setup();
        // An enabled refresh layout marks the first load as finished; recreating before that would
        // test a screen that is still loading.
        assertTrue(ScreenHost.runUntil(() -> controller.get().findViewById(R.id.refreshLayout).isEnabled()));

        // recreate destroys the activity and builds a new instance with the saved state, so the
        // checks below read the new instance through controller.get().
        controller.recreate();

        // The count, the hidden progress and the enabled refresh are read without runUntil, so
        // they must hold right after recreate.
        assertEquals(1, ((RecyclerView) controller.get().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals(View.GONE, controller.get().findViewById(R.id.progressIndicator).getVisibility());
        assertTrue(controller.get().findViewById(R.id.refreshLayout).isEnabled());
    }

    @Test
    public void listThatCannotLoadShowsTheError() {
        // offline, with no list kept from an earlier start
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The screen is built only after the active network was set to null, so its first load
        // already sees no connection.
        Robolectric.buildActivity(SpecialActivity.class).setup();

        // Polled, since the error dialog can only appear after the screen's load attempt has
        // failed.
        assertTrue(ScreenHost.runUntil(() -> ScreenHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Error -102")));
    }
}
