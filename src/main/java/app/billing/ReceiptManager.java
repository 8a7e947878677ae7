/*
 * Singleton subclass of BillingClientBase that posts each purchase receipt to a server and
 * remembers which receipts were accepted. The send hooks check SharedPreferences for the stored
 * receipt and a "sending_" flag, then start a SendReceiptTask that posts the Base64 receipt up to
 * three times; on success the receipt is stored and the success callback and listener are told,
 * and every path ends by running the completion that handlePurchase counts. A LifecycleTracker
 * ties the billing connection to the number of live activities and remembers the last resumed
 * activity, which purchaseInApp and purchaseSubs need to show the purchase screen. Configuration
 * sits in static fields replaced by each init call.
 */
package app.billing;

import app.cnc.BackgroundTask;
import app.cnc.ScreenUtils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import app.cnc.HttpClientProvider;

import java.lang.ref.WeakReference;
import java.util.Map;

public class ReceiptManager extends BillingClientBase {

   /**
    * Held weakly through setListener; called when a receipt is accepted and on each status
    * notification.
    */
   public static interface ReceiptListener {
      public void onInAppReceipt (String productId, String receipt);
      public void onInAppStatus (boolean available);
      public void onSubsStatus (boolean available);
   }

   /**
    * Signals that one receipt has been dealt with, whether sent, skipped or failed.
    */
   protected static interface ReceiptCompletion {
      void onComplete();
   }

   /**
    * Last resumed activity, held weakly so this long-lived singleton does not keep a finished
    * activity alive; null until one resumes.
    */
   private WeakReference<Activity> activityRef;
   /**
    * Null until setListener runs; a listener with no other strong reference may be collected and
    * then silently stops getting calls.
    */
   private WeakReference<ReceiptListener> listenerRef;

   /**
    * Lets the inner task reach the private postReceipt. It returns 0 on success, -2 when the
    * request throws, and otherwise the HTTP status code.
    */
   static int sendReceiptCode (ReceiptManager manager, String receipt) {return (manager.postReceipt(receipt));}

   /**
    * Receives true only when the client reports ready after setup; the disconnect path passes
    * false.
    */
   public static interface ConnectCallback {

      public void onConnected (boolean status);
   }

   public static interface DoneCallback {

      public void onDone();
   }

   /**
    * Asked for extra headers on every receipt post; entries with a null key or value are skipped.
    */
   public static interface HeadersProvider {

      public Map<String, String> getHeaders();
   }

   /**
    * Run after each receipt the server accepts, before the listener is told.
    */
   public static interface SuccessCallback {

      public void onSuccess();
   }

   /**
    * Counts created activities and opens the billing connection whenever one is created; the
    * connection is closed when the count falls back to zero. Two creates then one destroy leave 1
    * and keep the client, and the second destroy brings 0 and disconnects.
    */
   private class LifecycleTracker implements Application.ActivityLifecycleCallbacks {

      private int activityCount = 0;
      private int startedCount = 0;

      @Override
      public void onActivityCreated (Activity activity, Bundle bundle) {
         activityCount++;
         startConnection();
      }

      @Override
      public void onActivityDestroyed(Activity activity) {
         if (--activityCount <= 0) {
            disconnect();
         }
      }

      @Override
      public void onActivityPaused(Activity activity) {

      }

      @Override
      public void onActivityResumed(Activity activity) {
         // Each resume replaces the reference, so purchase flows launch on the most recently
         // resumed activity.
         setActivityRef(new WeakReference<Activity>(activity));
      }

      @Override
      public void onActivitySaveInstanceState (Activity activity, Bundle bundle) {

      }

      @Override
      public void onActivityStarted(Activity activity) {
         startedCount++;
      }

      @Override
      public void onActivityStopped(Activity activity) {
         startedCount--;
      }
   }

   /**
    * Sends one receipt through BackgroundTask and handles the result in onPostExecute; key is the
    * sku and value the raw purchase JSON.
    */
   private class SendReceiptTask extends BackgroundTask <Void, Void, Integer> {

      private final ReceiptCompletion completion;
      private final String key;
      private final String value;

      public SendReceiptTask (String key, String value, ReceiptCompletion completion) {
         this.key = key;
         this.value = value;
         this.completion = completion;
      }

      @Override
      protected Integer doInBackground(Void... voids) {
         return (sendReceiptWithRetries(voids));
      }

      @Override
      protected void onPostExecute(Integer integer) {onReceiptSent(integer);}

      protected Integer sendReceiptWithRetries (Void... voids) {
         // Up to three attempts until the server answers with success
         int retries = 0;
         int code = -2;
         // Codes -2, 500 and then 0 stop after the third attempt and return 0; three failures
         // return the last code received.
         while (code != 0 && retries < 3) {
            code = sendReceiptCode(ReceiptManager.this, value);
            retries++;
         }
         return (code);
      }

