/*
 * Application entry point that starts the app's services in a fixed order when the process starts.
 * It keeps screen metrics and the current activity's name in static fields for other code, and
 * updates analytics and voucher handling on login status changes. On memory trim it clears the
 * image cache and, once the UI is hidden, starts cleanup on background threads unless certain
 * reading screens are current.
 */
package cz.dornetix.reflex;

import app.cnc.AdLifecycleObserver;
import app.cnc.CncUtils;
import app.cnc.ApiRequest;
import app.cnc.FragmentVisibility;
import app.cnc.ImageCache;
import app.cnc.ScreenUtils;

import data.AppSettings;
import app.data.DataManager;

import app.download.Analytics;
import app.download.AppConfig;
import app.download.AppHelper;
import app.download.VoucherDialogs;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.util.DisplayMetrics;

import bootstrap.Bootstrap;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cz.dornetix.login.LoginManager;
import cz.dornetix.login.UserInfo;
import cz.dornetix.reflex.ui.article.ArticleActivity;
import cz.dornetix.reflex.ui.issue.IssueActivity;
import cz.dornetix.reflex.ui.issue.IssueListActivity;
import cz.dornetix.reflex.ui.issue.PrintActivity;

import java.util.Map;

import modules.ModuleLoader;

import app.billing.ReceiptManager;

public class App extends Application implements LoginManager.StatusListener {
    /**
     * Null until onCreate runs.
     */
    private static App INSTANCE;
    private static boolean isCompactScreen;
    private static int deviceWidth;
    /**
     * Set from outside through setCurrentActivityName. onTrimMemory compares it with activity
     * class names to decide which cleanup may run.
     */
    private static String currentActivityName;

    public static App getInstance() {
        return INSTANCE;
    }

    public static int getDeviceWidth() {
        return deviceWidth;
    }

    public static boolean isCompactScreen() {
        return isCompactScreen;
    }

    private void initPush() {
        VoucherDialogs.showDialog(this);
    }

    private Map getProductMap() {
        return CncUtils.getAuthHeaders(this);
    }

    private void deleteExpiredFiles() {
        DataManager.getIssueCache().deleteExpiredFiles(this);
    }

    public static void setCurrentActivityName(String currentActivityName) {
        App.currentActivityName = currentActivityName;
    }

    public static void setDeviceWidth(int width) {
        deviceWidth = width;
    }

    @Override // cz.dornetix.login.LoginManager.StatusListener
    public void onStatusChanged(UserInfo userInfo, LoginManager.UserStatus status) {
        // Analytics user id and login state are refreshed on every status change, before the
        // status-specific branches.
        Analytics.setUserId(LoginManager.getUserId());
        Analytics.setLoggedIn(LoginManager.isLoggedIn());
        // Both voucher calls need the user's email, so a null userInfo skips them.
        if (status == LoginManager.UserStatus.Login && userInfo != null) {
            VoucherDialogs.redeemCode(userInfo.getEmail(), this);
        }
        if (status == LoginManager.UserStatus.Logout && userInfo != null) {
            VoucherDialogs.activateCode(userInfo.getEmail(), this);
        }
    }

    public void updateScreenInfo(Activity activity) {
        deviceWidth = ScreenUtils.getScreenWidth(activity);
        boolean largeScreen = ScreenUtils.isLargeScreen(activity);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Compact means density at most 320 dpi, and exactly 320 only on a large screen. Examples:
        // 240 dpi is compact; 320 dpi on a large screen is compact, on a smaller one it is not;
        // 480 dpi never is.
        isCompactScreen = displayMetrics.densityDpi <= 320 && (largeScreen || displayMetrics.densityDpi < 320);
    }

    @Override // android.app.Application
    public void onCreate() {
        super.onCreate();
        // Set right after super, so getInstance already works in the init calls below.
        INSTANCE = this;
        Bootstrap.init(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        FirebaseCrashlytics.getInstance().setUserId(ScreenUtils.getAppVersion(this));
        ModuleLoader.init(this);
        LoginManager.configure(this, false);
        // Configured first, then this app is attached as the status listener.
        LoginManager.attach(this);
        ApiRequest.init(this);
        Analytics.init(this);
        AppConfig.init(this);
        AdLifecycleObserver.initialize(this);
        ImageCache.init(this, new ImageCache.CacheOptions().setRegisterLifecycle(false));
        DataManager.init(this);
        // initPush and getProductMap are passed as callbacks for ReceiptManager to call.
        ReceiptManager.init(this, "reflex_gp", this::initPush, this::getProductMap);
        CncUtils.syncPromoVersion(this);
        CncUtils.checkVersionAsync("cz.ringieraxelspringer.reflexgoogle", 96, this);
        AppHelper.init(this);
    }

    @Override // android.app.Application, android.content.ComponentCallbacks2
    public void onTrimMemory(int level) {
        // When memory is running low or critical, only the in-memory image cache is dropped.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            ImageCache.clearMemory();
        }
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            // Article and image cache cleanup runs only when the notifier is idle, a network is
            // available and ArticleActivity isn't current.
            if (!DataManager.getNotifier().isRunning() && FragmentVisibility.isNetworkAvailable(this) && !ArticleActivity.class.getName().equals(currentActivityName)) {
                // A fresh thread per trim keeps the cleanup off the main thread; it ends with the cleanup.
                new Thread(() -> DataManager.getArticleStore().clearCache()).start();
                ImageCache.startCleanup();
            }
            // Expired issue files are deleted on their own thread, only when the preload setting
            // is on and none of the three issue screens is current.
            if (AppSettings.shouldPreloadLayout() && !IssueListActivity.class.getName().equals(currentActivityName) && !IssueActivity.class.getName().equals(currentActivityName) && !PrintActivity.class.getName().equals(currentActivityName)) {
                new Thread(this::deleteExpiredFiles).start();
            }
        }
        super.onTrimMemory(level);
    }
}
