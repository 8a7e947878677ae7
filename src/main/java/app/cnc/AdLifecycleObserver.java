package app.cnc;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Activity lifecycle observer that requests a status update from the UMP SDK
 * when an activity is created or the app comes to the foreground, at most every
 * 4 hours unless the status is 2, loads and shows the SDK's form when needed,
 * and initializes MobileAds once the SDK allows it.
 */
public class AdLifecycleObserver implements Application.ActivityLifecycleCallbacks, FragmentVisibility.VisibilityListener {

    private final AtomicBoolean mobileAdsStarted = new AtomicBoolean(false);
    private boolean adRequestPending = false;
    private long lastAdTime = 0;
    private boolean adShowing = false;

    private int activityCount = 0;
    private int foregroundCount = 0;
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    private static boolean initialized = false;
    private static Context appContext;
    private static boolean skipInitialAd = false;
    private final ConsentRequestParameters adRequestConfig = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
    private final ConsentInformation adManager = UserMessagingPlatform.getConsentInformation(appContext);

    private AdLifecycleObserver() {}

    /**
     * Returns the singleton instance of this observer.
     *
     * @return the AdLifecycleObserver instance
     */
    public static AdLifecycleObserver getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Initializes the observer with the given application and registers it for activity lifecycle callbacks.
     *
     * @param application application instance
     */
    public static void initialize(Application application) {
        initializeAndRegister(application, false);
    }

    public static void initializeAndRegister(Application application, boolean skipInitialAd) {
        appContext = application.getApplicationContext();
        AdLifecycleObserver.skipInitialAd = skipInitialAd;
        initialized = true;
        application.registerActivityLifecycleCallbacks(getInstance());
    }

    private void initMobileAds() {
        if (mobileAdsStarted.getAndSet(true)) return;
        MobileAds.initialize(appContext);
    }

    // --- Callback Acting Methods ---

    /**
     * Invoked when the form has been loaded; records the time and shows it if still wanted.
     */
    private void onAdLoaded(boolean prepareOnly, ConsentForm ad) {
        lastAdTime = System.currentTimeMillis();
        adRequestPending = false;
        showAdIfReady(ad, prepareOnly);
    }

    /**
     * Invoked when loading the form failed.
     */
    private void onAdLoadFailed(FormError ignored) {
        adRequestPending = false;
    }

    /**
     * Invoked when the status update request has completed.
     * Starts MobileAds if the SDK now allows it; if a form is available, loads it,
     * otherwise the request is over.
     */
    private void retryIfReady(long ignored) {
        if (adManager.canRequestAds()) initMobileAds();
        if (adManager.isConsentFormAvailable()) {
            showAd(false);
        } else {
            adRequestPending = false;
        }
    }

    private void onAdRequestError(FormError error) {
        adRequestPending = false;
        if (error.getErrorCode() == 1) {
            lastAdTime = System.currentTimeMillis();
        }
    }

    private void onAdShowComplete(boolean prepareOnly, FormError ignored) {
        adShowing = false;
        int adStatus = adManager.getConsentStatus();
        if (adStatus != 3 && adStatus != 1) showAd(prepareOnly);
        if (adManager.canRequestAds()) initMobileAds();
    }

    // --- Methods ---

    private void showAd(boolean prepareOnly) {
        Activity activity = currentActivity.get();
        if (ScreenUtils.isActivityValid(activity)) {
            UserMessagingPlatform.loadConsentForm(
                    activity,
                    ad -> onAdLoaded(prepareOnly, ad),
                    this::onAdLoadFailed
            );
        }
    }

    private void showAdIfReady(ConsentForm ad, boolean prepareOnly) {
        if (!adShowing && currentActivity != null) {
            Activity activity = currentActivity.get();
            if (ScreenUtils.isActivityValid(activity)) {
                if (prepareOnly || adManager.getConsentStatus() == 2) {
                    if (ad != null) {
                        adShowing = true;
                        ad.show(activity, adError -> onAdShowComplete(prepareOnly, adError));
                    } else {
                        showAd(prepareOnly);
                    }

                }
            }
        }
    }

    /** Called by FragmentVisibility; requests an update while an activity is started. */
    @Override
    public void onVisibilityChanged(boolean isForeground) {
        if (foregroundCount > 0 && !adShowing && !skipInitialAd)
            loadAd();
    }

    /**
     * Whether the SDK status is 2 or 3.
     *
     * @return true when the status is 2 or 3
     */
    public boolean isAdAvailable() {
        int status = adManager.getConsentStatus();
        return status == 3 || status == 2;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activityCount++;
        this.currentActivity = new WeakReference<>(activity);
        if (!skipInitialAd) loadAd();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activityCount--;
    }
    @Override
    public void onActivityPaused(Activity activity) {}
    @Override
    public void onActivityResumed(Activity activity) {}
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityStarted(Activity activity) {
        this.currentActivity = new WeakReference<>(activity);
        if(++foregroundCount == 1) {
            FragmentVisibility.getInstance(appContext).addListener(this);
            if (!skipInitialAd) loadAd();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if(--foregroundCount == 0)
            FragmentVisibility.getInstance(appContext).removeListener(this);
    }

    /**
     * Requests a status update if the 4-hour interval has elapsed (or the status is 2)
     * and no request is already in flight.
     */
    public void loadAd() {
        skipInitialAd = false;
        if (adRequestPending) return;
        if (adManager.getConsentStatus() == 2) lastAdTime = 0;
        if (System.currentTimeMillis() - lastAdTime < 3600 * 1000 * 4) return;
        Activity activity = currentActivity.get();
        if (!ScreenUtils.isActivityValid(activity)) return;

        final long requestCallbackId = System.currentTimeMillis();
        adRequestPending = true;
        adManager.requestConsentInfoUpdate(
                activity,
                adRequestConfig,
                () -> retryIfReady(requestCallbackId),
                this::onAdRequestError
        );
        if (adManager.canRequestAds()) initMobileAds();
    }

    /**
     * Loads the form and shows it regardless of the SDK status.
     */
    public void forceShowAd() {
        showAd(true);
    }

    private static abstract class InstanceHolder {
        static final AdLifecycleObserver INSTANCE = new AdLifecycleObserver();
    }
}
