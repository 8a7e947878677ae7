/*
 * Process-wide singleton that tracks the signed-in user across the app's activities. init reads
 * the service ID from manifest meta-data and checks that the target package handles the login
 * redirect URI. It then marks the library initialized and registers the singleton for activity
 * lifecycle callbacks, which creates it, so the constructor restores the stored user on a
 * background thread. Login and logout run in separate activities launched with a random payload
 * stored under "cncrp". Their result bundles must echo that payload before the user and the
 * logged-in flag change. When the app's first activity starts, the session is refreshed, and a
 * weakly held listener hears each status change on the main thread.
 */
package cz.dornetix.login;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

class CNCLogin implements Application.ActivityLifecycleCallbacks {

    /**
     * Set only by init once the redirect check passes; the constructor relies on it, guarded by
     * checkInitialized.
     */
    private static Context appContext;

    /**
     * Current user, restored from "cncud" on a background thread and replaced by login results or
     * user-info fetches; null when no one is signed in.
     */
    private UserInfo userInfo;

    /**
     * Package expected to own the activity that handles the login redirect URI; init falls back to
     * the app's own package.
     */
    protected static String targetPackage;

    /**
     * Trimmed manifest value, sent as the client ID in authorization requests.
     */
    protected static String serviceId;

    private static boolean initialized = false;

    private final SharedPreferences preferences;

    /**
     * Holds the listener weakly so registering it does not keep it alive. notifyStatus skips
     * delivery once the listener has been collected.
     */
    private WeakReference listener;

    /**
     * Set when a login or logout activity is launched and cleared only by handleLoginResult or
     * handleLogoutResult. Further launches are ignored until one of those runs.
     */
    protected boolean launching = false;

    private final AuthManager authManager;

    private int createdCount = 0;

    /**
     * Count of started activities. A change from 0 to 1 is treated as the app returning to the
     * foreground.
     */
    private int startedCount = 0;

    /**
     * Throws unless init has succeeded. InstanceHolder builds the singleton on first access, which
     * init itself triggers right after setting initialized.
     */
    private CNCLogin() {
        checkInitialized();
        preferences = appContext.getSharedPreferences("cncid", Context.MODE_PRIVATE);
        authManager = new AuthManager(appContext);
        // Restoring reads preferences and may start a token refresh, so it runs off the thread
        // that first touched the singleton.
        Executors.newSingleThreadExecutor().execute(CNCLogin.this::restoreSession);
    }

    public static CNCLogin getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Read-and-remove makes each payload match at most once; a repeated result carrying the same
     * payload finds null and is ignored.
     */
    private String takeStoredPayload() {
        String payload = preferences.getString("cncrp", null);
        preferences.edit().remove("cncrp").apply();
        return payload;
    }

    @SuppressWarnings("SameParameterValue")
    static synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * If no user is stored but a token exists, tokens are refreshed and onTokenRefreshed then
     * fetches the user's profile.
     */
    private void restoreSession() {
        userInfo = readStoredUser();
        if (userInfo==null && getAccessToken() != null) {
            authManager.refreshTokens(CNCLogin.this::onTokenRefreshed);
        }
    }

    /**
     * Null when nothing is stored or when decoding fails.
     */
    private UserInfo readStoredUser() {
        return UserInfo.deserialize(preferences.getString("cncud", null));
    }

