package cz.dornetix.reflex.ui.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ScreenHost;

/** J14: the special issues are listed; a special issue not bought yet offers the purchase. */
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
        assertTrue(ScreenHost.runUntil(() -> ScreenHost.texts(list).contains("S1/2024")));
        assertEquals(1, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_content_1).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(ScreenHost.runUntil(() -> ScreenHost.texts(dialog.getWindow().getDecorView()).contains("Buy issue S1/2024?")));
    }
}
