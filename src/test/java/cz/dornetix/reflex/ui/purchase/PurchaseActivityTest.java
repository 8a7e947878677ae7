package cz.dornetix.reflex.ui.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cz.dornetix.reflex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J13: without any purchase the screen opens with the offer; Play billing is not reachable, so no
 * price is shown, and buying while signed out asks for a login instead of granting anything.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    private static final String OFFER = "{\"title\":\"Magazine\",\"products\":[{\"type\":0,\"id\":\"sub_month\","
            + "\"title\":\"Monthly\",\"price\":\"\",\"feature\":[\"All articles\"]}]}";

    @Test
    public void unpaidUserSeesTheOfferAndMustSignInToBuy() {
        Activity caller = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PurchaseActivity.openScreenWithData(caller, OFFER);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertNotNull(intent);

        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout products = activity.findViewById(R.id.products_container);
        assertEquals(1, products.getChildCount());
        View product = products.getChildAt(0);
        assertEquals("Monthly", ((TextView) product.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, product.findViewById(R.id.price_label).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_layout).getVisibility());

        product.findViewById(R.id.buy_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.missing_login_text),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(activity.isFinishing());
    }
}
