/*
 * Wraps the Play Billing client: it opens and reopens the connection, queries product details and
 * caches them in SharedPreferences, launches purchase flows, restores owned purchases, and passes
 * each purchased product's receipt to overridable send hooks before acknowledging it. Most entry
 * points check isReady, otherwise call connect with a callback that resumes the same work, and
 * drop the request when a connection is already pending. The billingClient and connecting fields
 * are the shared state every path checks. Results arrive through asynchronous library callbacks,
 * and status goes out through notifyInAppStatus and notifySubsStatus, which are empty here and
 * overridden by the subclass.
 */
package app.billing;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import app.billing.ReceiptManager.ConnectCallback;
import app.billing.ReceiptManager.DoneCallback;
import app.billing.ReceiptManager.ReceiptCompletion;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Registered as the PurchasesUpdatedListener of every client that connect builds, so purchase
 * results come back through onPurchasesUpdated.
 */
abstract class BillingClientBase implements PurchasesUpdatedListener {

   /**
    * Keeps only the application context, which outlives activities, and connects at once; because
    * connect(null) is used, the first successful setup still runs restoreSubscriptions(false) but
    * reports to no callback.
    */
   public BillingClientBase (Application application) {
      appContext = application.getApplicationContext();
      startConnection();
   }

   /**
    * Connect callback for acknowledgePurchase; it acknowledges only when the new connection
    * reported ready.
    */
   private void acknowledgeIfConfirmed (Purchase purchase, boolean ok) {if (ok) {consumePurchase(purchase);}}

   /**
    * Asks for details of the given ids as subscription products. With no client the callback runs
    * at once and nothing is cached, so getCachedDetails may still return old data or null
    * afterwards.
    */
   private void querySkuDetails (List<String> productIds, DoneCallback callback) {
      if (billingClient == null) {
         if (callback != null) {callback.onDone();}
         return;
      }
      final SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
      builder.setSkusList(productIds).setType("subs");
      billingClient.querySkuDetailsAsync(
         builder.build(),
         (r, skuDetailsList) -> onSkuDetailsResponse(callback, r, skuDetailsList));
   }

   /**
    * Resumes a details query after connect; on a failed connection the callback is never run.
    */
   private void onSkuQueryReady (List<String> productIds, DoneCallback callback, boolean ok) {if (ok) {querySkuDetails(productIds, callback);}}

   /**
    * Three cases: ready queries now, idle connects first, and a pending connection polls every 500
    * ms. With retries counting from 0, up to 10 delayed retries happen, about 5 seconds in all,
    * after which the request is dropped without running the callback. new Handler() binds to the
    * calling thread's Looper, so this must be called from a thread that has one, such as the main
    * thread.
    */
   private void queryWhenReady (List<String> productIds, int retries, DoneCallback callback) {
      if (isReady()) {
         querySkuDetails(productIds, callback);
      } else if (!connecting) {
         connect(ok -> onSkuQueryReady(productIds, callback, ok));
      } else if (retries < 10) {
         // A connection is already in progress; try again shortly
         new Handler().postDelayed(() -> retryQuery(productIds, retries, callback), 500);
      }
   }

   /**
    * Each retry raises the count by one, so the limit in queryWhenReady is reached after ten
    * polls.
    */
   private void retryQuery (List<String> productIds, int retries, DoneCallback callback) {queryWhenReady(productIds, retries + 1, callback);}

   /**
    * The callback runs only when the response code is 0. Each sku's JSON is stored under the sku and read back
    * by getCachedDetails. Entries from earlier queries are kept.
    */
   private void onSkuDetailsResponse (DoneCallback callback, BillingResult r, List<SkuDetails> skuDetailsList) {
      if (r.getResponseCode() == 0) {
         if (skuDetailsList != null) {
            // All entries go through one editor and a single apply per response; a code of 0 with
            // a null list caches nothing but still runs the callback.
            final SharedPreferences.Editor editor = appContext.getSharedPreferences(
                "cncb_i_gp", Context.MODE_PRIVATE).edit();
            for (final SkuDetails skuDetails : skuDetailsList) {
               final String skuDetailsJson = skuDetails.getOriginalJson();
               final String sku = skuDetails.getSku();
               final String price = skuDetails.getPrice();
               final String priceCurrencyCode = skuDetails.getPriceCurrencyCode();
               editor.putString(sku, skuDetailsJson);
            }
            editor.apply();
         }
         if (callback != null) {callback.onDone();}
      }
   }

   /**
    * Reads the purchase's raw JSON and returns true when the "autoRenewing" key is present,
    * whatever its value; a parse error returns false. handlePurchase uses this to choose between
    * the subscription and in-app send paths.
    */
   protected boolean isAutoRenewing (Purchase purchase) {
      try {
         final JSONObject receiptJson = new JSONObject(purchase.getOriginalJson());
         final boolean autoRenew = receiptJson.has("autoRenewing");
         return autoRenew;
      } catch (final Exception e) {
      }
      return (false);
   }

