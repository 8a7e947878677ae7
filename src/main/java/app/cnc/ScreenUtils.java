/*
 * Static helpers grouped by region: screen sizes and system bar heights, the device class derived
 * from the smallest width in dp, a per-install id, activity-alive checks, recursive file delete
 * and size, and intents that open URLs, apps, store pages, mail and settings. Many public methods
 * are aliases that call one implementation, for example the five activity checks that all return
 * isAlive. Starting an activity goes through one private start method, which refuses dead
 * activities and treats a missing handler as a failure.
 */
package app.cnc;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Device and screen facts, activity-alive checks, file, intent and pending-intent helpers.
 */
public final class ScreenUtils {

    /** Marker the content server puts into an article body that is cut by the paywall. */
    private static final String LOCK_MARKER = "<!--cnc-lock-->";

    private ScreenUtils() {
    }

    // region screen

    private static DisplayMetrics metrics(Context context) {
        // Pixel values follow the current configuration, so the width and height change when the
        // device rotates.
        return context.getResources().getDisplayMetrics();
    }

    public static int getScreenWidth(Context context) {
        return metrics(context).widthPixels;
    }

    /**
     * Alias of getScreenWidth, as is getContentWidth; neither subtracts any margin or bar.
     */
    public static int getDisplayWidth(Context context) {
        return getScreenWidth(context);
    }

    public static int getContentWidth(Context context) {
        return getScreenWidth(context);
    }

    public static int getScreenHeight(Context context) {
        return metrics(context).heightPixels;
    }

    /**
     * Width in dp from the configuration, unlike the pixel widths above; it changes with
     * orientation, while smallestScreenWidthDp does not.
     */
    public static int getScreenWidthDp(Context context) {
        return context.getResources().getConfiguration().screenWidthDp;
    }

    private static int smallestWidthDp(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp;
    }

    /** The density multiplier rounded down (1 = mdpi, 2 = xhdpi, 3 = xxhdpi ...). */
    public static int getDensity(Context context) {
        // Example: densities 1.5 and 2.625 cast down to 1 and 2.
        return (int) metrics(context).density;
    }

