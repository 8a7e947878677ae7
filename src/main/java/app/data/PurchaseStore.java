package app.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * In-app purchases of single issues as Play reported them: the purchase JSON (with its
 * "purchaseToken") under the product id. Written when a receipt has been accepted by the server
 * (SpecialActivity.onInAppReceipt via data.AppSettings.storeReceipt), read by
 * VoucherDialogs.hasPurchase. Nothing else writes it, so without a purchase it stays empty.
 */
public final class PurchaseStore {

    private static final String PREFS = "purchases";

    private PurchaseStore() {
    }

    private static SharedPreferences prefs() {
        return data.AppSettings.appContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The stored purchase JSON for the product, or null. */
    public static String readPurchaseToken(String productId) {
        if (productId == null) {
            return null;
        }
        return prefs().getString(productId, null);
    }

    public static void savePurchase(String productId, String purchaseJson) {
        if (productId != null) {
            prefs().edit().putString(productId, purchaseJson).apply();
        }
    }
}
