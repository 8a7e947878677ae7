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
    private boolean updatePending = false;
    private long lastCheckTime = 0;
    private boolean formShowing = false;

    private int activityCount = 0;
    private int foregroundCount = 0;
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    private static boolean initialized = false;
    private static Context appContext;
    private static boolean skipInitialUpdate = false;
    private final ConsentRequestParameters requestParameters = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
    private final ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(appContext);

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

    public static void initializeAndRegister(Application application, boolean skipInitialUpdate) {
        appContext = application.getApplicationContext();
        AdLifecycleObserver.skipInitialUpdate = skipInitialUpdate;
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
    private void onFormLoaded(boolean force, ConsentForm form) {
        lastCheckTime = System.currentTimeMillis();
        updatePending = false;
        showFormIfWanted(form, force);
    }

    /**
     * Invoked when loading the form failed.
     */
    private void onFormLoadFailed(FormError ignored) {
        updatePending = false;
    }

    /**
     * Invoked when the status update request has completed.
     * Starts MobileAds if the SDK now allows it; if a form is available, loads it,
     * otherwise the request is over.
     */
    private void onUpdateFinished(long ignored) {
        if (consentInformation.canRequestAds()) initMobileAds();
        if (consentInformation.isConsentFormAvailable()) {
            loadForm(false);
        } else {
            updatePending = false;
        }
    }

    private void onUpdateFailed(FormError error) {
        updatePending = false;
        if (error.getErrorCode() == 1) {
            lastCheckTime = System.currentTimeMillis();
        }
    }

    private void onFormDismissed(boolean force, FormError ignored) {
        formShowing = false;
        int status = consentInformation.getConsentStatus();
        if (status != 3 && status != 1) loadForm(force);
        if (consentInformation.canRequestAds()) initMobileAds();
    }

    // --- Methods ---

    private void loadForm(boolean force) {
        Activity activity = currentActivity.get();
        if (ScreenUtils.isActivityValid(activity)) {
            UserMessagingPlatform.loadConsentForm(
                    activity,
                    form -> onFormLoaded(force, form),
                    this::onFormLoadFailed
            );
        }
    }

    private void showFormIfWanted(ConsentForm form, boolean force) {
        if (!formShowing && currentActivity != null) {
            Activity activity = currentActivity.get();
            if (ScreenUtils.isActivityValid(activity)) {
                if (force || consentInformation.getConsentStatus() == 2) {
                    if (form != null) {
                        formShowing = true;
                        form.show(activity, formError -> onFormDismissed(force, formError));
                    } else {
                        loadForm(force);
                    }

                }
            }
        }
    }

    /** Called by FragmentVisibility; requests an update while an activity is started. */
    @Override
    public void onVisibilityChanged(boolean online) {
        if (foregroundCount > 0 && !formShowing && !skipInitialUpdate)
            requestUpdate();
    }

    /**
     * Whether the SDK status is 2 or 3.
     *
     * @return true when the status is 2 or 3
     */
    public boolean isConsentApplicable() {
        int status = consentInformation.getConsentStatus();
        return status == 3 || status == 2;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activityCount++;
        this.currentActivity = new WeakReference<>(activity);
        if (!skipInitialUpdate) requestUpdate();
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
            if (!skipInitialUpdate) requestUpdate();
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
    public void requestUpdate() {
        skipInitialUpdate = false;
        if (updatePending) return;
        if (consentInformation.getConsentStatus() == 2) lastCheckTime = 0;
        if (System.currentTimeMillis() - lastCheckTime < 3600 * 1000 * 4) return;
        Activity activity = currentActivity.get();
        if (!ScreenUtils.isActivityValid(activity)) return;

        final long requestCallbackId = System.currentTimeMillis();
        updatePending = true;
        consentInformation.requestConsentInfoUpdate(
                activity,
                requestParameters,
                () -> onUpdateFinished(requestCallbackId),
                this::onUpdateFailed
        );
        if (consentInformation.canRequestAds()) initMobileAds();
    }

    /**
     * Loads the form and shows it regardless of the SDK status.
     */
    public void showForm() {
        loadForm(true);
    }

    private static abstract class InstanceHolder {
        static final AdLifecycleObserver INSTANCE = new AdLifecycleObserver();
    }
}