      /**
       * On code 0 the receipt is stored through saveAndSendReceipt, which runs completion; on any
       * other code only the sending flag is cleared, so a later handlePurchase can try again, and
       * completion still runs so counting goes on.
       */
      protected void onReceiptSent (Integer integer) {
         super.onPostExecute(integer);
         if (integer != null && integer.intValue() == 0) {
            saveAndSendReceipt(key, value, completion);
         } else {
            final SharedPreferences.Editor editor = appContext.getSharedPreferences(
                  "cncb_r_gp", Context.MODE_PRIVATE).edit();
            editor.remove("sending_" + key);
            editor.apply();
            if (completion != null) {completion.onComplete();}
         }
      }
   }

   /**
    * volatile for the double-checked locking in init, so other threads see a fully built instance.
    */
   private static volatile ReceiptManager instance = null;
   private static SuccessCallback successCallback = null;
   private static HeadersProvider headersProvider = null;
   /**
    * Set by every init call and used in the upload path; getInstance(Activity) reuses whatever the
    * last init stored.
    */
   private static String storeId = null;

   /**
    * Re-runs init with the stored storeId, callback and provider, which also restarts the
    * connection when needed.
    */
   public static ReceiptManager getInstance (Activity activity) {
      return (getInstance(activity.getApplication(), storeId, successCallback));
   }

   public static ReceiptManager getInstance (Application app, String storeId, SuccessCallback cb) {
      return (init(app, storeId, cb, headersProvider));
   }

   /**
    * Each call overwrites storeId, the success callback and the headers provider even when the
    * instance exists; only the first call creates it. startConnection runs every time and does
    * nothing when already connected or connecting.
    */
   public static ReceiptManager init (Application app, String storeId, SuccessCallback cb, HeadersProvider headersProvider) {
      ReceiptManager.storeId = storeId;
      ReceiptManager.successCallback = cb;
      ReceiptManager.headersProvider = headersProvider;
      if (instance == null) {
         synchronized (ReceiptManager.class) {
            if (instance == null) {
               instance = new ReceiptManager(app);
            }
         }
      }
      instance.startConnection();
      return (instance);
   }

   /**
    * Private so instances come only from init; the lifecycle callbacks stay registered for the
    * life of the application.
    */
   private ReceiptManager (Application application) {
      super (application);
      application.registerActivityLifecycleCallbacks(new LifecycleTracker());
   }

   /**
    * Builds a multipart form with the UTF-8 receipt Base64-encoded without line breaks in the
    * field "receipt_arr", adds the device id header and the provider's headers, and runs the call
    * synchronously. Any 2xx answer yields 0, other statuses their code, and any exception -2. The
    * call blocks, so it is only reached from SendReceiptTask's background work.
    */
   private int postReceipt (String receipt) {
      int result = -2;
      try {
         final String urlString = "https://www.news-portal.example/app_export/mobile_app_purchased/" + ScreenUtils.getDeviceId(appContext) + "/" + storeId + "/store";
         final String encoded = Base64.encodeToString(receipt.getBytes("UTF-8"), Base64.NO_WRAP);
         final MultipartBody body =
               new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart(
                     "receipt_arr", encoded).build();
         final Request.Builder builder = new Request.Builder().url(urlString).post(body).addHeader(
               "CNC-Device-ID", ScreenUtils.getDeviceId(appContext));
         // Provider headers come after the device id header; addHeader appends, so a provider key
         // equal to an existing header sends both values.
         if (headersProvider != null) {
            for (final Map.Entry<String, String> entry : headersProvider.getHeaders().entrySet()) {
               final String key = entry.getKey();
               final String value = entry.getValue();
               if (key != null && value != null) {
                  builder.addHeader(key, value);
               }
            }
         }
         final Request request = builder.build();
         final Response response = FirebasePerfOkHttpClient.execute(HttpClientProvider.getInstance().getClient().newCall(request));
         final ResponseBody responseBody = response.body();
         if (responseBody != null) {
            final String r = responseBody.string();
         }
         response.close();
         if (response.isSuccessful()) {
            result = 0;
         } else {
            result = response.code();
         }
      } catch (final Exception e) {
         result = -2;
      }
      return (result);
   }

   private void setActivityRef (WeakReference<Activity> ref) {
      activityRef = ref;
   }

   /**
    * Forwards to the listener while it is still reachable; otherwise the status is dropped.
    */
   @Override
   protected void notifyInAppStatus (boolean available) {
      super.notifyInAppStatus(available);
      if (listenerRef != null) {
         final ReceiptListener listener = listenerRef.get();
         if (listener != null) {
            listener.onInAppStatus(available);
         }
      }
   }

