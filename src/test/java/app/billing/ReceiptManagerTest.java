/*
 * Robolectric test that drives ReceiptManager against a local content server. One handled purchase
 * triggers one acceptance callback and stores the purchase JSON. Handling the same purchase again
 * completes without a second acceptance.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import app.cnc.HttpClientProvider;

import com.android.billingclient.api.Purchase;

import contentserver.ContentServer;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A purchased subscription is posted to the server once; the accepted receipt is kept. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptManagerTest {

    @Test
    public void purchasedReceiptIsUploadedOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentServer server = ContentServer.start(0);
        // Points the HTTP client's content-server property at the local server; the finally block
        // clears it so later tests do not reach a stopped server.
        System.setProperty(HttpClientProvider.CONTENT_SERVER, server.url());
        try {
            AtomicInteger accepted = new AtomicInteger();
            ReceiptManager manager = ReceiptManager.init(app, "reflex_gp", accepted::incrementAndGet, HashMap::new);
            String json = "{\"orderId\":\"o-1\",\"productId\":\"sub_month\",\"purchaseTime\":1,\"purchaseState\":0,"
                    + "\"purchaseToken\":\"t-1\",\"autoRenewing\":true,\"acknowledged\":true}";
            Purchase purchase = new Purchase(json, "sig");

            AtomicInteger completed = new AtomicInteger();
            manager.handlePurchase(purchase, completed::incrementAndGet);
            // Polls up to 500 times at 20 ms each, about ten seconds, running main-looper tasks
            // between sleeps until the completion callback has fired.
            for (int i = 0; i < 500 && completed.get() == 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals(1, accepted.get());
            // The accepted purchase is stored verbatim, keyed by its product id.
            assertEquals(json, manager.appContext.getSharedPreferences("cncb_r_gp", Context.MODE_PRIVATE).getString("sub_month", null));

            // On the second call with the same purchase, completion fires again but acceptance
            // stays at one.
            manager.handlePurchase(purchase, completed::incrementAndGet);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, completed.get());
            assertEquals(1, accepted.get());
            assertTrue(!manager.isReady());
        } finally {
            System.clearProperty(HttpClientProvider.CONTENT_SERVER);
            server.stop();
        }
    }
}