   /**
    * Per-sku completion used by handlePurchase: each call tries to acknowledge and bumps the
    * shared counter, and completion runs when the counter reaches the sku count. For two skus the
    * first call makes it 1 and stops, the second makes it 2 and runs completion.
    */
   private void onInAppItemProcessed (Purchase purchase, AtomicInteger done, ArrayList<String> skus, ReceiptCompletion completion) {
      acknowledgePurchase(purchase);
      if (done.incrementAndGet() >= skus.size()) {
         if (completion != null) {completion.onComplete();}
      }
   }

   /**
    * Same counting as onInAppItemProcessed, used by the other send path in handlePurchase.
    */
   private void onSubItemProcessed (Purchase purchase, AtomicInteger done, ArrayList<String> skus, ReceiptCompletion completion) {
      acknowledgePurchase(purchase);
      if (done.incrementAndGet() >= skus.size()) {
         if (completion != null) {completion.onComplete();}
      }
   }

   /**
    * Counts finished purchases from onPurchasesUpdated; once every purchase in the list has
    * completed, in-app status is reported as available.
    */
   private void onRestoreItemDone (AtomicInteger done, List<Purchase> purchasesList) {
      if (done.incrementAndGet() >= purchasesList.size()) {
         notifyInAppStatus(true);
      }
   }

   /**
    * Connect callback for launchInApp; an in-app flow starts only after a successful connection.
    */
   private void launchInAppIfReady (String productId, Activity activity, boolean ok) {
      if (ok) {
         launchBillingFlow(productId, "inapp", activity);
      }
   }

   /**
    * Picks the details entry whose sku equals productId and shows the purchase screen with it. A
    * null list or no matching sku means no flow is shown and nothing is reported.
    */
   private void onDetailsForLaunch (String productId, Activity activity, String type, BillingResult r, List<SkuDetails> skuDetailsList) {
      if (skuDetailsList != null) {
         SkuDetails skuDetails = null;
         for (final SkuDetails sd : skuDetailsList) {
            if (sd.getSku().equals(productId)) {
               skuDetails = sd;
               break;
            }
         }
         if (skuDetails != null) {
            final BillingFlowParams flowParams =
                BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
            BillingResult response = billingClient.launchBillingFlow(activity, flowParams);
            response.getResponseCode();
         }
      }
   }

   /**
    * Connect callback for launchSubs, like launchInAppIfReady but with the subscription product
    * type.
    */
   private void launchSubsIfReady (String productId, Activity activity, boolean ok) {
      if (ok) {
         launchBillingFlow(productId, "subs", activity);
      }
   }

   /**
    * Connect callback for restorePurchases; after a failed connection nothing is restored and no
    * further status is reported.
    */
   private void restoreSubsIfReady (boolean subs, boolean ok) {if (ok) {restoreSubscriptions(subs);}}

   private void notifyAfterRestore (boolean subs) {notifyInAppStatus(subs);}

   /**
    * Counts restored purchases; when every item in restoredItems has completed, the notification
    * is posted to the handler so it runs on the thread that started the restore.
    */
   private void onRestoreProcessed (AtomicInteger done, ArrayList<Purchase> restoredItems, Handler handler, boolean subs) {
      if (done.incrementAndGet() >= restoredItems.size()) {
         handler.post(() -> notifyAfterRestore(subs));
      }
   }

   private void notifyRestoreDone (boolean subs) {
      notifyInAppStatus(subs);
   }

   /**
    * Second stage of a restore: it receives the in-app purchases, adds them on code 0, then hands
    * every collected purchase to handlePurchase. The notification only arrives after each of those
    * completions has run; with nothing collected it is posted at once.
    */
   private void onSubsPurchasesFetched (ArrayList<Purchase> restoredItems, Handler handler, boolean subs, BillingResult r, List<Purchase> subscriptionList) {
      if (r.getResponseCode() == 0) {
         restoredItems.addAll(subscriptionList);
      }
      if (!restoredItems.isEmpty()) {
         final AtomicInteger done = new AtomicInteger();
         for (final Purchase purchase : restoredItems) {
            handlePurchase(purchase, () -> onRestoreProcessed(done, restoredItems, handler, subs));
         }
      } else {
         handler.post(() -> notifyRestoreDone(subs));
      }
   }