    /**
     * A null user writes null, which SharedPreferences treats as removing the key.
     */
    private void saveUser() {
        String data = userInfo != null ? userInfo.serialize() : null;
        preferences.edit().putString("cncud", data).apply();
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isLoggedIn() {
        // Reports the persisted login flag, not token validity, so it can stay true after the
        // token has expired.
        return getInstance().preferences.getBoolean("cnclu", false);
    }

    static void checkInitialized() {
        if (!isInitialized()) {
            throw new NullPointerException("CNCLogin not initialized, make sure to call CNCLogin.initApp first!");
        }
    }

    protected static void login(Activity activity) {
        launchLogin(activity, true);
    }

    /**
     * Always launches without a result code; the result instead reaches handleLoginResult.
     */
    protected static void launchLogin(Activity activity, boolean isLoginForResult) {
        getInstance().launchLoginActivity(activity, isLoginForResult, false);
    }

    /**
     * A fresh payload is stored before launch so handleLoginResult can match the bundle that comes
     * back.
     */
    private void launchLoginActivity(Activity activity, boolean isLoginForResult, final boolean startForResult) {
        if (!launching) {
            launching = true;
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtra("cid", AppUtils.getAndroidId(activity));
            intent.putExtra("pld", createRequestPayload());
            intent.putExtra("lgn_sl", isLoginForResult);
            if (startForResult) {
                activity.startActivityForResult(intent, 90001);
            } else {
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Fails fast with a NullPointerException when the meta-data is missing or blank, or when no
     * activity in targetPackage resolves the login URI. Only a matching resolver sets appContext
     * and initialized and registers lifecycle callbacks.
     */
    protected static void init(Application application, String alternativeAppPackageName, boolean enableDebugLog) {
        DebugLog.setEnabled(enableDebugLog);

        // Get service ID from the meta-data in "AndroidManifest.xml"
        Context appContext = application.getApplicationContext();
        String mServiceId = null;
        try {
            // Any failure here, including an absent meta-data bundle, leaves mServiceId null and
            // ends in the "Service ID is null" exception below.
            ApplicationInfo appInfo = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            mServiceId = appInfo.metaData.getString("cz.dornetix.login.ServiceId");
        } catch (Exception ex) {
            // Ignore
        }

        if (mServiceId == null) {
            throw new NullPointerException("Service ID is null!");
        }
        if (TextUtils.isEmpty(mServiceId.trim())) {
            throw new NullPointerException("Service ID is empty!");
        }

        serviceId = mServiceId.trim();

        if (alternativeAppPackageName != null) {
            targetPackage = alternativeAppPackageName.trim();
        }

        if (TextUtils.isEmpty(targetPackage)) {
            targetPackage = appContext.getPackageName();
        }

        // Check if we have activity for handling this uri
        Intent intent = new Intent(Intent.ACTION_VIEW, ApiClient.getLoginUri());
        List<ResolveInfo> activities = appContext.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : activities) {
            if (resolveInfo.activityInfo.packageName.equals(targetPackage)) {
                CNCLogin.appContext = appContext;
                DebugLog.setEnabled(enableDebugLog);
                initialized = true;
                // The first getInstance call constructs the singleton, which needs initialized and
                // appContext set on the lines just above.
                application.registerActivityLifecycleCallbacks(CNCLogin.getInstance());
                return;
            }
        }

        throw new NullPointerException("Couldn't found Activity to handle custom scheme " + ApiClient.getLoginUri().toString());
    }

    private static void notifyListener(LoginManager.StatusListener listener, UserInfo userInfo, LoginManager.UserStatus status) {
        listener.onStatusChanged(userInfo, status);
    }

    /**
     * The status is stamped on userInfo at once, while the listener runs later on the main looper
     * and receives the same object, which may be null.
     */
    private void notifyStatus(UserInfo userInfo, LoginManager.UserStatus status) {
        LoginManager.StatusListener listener = null;
        if (this.listener != null) {
            listener = (LoginManager.StatusListener) this.listener.get();
        }
        if (userInfo != null) {
            userInfo.setState(status);
        }
        if (listener != null) {
            LoginManager.StatusListener finalListener = listener;
            new Handler(Looper.getMainLooper()).post(() -> notifyListener(finalListener, userInfo, status));
        }
    }

    private void onUserInfoReceived(String accessToken) {
        updateUserInfo(accessToken);
        notifyStatus(userInfo, LoginManager.UserStatus.UserInfo);
    }

    /**
     * Acts only when a user is known and either tokens need refreshing or a new session is
     * requested. When not authorized, it first reports None and then treats the result as a new
     * session, so user info is fetched again on success.
     */
    private void refreshSession(final boolean createNewSession) {
        if (userInfo != null && (authManager.needsRefresh() || createNewSession)) {
            if (!authManager.isAuthorized()) {
                notifyStatus(userInfo, LoginManager.UserStatus.None);
                authManager.refreshTokens((success, token) -> onSessionChecked(true, success, token));
            } else {
                authManager.refreshTokens((success, token) -> onSessionChecked(createNewSession, success, token));
            }
        }
    }

    /**
     * Reached only from restoreSession. A null token clears the stored auth state; a token that
     * came with a failure changes nothing.
     */
    private void onTokenRefreshed(boolean success, String token) {
        if (token != null) {
            if (success) {
                updateUserInfo(token);
                if (userInfo != null) {
                    notifyStatus(userInfo, LoginManager.UserStatus.UserInfo);
                }
            }
        } else {
            authManager.clearState();
        }
    }

    /**
     * Any returned token means Validated, including the previous token kept after a general
     * network error. For example, a foreground refresh while offline keeps the old token, reports
     * Validated, then None because success is false. A null token ends the local session.
     */
    private void onSessionChecked(boolean createNewSession, boolean success, String token) {
        if (token != null) {
            notifyStatus(userInfo, LoginManager.UserStatus.Validated);
            if (createNewSession) {
                if (success) {
                    // Fetch user info
                    ExecutorService fetch = Executors.newSingleThreadExecutor();
                    // Fetching user info makes a network request, so it runs on a single-thread
                    // executor; shutdown lets that thread end once the task completes.
                    fetch.execute(() -> CNCLogin.this.onUserInfoReceived(token));
                    fetch.shutdown();
                } else {
                    notifyStatus(userInfo, LoginManager.UserStatus.None);
                }
            }
        } else {
            userInfo = null;
            saveUser();
            setLoggedIn(false);
            notifyStatus(userInfo, LoginManager.UserStatus.Logout);
        }
    }

    /**
     * Each launch overwrites any pending payload, so only the result of the most recent login or
     * logout launch can match.
     */
    private String createRequestPayload() {
        String payload = UUID.randomUUID().toString();
        preferences.edit().putString("cncrp", payload).apply();
        return payload;
    }

    protected static void logout(Activity activity) {
        getInstance().launchLogoutActivity(activity, false);
    }

    private void launchLogoutActivity(Activity activity, boolean startForResult) {
        if (!launching) {
            launching = true;
            Intent intent = new Intent(activity, LogoutActivity.class);
            intent.putExtra("cid", AppUtils.getAndroidId(activity));
            intent.putExtra("pld", createRequestPayload());
            if (startForResult) {
                activity.startActivityForResult(intent, 90002);
            } else {
                activity.startActivity(intent);
            }
        }
    }

    /**
     * The result applies only when the bundle's payload equals the stored, non-empty one.
     * launching is reset in every case so a new launch is allowed.
     */
    void handleLoginResult(Bundle bundle) {
        String payload = bundle.getString("pld");
        String storedPayload = takeStoredPayload();
        if (!TextUtils.isEmpty(storedPayload) && TextUtils.equals(payload, storedPayload)) {
            boolean success = bundle.getBoolean("rsl");
            if (success) {
                // Expects the same encoded form UserInfo.serialize produces. An undecodable value
                // leaves the user and flags unchanged.
                UserInfo newUserInfo = UserInfo.deserialize(bundle.getString("cnd"));
                if (newUserInfo != null) {
                    userInfo = newUserInfo;
                    saveUser();
                    setLoggedIn(true);
                    notifyStatus(userInfo, LoginManager.UserStatus.Login);
                }
            } else {
                bundle.getString("msg");
            }
        }
        launching = false;
    }

    void handleLogoutResult(Bundle bundle) {
        String payload = bundle.getString("pld");
        String storedPayload = takeStoredPayload();
        if (!TextUtils.isEmpty(storedPayload) && TextUtils.equals(payload, storedPayload)) {
            boolean success = bundle.getBoolean("rsl");
            if (success) {
                // The previous user is kept so the listener learns which user logged out, while
                // the stored user is cleared.
                UserInfo loggedOutUser = userInfo;
                userInfo = null;
                saveUser();
                setLoggedIn(false);
                notifyStatus(loggedOutUser, LoginManager.UserStatus.Logout);
            } else {
                bundle.getString("msg");
            }
        }
        launching = false;
    }

    /**
     * Calls ApiClient synchronously. An existing user is updated in place, keeping subject and
     * email; otherwise a new one is built from the JSON. Any failure, or a null response, leaves
     * userInfo unchanged.
     */
    private void updateUserInfo(String accessToken) {
        try {
            String response = ApiClient.fetchUserInfo(accessToken);
            if (response != null) {
                JSONObject jsonObject = new JSONObject(response);
                if (userInfo != null) {
                    userInfo.updateFrom(jsonObject);
                } else {
                    userInfo = UserInfo.fromJson(jsonObject);
                }
                saveUser();
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Written with apply, so the value is visible in memory at once and saved to disk later.
     */
    public static void setLoggedIn(boolean value) {
        getInstance().preferences.edit().putBoolean("cnclu", value).apply();
    }

    protected UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * The JVM initializes this holder on first access, giving lazy, thread-safe creation of the
     * singleton.
     */
    private abstract static class InstanceHolder {
        static final CNCLogin instance = new CNCLogin();
    }

    protected void setListener(LoginManager.StatusListener listener) {
        if (listener != null) {
            this.listener = new WeakReference(listener);
        } else {
            this.listener = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        createdCount++;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        createdCount--;
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    /**
     * On the 0→1 transition the session is refreshed as a new session, unless the started activity
     * is LoginActivity or LogoutActivity. Later starts refresh only when tokens need it. For
     * example, returning to the app through its main screen gives startedCount 1 and calls
     * refreshSession(true).
     */
    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        if (startedCount > 0) {
            if (startedCount == 1) {
                String activityName = activity.getClass().getName();
                if (activityName.equals(LoginActivity.class.getName()) || activityName.equals(LogoutActivity.class.getName())) {
                    return;
                }
            }
            refreshSession(startedCount == 1);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    protected AuthManager getAuthManager() {
        return this.authManager;
    }

    protected String getAccessToken() {
        return authManager.getAccessToken();
    }
}
