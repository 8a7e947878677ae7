package data;

import android.content.Context;
import android.content.SharedPreferences;

import cz.dornetix.reflex.App;

/**
 * The app's preference store (one SharedPreferences file "app_settings"). The settings screen
 * writes it; readers elsewhere ask for the same values under the names they use
 * (app.data.AppSettings, data.Preferences and data.ViewSettings callers point here).
 */
public final class AppSettings {

    private static final String PREFS = "app_settings";

    private static final String KEY_THEME = "pref_theme";
    private static final String KEY_FONT = "pref_font";
    private static final String KEY_QUALITY = "pref_video_quality";
    private static final String KEY_SOFTKEYS = "pref_softkeys";
    private static final String KEY_BACKLIGHT = "pref_backlight";
    private static final String KEY_CONTINUE = "pref_continue";
    private static final String KEY_EFFECTS = "pref_effects";
    private static final String KEY_NOTIFICATIONS = "pref_notifications";
    private static final String KEY_OLD_ISSUES = "pref_old_issues";
    private static final String KEY_DEVELOPER = "developer_mode";
    private static final String KEY_INFO_SHOWN = "info_shown";
    private static final String KEY_PUSH_TOKEN = "push_token";
    private static final String KEY_TOKEN_REGISTERED = "push_registered";
    private static final String KEY_ONBOARDING = "onboarding_state";
    private static final String KEY_RATING_LEVEL = "rating_level";
    private static final String KEY_RATING_SHOWN_AT = "rating_shown_at";
    private static final String KEY_LAST_VERSION = "last_version";
    private static final String KEY_OFFLINE_NOTICE = "offline_notice_shown";

    /** Font index 2 is the 100 % size of ArticlePageView.FONT_SIZES (0..4). */
    private static final int DEFAULT_FONT = 2;

    private AppSettings() {
    }

    private static SharedPreferences prefs() {
        return appContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The application context for the stores of this area: the process's App instance. */
    public static Context appContext() {
        return App.getInstance();
    }

    private static int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    private static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    private static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    private static void putBoolean(String key, Boolean value) {
        prefs().edit().putBoolean(key, value != null && value).apply();
    }

    // region settings screen

    /** Index into the theme entries: 0 follows the system, 1 light, 2 dark. */
    public static int getTheme() {
        return getInt(KEY_THEME, 0);
    }

    public static void setTheme(int theme) {
        putInt(KEY_THEME, theme);
    }

    public static int getFont() {
        return getInt(KEY_FONT, DEFAULT_FONT);
    }

    public static void setFont(int font) {
        putInt(KEY_FONT, font);
    }

    /** Preferred video height (ArticleSource.QUALITIES), 0 = automatic. */
    public static int getQuality() {
        return getInt(KEY_QUALITY, 0);
    }

    public static void setQuality(int quality) {
        putInt(KEY_QUALITY, quality);
    }

    public static boolean isDeveloperMode() {
        return getBoolean(KEY_DEVELOPER, false);
    }

    public static void setDeveloperMode(boolean value) {
        putBoolean(KEY_DEVELOPER, value);
    }

    public static boolean isNotificationsEnabled() {
        return getBoolean(KEY_NOTIFICATIONS, true);
    }

    public static void setNotificationsEnabled(boolean value) {
        putBoolean(KEY_NOTIFICATIONS, value);
    }

    public static boolean isSoftKeys() {
        return getBoolean(KEY_SOFTKEYS, false);
    }

    public static void setSoftKeys(Boolean value) {
        putBoolean(KEY_SOFTKEYS, value);
    }

    public static boolean isBacklight() {
        return getBoolean(KEY_BACKLIGHT, false);
    }

    public static void setBacklight(Boolean value) {
        putBoolean(KEY_BACKLIGHT, value);
    }

    public static boolean isContinueReading() {
        return getBoolean(KEY_CONTINUE, true);
    }

    public static void setContinueReading(Boolean value) {
        putBoolean(KEY_CONTINUE, value);
    }

    public static boolean isEffects() {
        return getBoolean(KEY_EFFECTS, true);
    }

    public static void setEffects(Boolean value) {
        putBoolean(KEY_EFFECTS, value);
    }

    public static boolean isOldIssues() {
        return getBoolean(KEY_OLD_ISSUES, false);
    }

    public static void setOldIssues(Boolean value) {
        putBoolean(KEY_OLD_ISSUES, value);
    }

    public static boolean isInfoShown() {
        return getBoolean(KEY_INFO_SHOWN, false);
    }

    public static void setInfoShown(boolean value) {
        putBoolean(KEY_INFO_SHOWN, value);
    }

    // endregion

    // region readers under other names

    /** pref_backlight: keep the screen on while reading print issues. */
    public static boolean keepScreenOn() {
        return isBacklight();
    }

    public static int getPreferredVideoQuality() {
        return getQuality();
    }

    /** The article text size index, the same value as the font setting. */
    public static int getTextSize() {
        return getFont();
    }

    public static void setTextSize(int size) {
        setFont(size);
    }

    /** pref_effects drives the parallax of article headers and the gallery scroll effect. */
    public static boolean isParallaxEnabled() {
        return isEffects();
    }

    public static boolean isScrollEffectEnabled() {
        return isEffects();
    }

    /** pref_old_issues: old downloaded issues are deleted when the app goes to the background. */
    public static boolean shouldPreloadLayout() {
        return isOldIssues();
    }

    public static boolean isAppNotificationEnabled() {
        return isNotificationsEnabled();
    }

    /** An in-app purchase receipt (purchase JSON) kept for the product; see app.data.PurchaseStore. */
    public static void storeReceipt(String productId, String receipt) {
        app.data.PurchaseStore.savePurchase(productId, receipt);
    }

    // endregion

    // region push token

    public static String getPushToken() {
        return prefs().getString(KEY_PUSH_TOKEN, null);
    }

    public static void savePushToken(String token) {
        prefs().edit().putString(KEY_PUSH_TOKEN, token).apply();
    }

    public static boolean isRegisteredOnServer() {
        return getBoolean(KEY_TOKEN_REGISTERED, false);
    }

    public static void setTokenRegistered(boolean value) {
        putBoolean(KEY_TOKEN_REGISTERED, value);
    }

    // endregion

    // region onboarding, rating and notices (data.Preferences callers)

    /** 0 not shown, 1 shown but not finished, 2 finished. */
    public static void setOnboardingState(int state) {
        putInt(KEY_ONBOARDING, state);
    }

    public static int getIntroState() {
        return getInt(KEY_ONBOARDING, 0);
    }

    /** The drawer offers the intro again while it has not been finished. */
    public static boolean isIntroEnabled() {
        return getIntroState() != 2;
    }

    public static int getRatingLevel() {
        return getInt(KEY_RATING_LEVEL, 0);
    }

    public static void setRatingLevel(int level) {
        putInt(KEY_RATING_LEVEL, level);
    }

    public static long getRatingShownAt() {
        return prefs().getLong(KEY_RATING_SHOWN_AT, 0L);
    }

    public static void setRatingShownAt(long time) {
        prefs().edit().putLong(KEY_RATING_SHOWN_AT, time).apply();
    }

    public static void setLastVersion(int version) {
        putInt(KEY_LAST_VERSION, version);
    }

    public static boolean isOfflineNoticeShown() {
        return getBoolean(KEY_OFFLINE_NOTICE, false);
    }

    public static void setOfflineNoticeShown(boolean value) {
        putBoolean(KEY_OFFLINE_NOTICE, value);
    }

    // endregion
}