   /**
    * First stage of a restore: it receives the subscription purchases, keeps them on code 0 (a
    * failed query just adds nothing), then queries in-app purchases into the same list.
    */
   private void onInAppPurchasesFetched (ArrayList<Purchase> restoredItems, Handler handler, boolean subs, BillingResult r, List<Purchase> inAppList) {
      if (r.getResponseCode() == 0) {
         restoredItems.addAll(inAppList);
      }
      final QueryPurchasesParams params =
         QueryPurchasesParams.newBuilder().setProductType("inapp").build();
      billingClient.queryPurchasesAsync(params, (r1, subscriptionList) -> onSubsPurchasesFetched(restoredItems, handler, subs, r1, subscriptionList));
   }

   /**
    * Fetches fresh details for the single product and launches from the result; with no client
    * nothing happens and nothing is reported.
    */
   private void launchBillingFlow (String productId, String type, Activity activity) {
      if (billingClient != null) {
         final SkuDetailsParams.Builder queryBuilder = SkuDetailsParams.newBuilder();
         queryBuilder.setSkusList(Collections.singletonList(productId))
             .setType(type);
         billingClient.querySkuDetailsAsync(
             queryBuilder.build(),
             (r, skuDetailsList) -> onDetailsForLaunch(productId, activity, type, r, skuDetailsList));
      }
   }

   /**
    * Restores owned purchases of both types, subscriptions first and then in-app, collecting them
    * into one list. With no client the status is reported at once. The Handler is created here on
    * the calling thread, so the final notification returns to that thread although the queries
    * answer asynchronously.
    */
   private void restoreSubscriptions (boolean subs) {
      if (billingClient == null) {
         notifyInAppStatus(subs);
         return;
      }
      final ArrayList<Purchase> restoredItems = new ArrayList<Purchase>();
      final Handler handler = new Handler();
      final QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType("subs").build();
      billingClient.queryPurchasesAsync(params, (r, purchaseList) -> onInAppPurchasesFetched(restoredItems, handler, subs, r, purchaseList));
   }

   /**
    * Does nothing when the purchase is already acknowledged. When not ready and a connection is already pending, nothing
    * happens.
    */
   private void acknowledgePurchase (Purchase purchase) {
      if (!purchase.isAcknowledged()) {
         // When idle, a connection is started and the acknowledgement resumes in
         // acknowledgeIfConfirmed.
         if (isReady()) {consumePurchase(purchase);} else if (!connecting) {
            connect(ok -> acknowledgeIfConfirmed(purchase, ok));
         }
      }
   }

