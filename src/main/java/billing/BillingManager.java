package billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.billing.ReceiptManager;
import app.download.AccessUtils;

import cz.dornetix.login.LoginManager;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The purchase screen's view of billing: prices, subscription purchase and restore over
 * app.billing.ReceiptManager. Receipts go to the server there; once one has been accepted, or a
 * restore has ended, access is refreshed from the server and the listener hears about it. Billing
 * itself grants nothing: access comes only from AccessUtils (the server).
 */
public class BillingManager implements ReceiptManager.ReceiptListener {

    public interface BillingListener {
        void onError(String error, String code);

        void onLoading(boolean isLoading);

        void onLoginChanged(boolean isLoggedIn);
    }

    private static BillingManager instance;

    private final ReceiptManager receiptManager;
    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Executor executor = Executors.newSingleThreadExecutor();
    private BillingListener listener;

    private BillingManager(ReceiptManager receiptManager, Context appContext) {
        this.receiptManager = receiptManager;
        this.appContext = appContext;
    }

    public static synchronized BillingManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new BillingManager(ReceiptManager.getInstance(activity), activity.getApplicationContext());
        }
        // ReceiptManager keeps its listener weakly; this singleton keeps itself.
        instance.receiptManager.setListener(instance);
        return instance;
    }

    public void setListener(BillingListener listener) {
        this.listener = listener;
    }

    /** Loads the price details of the products; the callback runs once they are cached. */
    public void fetchDetails(List<String> productIds, Runnable callback) {
        receiptManager.querySkuDetailsAsync(productIds, callback == null ? null : callback::run);
    }

    /** The cached price details (Play's JSON: price, introductoryPrice…, freeTrialPeriod) or null. */
    public String getPriceDetails(String productId) {
        return receiptManager.getCachedDetails(productId);
    }

    public void purchase(String productId) {
        receiptManager.purchaseSubs(productId);
    }

    public void restore() {
        receiptManager.restoreSubscriptions();
    }

    /** Asks the server for the access, then reports to the listener on the main thread. */
    private void refreshAccess() {
        executor.execute(() -> {
            AccessUtils.refreshAccess(appContext);
            mainHandler.post(() -> {
                BillingListener l = listener;
                if (l != null) {
                    l.onLoginChanged(LoginManager.isLoggedIn());
                }
            });
        });
    }

    @Override
    public void onInAppReceipt(String productId, String receipt) {
        refreshAccess();
    }

    @Override
    public void onInAppStatus(boolean available) {
        refreshAccess();
    }

    @Override
    public void onSubsStatus(boolean available) {
        BillingListener l = listener;
        if (l != null) {
            l.onLoading(available);
        }
    }
}
