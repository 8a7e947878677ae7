/*
 * Robolectric test of the purchase screen reached from the main screen's drawer, served by the
 * ScreenHost server. It waits for the server's purchase data, drains the intents that startup
 * recorded, taps subscribe in the drawer header and builds PurchaseActivity from the started
 * intent. It checks the offer texts, the promo line and the two product views, with the yearly
 * product's price label gone. A first buy tap while signed out raises the login dialog, whose
 * positive button is followed through ScreenHost; a second tap then raises the upgrade
 * confirmation, and confirming leaves no access and the screen open. It signs out at the end.
 */
package cz.dornetix.reflex.ui.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import app.download.AccessUtils;
import app.download.AppConfig;

import cz.dornetix.login.TestSignIn;
import cz.dornetix.reflex.MainActivity;
import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ScreenHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The drawer's subscribe opens the server's offer; Play billing is not reachable, so no price
 * is shown, buying while signed out asks for a login, and a confirmed buy grants nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ScreenHost.startServer();
    }

    @Test
    public void drawerSubscribeShowsTheOfferAndBuyingGrantsNoAccess() throws Exception {
        data.AppSettings.setOnboardingState(2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The offer shown comes from this purchase data, so the drawer is used only once it has
        // loaded.
        assertTrue(ScreenHost.runUntil(() -> AppConfig.getPurchaseData() != null));
        // getNextStartedActivity removes one recorded intent per call, so this loop empties the
        // queue and the intent read after the tap is the subscribe intent.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drop what the start itself opened
        }
        NavigationView nav = main.findViewById(R.id.navigationView);
        // The subscribe button is in the drawer's first header view.
        nav.getHeaderView(0).findViewById(R.id.subscribe).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();

        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
        // runFor(300) lets the screen fill its views from the offer before they are read.
        ScreenHost.runFor(300);
        assertEquals("Read the whole magazine", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("Every article, the print issues and the archive.",
                ((TextView) activity.findViewById(R.id.subtitle)).getText().toString());
        LinearLayout promo = activity.findViewById(R.id.promo_container);
        assertEquals("All premium articles", ((TextView) promo.getChildAt(1)).getText().toString());
        LinearLayout products = activity.findViewById(R.id.products_container);
        // Two product views; the second is the yearly product checked below.
        assertEquals(2, products.getChildCount());
        View product = products.getChildAt(1);
        assertEquals("Yearly", ((TextView) product.findViewById(R.id.title)).getText().toString());
        LinearLayout features = product.findViewById(R.id.features_container);
        assertEquals("Two months free", ((TextView) features.getChildAt(0)).getText().toString());
        // The price label is GONE because billing cannot be reached, so there is no price to show.
        assertEquals(View.GONE, product.findViewById(R.id.price_label).getVisibility());

        product.findViewById(R.id.buy_button).performClick();
        // While signed out, the buy tap opens the missing-login dialog instead of starting a
        // purchase.
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.missing_login_text),
                ((TextView) login.findViewById(android.R.id.message)).getText().toString());
        ScreenHost.prepareDevice();
        // follow runs the positive click through ScreenHost with a lambda that returns each
        // location unchanged; after it the user is signed in, which is why the next buy tap asks
        // for confirmation.
        ScreenHost.follow(activity, () -> login.getButton(DialogInterface.BUTTON_POSITIVE).performClick(), location -> location);

        product.findViewById(R.id.buy_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.confirm_purchase_upgrade),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // runFor(500) gives the purchase attempt time to run before access is checked.
        ScreenHost.runFor(500);
        assertFalse(AccessUtils.hasAccess(activity));
        assertFalse(activity.isFinishing());
        // Signing out puts the shared login state back to signed out.
        TestSignIn.signOut(activity);
    }
}