   /**
    * Acknowledges by purchase token; the isAcknowledged check repeats here because
    * acknowledgeIfConfirmed calls this directly.
    */
   private void consumePurchase (Purchase purchase) {
      if (!purchase.isAcknowledged()) {
         if (billingClient != null) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams
                .newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.acknowledgePurchase(params, r -> r.getResponseCode());
         }
      }
   }

   /**
    * Builds a fresh client only when neither ready nor already connecting; otherwise it returns
    * without running callback, so a caller arriving during a pending connection gets no answer.
    * Any older client is ended first. Both listener methods clear connecting and post the callback
    * through a new Handler instead of running it inline.
    */
   public void connect (ConnectCallback callback) {
      if (!isReady() && !connecting) {
         connecting = true;
         if (billingClient != null) {disconnect();}
         billingClient = BillingClient.newBuilder(appContext)
             .setListener(this)
             .enablePendingPurchases()
             .build();
         billingClient.startConnection(new BillingClientStateListener() {
            private void notifyCallback (ConnectCallback l) {
               if (l != null) {
                  l.onConnected(isReady());
               }
            }

            @Override
            public void onBillingSetupFinished (BillingResult billingResult) {
               connecting = false;
               // When the response code is nonzero the callback is not run. Only the disconnect callback below
               // reports false.
               if (billingResult.getResponseCode() == 0) {
                  if (billingClient.isReady()) {
                     // Every successful setup runs a restore with subs set to false, so owned
                     // purchases are handed to handlePurchase again and the send hooks decide
                     // whether to resend.
                     restoreSubscriptions(false);
                  }
                  // Reports isReady() as it stands when the posted task runs, not the setup result
                  // itself.
                  new Handler().post(() -> notifyCallback(callback));
               }
            }

            @Override
            public void onBillingServiceDisconnected() {
               // Clearing the flag lets the next connect build a new client; the callback hears
               // false.
               connecting = false;
               new Handler().post(() -> {
                  if (callback != null) {callback.onConnected(false);}
               });
            }
         });
      }
   }

   /**
    * Ends the connection, ignoring any exception, and drops the client so isReady turns false and
    * the next connect starts over.
    */
   public void disconnect() {
      try {
         if (billingClient != null) {billingClient.endConnection();}
      } catch (Exception e) {}
      billingClient = null;
   }

   /**
    * Only purchases whose getPurchaseState() returns 1 are handled, and for others the completion never runs.
    * Each sku is sent with the whole purchase JSON.
    */
   public void handlePurchase (Purchase purchase, ReceiptCompletion completion) {
      if (purchase.getPurchaseState() == 1) {
         // Auto-renewing purchases go to sendSubsReceipt, others to sendInAppReceipt; each sku is
         // sent separately with the full JSON and the shared counter runs completion after the
         // last one. A purchase with no skus never reaches completion.
         if (isAutoRenewing(purchase)) {
            final ArrayList<String> skus = purchase.getSkus();
            final AtomicInteger done = new AtomicInteger();
            for (int i = 0, m = skus.size(); i < m; ++i) {
               sendSubsReceipt(skus.get(i), purchase.getOriginalJson(), () -> onInAppItemProcessed(purchase, done, skus, completion));
            }
         } else {
            final ArrayList<String> skus = purchase.getSkus();
            final AtomicInteger done = new AtomicInteger();
            for (int i = 0, m = skus.size(); i < m; ++i) {
               sendInAppReceipt(skus.get(i), purchase.getOriginalJson(), () -> onSubItemProcessed(purchase, done, skus, completion));
            }
         }
      }
   }

   /**
    * Entry point for details queries; the retry count starts at 0.
    */
   public void querySkuDetailsAsync (List<String> productIds, DoneCallback callback) {queryWhenReady(productIds, 0, callback);}

   /**
    * Returns the JSON stored by onSkuDetailsResponse for the id, or null when none was stored.
    */
   public String getCachedDetails (String productId) {return (appContext.getSharedPreferences("cncb_i_gp", Context.MODE_PRIVATE).getString(productId, null));}

   /**
    * Ready only when a client exists and the library reports it connected.
    */
   public boolean isReady() {return (billingClient != null && billingClient.isReady());}

   @Override
   public void onPurchasesUpdated (BillingResult r, List<Purchase> purchaseList) {
      // A successful update with a nonempty list reports subscription status as available first,
      // then handles each purchase; in-app status follows once all complete. A null or empty list,
      // or any nonzero code, reports nothing.
      if (r.getResponseCode() == 0 && purchaseList != null) {
         if (!purchaseList.isEmpty()) {
            notifySubsStatus(true);
            final AtomicInteger done = new AtomicInteger();
            for (final Purchase purchase : purchaseList) {handlePurchase(purchase, () -> onRestoreItemDone(done, purchaseList));}
         }
      } else {
         r.getResponseCode();
      }
   }

   /**
    * True from the start of connect until the library reports setup finished or disconnected;
    * checked so that a second client is not built during a pending connection.
    */
   private boolean connecting = false;

   /**
    * Null before the first connect and after disconnect; replaced on every new connection.
    */
   private BillingClient billingClient;

   protected final Context appContext;

   /**
    * Empty hooks; ReceiptManager overrides them to forward status to its listener.
    */
   protected void notifyInAppStatus (boolean available) {}

   protected void notifySubsStatus (boolean available) {}

   /**
    * Hook run after a receipt has been accepted; empty here.
    */
   protected void saveAndSendReceipt (String sku, String receipt, ReceiptCompletion completion) {

   }

   /**
    * Starts an in-app purchase, connecting first when needed; during a pending connection the
    * request is dropped.
    */
   protected void launchInApp (String productId, Activity activity) {
      if (isReady()) {
         launchBillingFlow(productId, "inapp", activity);
      } else if (!connecting) {
         connect(ok -> launchInAppIfReady(productId, activity, ok));
      }
   }

   /**
    * Subscription counterpart of launchInApp, with the same connect-or-drop behavior.
    */
   protected void launchSubs (String productId, Activity activity) {
      if (isReady()) {
         launchBillingFlow(productId, "subs", activity);
      } else if (!connecting) {
         connect(ok -> launchSubsIfReady(productId, activity, ok));
      }
   }

   /**
    * Reports subscription status with the subs flag before restoring, then restores now or after
    * connecting. Because of connect's guard, a call made during a pending connection restores
    * nothing.
    */
   protected void restorePurchases (boolean subs) {
      notifySubsStatus(subs);
      if (isReady()) {
         restoreSubscriptions(subs);
      } else {
         connect(ok -> restoreSubsIfReady(subs, ok));
      }
   }

   /**
    * Send hooks called once per sku by handlePurchase; an override must eventually run completion,
    * because acknowledgement and completion counting happen inside it.
    */
   protected void sendInAppReceipt (String productId, String receipt, ReceiptCompletion completion) {
   }

   protected void sendSubsReceipt (String sku, String receipt, ReceiptCompletion completion) {
   }

   /**
    * Repeated calls do nothing while connected or connecting, because of connect's guard.
    */
   public void startConnection() {connect(null);}
}