   @Override
   protected void notifySubsStatus (boolean available) {
      super.notifySubsStatus(available);
      if (listenerRef != null) {
         final ReceiptListener listener = listenerRef.get();
         if (listener != null) {
            listener.onSubsStatus(available);
         }
      }
   }

   /**
    * Stores the receipt under its sku and clears the sending flag in one apply, so the send hooks
    * skip this exact receipt next time; then the success callback, the listener and completion run
    * in that order.
    */
   @Override
   protected void saveAndSendReceipt (String key, String value, ReceiptCompletion completion) {
      super.saveAndSendReceipt(key, value, completion);
      final SharedPreferences.Editor receiptsEditor = appContext.getSharedPreferences(
            "cncb_r_gp", Context.MODE_PRIVATE).edit();
      receiptsEditor.putString(key, value);
      receiptsEditor.remove("sending_" + key);
      receiptsEditor.apply();
      if (successCallback != null) {
         successCallback.onSuccess();
      }
      if (listenerRef != null) {
         final ReceiptListener l = listenerRef.get();
         if (l != null) {
            l.onInAppReceipt(key, value);
         }
      }
      if (completion != null) {completion.onComplete();}
   }

   /**
    * The stored value is compared with the whole receipt, so a new receipt for the same sku is
    * sent while a repeat of the stored one is skipped. The flag is written before the task starts
    * so a second call during the send is skipped too, and in either skip case completion runs at
    * once.
    */
   @Override
   protected void sendInAppReceipt(String key, String value, ReceiptCompletion completion) {
      super.sendInAppReceipt(key, value, completion);
      final SharedPreferences prefs = appContext.getSharedPreferences(
            "cncb_r_gp", Context.MODE_PRIVATE);
      final String validKey = prefs.getString(key, "");
      final boolean sending = prefs.getBoolean("sending_" + key, false);
      // Only handle receipts that are neither stored yet nor currently being sent
      if (!validKey.equals(value) && !sending) {
         final SharedPreferences.Editor editor = prefs.edit();
         editor.putBoolean("sending_" + key, true);
         editor.apply();
         final SendReceiptTask task = new SendReceiptTask(key, value, completion);
         task.executeOnExecutor(BackgroundTask.DEFAULT_EXECUTOR, new Void[0]);
      } else if (completion != null) {completion.onComplete();}
   }

   /**
    * Same check and flag handling as sendInAppReceipt, used for auto-renewing purchases.
    */
   @Override
   protected void sendSubsReceipt (String key, String value, ReceiptCompletion completion) {
      super.sendSubsReceipt(key, value, completion);
      final SharedPreferences prefs = appContext.getSharedPreferences(
            "cncb_r_gp", Context.MODE_PRIVATE);
      final String validKey = prefs.getString(key, "");
      final boolean sending = prefs.getBoolean("sending_" + key, false);
      if (!validKey.equals(value) && !sending) {
         final SharedPreferences.Editor editor = prefs.edit();
         editor.putBoolean("sending_" + key, true);
         editor.apply();
         final SendReceiptTask task = new SendReceiptTask(key, value, completion);
         task.executeOnExecutor(BackgroundTask.DEFAULT_EXECUTOR, new Void[0]);
      } else if(completion != null) {completion.onComplete();}
   }

   /**
    * Does nothing, without reporting, when no activity has resumed yet, it was collected, or
    * ScreenUtils.isAlive rejects it.
    */
   public void purchaseInApp (String productId) {
      if (activityRef != null) {
         final Activity activity = activityRef.get();
         if (ScreenUtils.isAlive(activity)) {
            launchInApp(productId, activity);
         }
      }
   }

   /**
    * Removes every stored receipt and sending flag, so each receipt is posted again the next time
    * it is handled.
    */
   public void clearReceiptCache() {
      final SharedPreferences.Editor receiptsEditor = appContext.getSharedPreferences(
          "cncb_r_gp", Context.MODE_PRIVATE).edit();
      receiptsEditor.clear().apply();
   }

   public void setListener (ReceiptListener l) {
      listenerRef = new WeakReference<ReceiptListener>(l);
   }

   public void purchaseSubs (String productId) {
      if (activityRef != null) {
         final Activity activity = activityRef.get();
         if (ScreenUtils.isAlive(activity)) {
            launchSubs(productId, activity);
         }
      }
   }

   /**
    * true reports subscription status as true before the restore; both entry points restore
    * subscriptions and in-app purchases.
    */
   public void restoreSubscriptions() {restorePurchases(true);}

   public void restoreInAppPurchases() {restorePurchases(false);}
}