    private static int systemDimen(Context context, String name) {
        // getIdentifier returns 0 when the platform has no such dimen, so the height falls back to
        // 0.
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getStatusBarHeight(Context context) {
        return systemDimen(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return systemDimen(context, "navigation_bar_height");
    }

    public static int getActionBarHeight(Context context) {
        TypedValue value = new TypedValue();
        // The theme's actionBarSize is converted from its complex dimension to pixels with the
        // current metrics; an unresolved attribute gives 0.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true))
            return TypedValue.complexToDimensionPixelSize(value.data, metrics(context));
        return 0;
    }

    /** A visible height below this means the soft keyboard covers the screen. */
    public static int getKeyboardThreshold(Activity activity) {
        // Integer arithmetic multiplies before it divides: a height of 2001 gives 6003 / 4 = 1500.
        return getScreenHeight(activity) * 3 / 4;
    }

    // endregion

    // region device

    public static boolean isTablet(Context context) {
        // Thresholds on the smallest width in dp: below 360 is small, below 600 is a phone, 600 to
        // 719 is a small tablet, and 720 and up is a tablet; isLargeScreen covers both tablet
        // ranges.
        return smallestWidthDp(context) >= 720;
    }

    public static boolean isSmallTablet(Context context) {
        int sw = smallestWidthDp(context);
        return sw >= 600 && sw < 720;
    }

    public static boolean isPhone(Context context) {
        return smallestWidthDp(context) < 600;
    }

    public static boolean isLargeScreen(Context context) {
        return smallestWidthDp(context) >= 600;
    }

    public static boolean isSmallScreen(Context context) {
        return smallestWidthDp(context) < 360;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isWideScreen(Context context) {
        // Uses the current width, not the smallest, so a phone held in landscape with 640 dp of
        // width counts as wide here while isPhone still holds.
        return getScreenWidthDp(context) >= 600;
    }

    public static boolean isSingleColumn(Context context) {
        return !isWideScreen(context);
    }

    public static boolean isTabletLandscape(Context context) {
        return isLargeScreen(context) && isLandscape(context);
    }

    public static boolean isTabletPortrait(Context context) {
        return isLargeScreen(context) && !isLandscape(context);
    }

    /** Two print pages side by side: a large screen held in landscape. */
    public static boolean isDoublePage(Context context) {
        return isTabletLandscape(context);
    }

    public static boolean isTv(Context context) {
        UiModeManager ui = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return ui != null && ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /** 128 TV, 127 large tablet, 4 tablet, 3 phone, 2 small phone. */
    public static int getDeviceType(Context context) {
        // TV mode wins before any width is checked. Examples: a smallest width of 320 gives 2, 411
        // gives 3, 600 gives 4 and 800 gives 127.
        if (isTv(context)) return 128;
        int sw = smallestWidthDp(context);
        if (sw >= 720) return 127;
        if (sw >= 600) return 4;
        return sw >= 360 ? 3 : 2;
    }

    /** An id made once per installation and kept in the preferences. */
    public static synchronized String getDeviceId(Context context) {
        // Synchronized so that two first calls cannot make two ids; apply updates the in-memory
        // preferences at once and writes to disk later.
        SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        return id;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // A lookup failure gives "" rather than an exception.
            return "";
        }
    }

    // endregion

    // region activity and state

    public static boolean isAlive(Activity activity) {
        // Null, finishing and destroyed activities all count as not alive.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isActivityAlive(Activity activity) {
        return isAlive(activity);
    }

    public static boolean isActivityValid(Activity activity) {
        return isAlive(activity);
    }

    public static boolean isActivityRunning(Activity activity) {
        return isAlive(activity);
    }

    public static boolean isActive(Activity activity) {
        return isAlive(activity);
    }

    public static boolean isPlaybackAvailable(Activity activity) {
        return isAlive(activity);
    }

    public static boolean isRestricted(Context context) {
        return context.isRestricted();
    }

    public static boolean isInteractive(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // True while the device is interactive (screen on); a missing service gives false.
        return pm != null && pm.isInteractive();
    }

    public static boolean isNetworkAvailable(Context context) {
        return FragmentVisibility.isNetworkAvailable(context);
    }

    public static boolean isInternetConnected(Context context) {
        return FragmentVisibility.isNetworkAvailable(context);
    }

    public static boolean hasLockedContent(String content) {
        // A null body counts as not locked.
        return content != null && content.contains(LOCK_MARKER);
    }

    // endregion

    // region files

    /** Deletes a file, or a directory with everything in it. */
    public static boolean deleteRecursively(File file) {
        // The result is only that of the final delete of the given file, and failures on children
        // are not reported, though a directory with a surviving child fails to delete itself.
        if (file == null || !file.exists())
            return false;
        // listFiles returns null for a plain file, so only directories recurse.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteRecursively(child);
        return file.delete();
    }

    public static boolean deleteDir(File file) {
        return deleteRecursively(file);
    }

    public static boolean deleteDirectory(File file) {
        return deleteRecursively(file);
    }

    public static boolean deleteFile(File file) {
        return deleteRecursively(file);
    }

    public static long getDirSize(File file) {
        if (file == null || !file.exists())
            return 0;
        File[] children = file.listFiles();
        // A plain file returns its own length; an empty directory sums to 0.
        if (children == null)
            return file.length();
        long size = 0;
        for (File child : children)
            size += getDirSize(child);
        return size;
    }

    public static long calcDirSize(File file) {
        return getDirSize(file);
    }

    /** Bytes as "512 B", "12.3 kB", "4.5 MB". */
    public static String formatSize(long bytes) {
        // Examples: 1000 gives "1000 B", 1536 gives "1.5 kB" and 5242880 gives "5.0 MB"; the
        // default locale may print a comma instead, as in "1,5 kB".
        if (bytes < 1024)
            return bytes + " B";
        if (bytes < 1024 * 1024)
            return String.format(Locale.getDefault(), "%.1f kB", bytes / 1024.0);
        return String.format(Locale.getDefault(), "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Both aliases widen the int to long and format it the same way.
     */
    public static String formatValue(int bytes) {
        return formatSize(bytes);
    }

    public static String formatStatus(int bytes) {
        return formatSize(bytes);
    }

    // endregion

    // region intents

    public static PendingIntent createPendingIntent(Context context, int requestCode, Intent intent, int flags) {
        // FLAG_IMMUTABLE is always added to the caller's flags, so the receiver cannot fill in the
        // wrapped intent.
        return PendingIntent.getActivity(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    public static PendingIntent getActivityPendingIntent(Context context, int requestCode, Intent intent, int flags) {
        return createPendingIntent(context, requestCode, intent, flags);
    }

    private static boolean start(Intent intent, Activity activity) {
        // A dead activity returns false without a try; ActivityNotFoundException also returns
        // false, while any other exception propagates.
        if (!isAlive(activity))
            return false;
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static void openExternally(Uri uri, Activity activity) {
        // The boolean from start is dropped, so callers of these openers are not told of a
        // failure.
        start(new Intent(Intent.ACTION_VIEW, uri), activity);
    }

    public static void openUrl(String url, Activity activity) {
        if (url != null)
            openExternally(Uri.parse(url), activity);
    }

    /** The store page of a package, through the store's market: scheme. */
    public static void openStoreListing(String packageName, Activity activity) {
        openUrl("market://details?id=" + packageName, activity);
    }

    /** Opens the installed app, or the given page (its store page) when it is not installed. */
    public static void openApp(String packageName, String fallbackUrl, Activity activity) {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        // getLaunchIntentForPackage gives null when the package is absent or has no launcher
        // entry; then, or when starting fails, the given page opens, and without one the market
        // listing opens.
        if (launch == null || !start(launch, activity)) {
            if (fallbackUrl != null) openUrl(fallbackUrl, activity);
            else openStoreListing(packageName, activity);
        }
    }

    /** The store page where the subscription of a product is managed (Play's subscription deep link). */
    public static void openSubscriptions(String packageName, String productId, Activity activity) {
        // The sku parameter is left out when productId is null.
        openUrl("https://play.google.com/store/account/subscriptions?package=" + packageName
                + (productId != null ? "&sku=" + productId : ""), activity);
    }

    public static void openFeedback(Activity activity) {
        // A mailto: URI with no address lets the user pick the recipient; the subject carries the
        // app label, the version, the Android release and the model.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getApplicationInfo().loadLabel(activity.getPackageManager())
                + " " + getAppVersion(activity) + " (Android " + Build.VERSION.RELEASE + ", " + Build.MODEL + ")");
        start(intent, activity);
    }

    public static void openNotificationSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        // Devices without the notification settings screen fall back to the app's details screen.
        if (!start(intent, activity))
            start(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName())), activity);
    }

    public static void showToast(int textId, Activity activity) {
        if (isAlive(activity))
            Toast.makeText(activity, textId, Toast.LENGTH_SHORT).show();
    }

    // endregion

    /** Every descendant of the group that is of the given type, depth first. */
    public static <T> List<T> findChildrenOfType(ViewGroup group, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Pre-order: a matching group comes before its own descendants. Example: children A (a
        // group holding B) and C, all matching, give A, B, C.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof ViewGroup)
                found.addAll(findChildrenOfType((ViewGroup) child, type));
        }
        return found;
    }
}
