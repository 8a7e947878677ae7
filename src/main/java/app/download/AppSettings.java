package app.download;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import app.article.Article;
import app.article.Issue;
import app.cnc.FragmentVisibility;
import app.cnc.ScreenUtils;
import app.data.DataManager;

import cz.dornetix.reflex.R;
import cz.dornetix.reflex.ui.article.ArticleActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * UI helpers: dialogs, toasts, snackbars, links, theme and start guards. One class for the helper
 * names the screens use (service./core./common.AppSettings, util.UiHelper, download.DialogHelper,
 * download.ActivityUtils, common.ActivityHelper). The preference store is data.AppSettings.
 */
public final class AppSettings {

    /** Host of the app's own web pages; links to it open inside the app. */
    private static final String OWN_HOST = "magazine.example";

    private static final List<WeakReference<Dialog>> dialogs = new ArrayList<>();

    private AppSettings() {
    }

    // region start guards

    public static boolean isAlive(Activity activity) {
        return ScreenUtils.isAlive(activity);
    }

    public static boolean canStart(Activity activity) {
        return isAlive(activity);
    }

    public static boolean canOpen(Activity activity) {
        return isAlive(activity);
    }

    public static boolean canLaunch(Activity activity) {
        return isAlive(activity);
    }

    public static boolean canOpenIssues(Activity activity) {
        return isAlive(activity);
    }

    public static boolean isActive(Activity activity) {
        return isAlive(activity);
    }

    /**
     * Actions that go to the server (posting, reporting, account requests) are allowed only
     * while the device is online; taps made offline are ignored.
     */
    public static boolean isActionAllowed() {
        return isNetworkAvailable(data.AppSettings.appContext());
    }

    public static boolean canOpenAccount() {
        return isActionAllowed();
    }

    // endregion

    // region issue purchases (default: not bought)

    /** True only when a purchase of this issue is stored (VoucherDialogs.hasPurchase). */
    public static boolean isPurchased(Issue issue) {
        return issue != null && VoucherDialogs.hasPurchase(issue, null);
    }

    public static boolean hasAccess(Issue issue) {
        return isPurchased(issue);
    }

    public static boolean canPurchase(Issue issue) {
        return isPurchased(issue);
    }

    // endregion

    // region network

    public static boolean isNetworkAvailable(Context context) {
        return FragmentVisibility.isNetworkAvailable(context);
    }

    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    /** Online: true. Offline: a toast says so and the result is false. */
    public static boolean checkConnection(Activity activity) {
        if (isNetworkAvailable(activity)) {
            return true;
        }
        showToast(R.string.error_internet_not_connected, activity);
        return false;
    }

    // endregion

    // region theme and screen

    /** Theme setting: 0 follows the system, 1 light, 2 dark. */
    public static boolean isDarkTheme(Context context) {
        int theme = data.AppSettings.getTheme();
        if (theme == 2) {
            return true;
        }
        if (theme == 1) {
            return false;
        }
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Applies the theme setting (night mode); call before super.onCreate. */
    public static void applySettings(Activity activity) {
        int theme = data.AppSettings.getTheme();
        int mode = theme == 2 ? AppCompatDelegate.MODE_NIGHT_YES
                : theme == 1 ? AppCompatDelegate.MODE_NIGHT_NO
                : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        if (AppCompatDelegate.getDefaultNightMode() != mode) {
            AppCompatDelegate.setDefaultNightMode(mode);
        }
    }

    /** Re-creates the activity so a changed theme takes effect. */
    public static void restartActivity(Activity activity) {
        if (isAlive(activity)) {
            applySettings(activity);
            activity.recreate();
        }
    }

    public static int getNavigationBarHeight(Activity activity) {
        return ScreenUtils.getNavigationBarHeight(activity);
    }

    // endregion

    // region text

    /** A title for analytics: markup removed, trimmed, never null. */
    public static String formatTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            return "";
        }
        return Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    /** Up to two initials of a name or nick, upper case ("jan novak" gives "JN"). */
    public static String getInitials(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String part : name.trim().split("\\s+")) {
            if (!part.isEmpty() && sb.length() < 2) {
                sb.appendCodePoint(part.codePointAt(0));
            }
        }
        return sb.toString().toUpperCase(Locale.getDefault());
    }

    /**
     * The article id of a link to an article of the app's web ("…/clanek/12345" or
     * "…/clanek/12345-title"), else 0.
     */
    public static int parseArticleId(String link) {
        if (TextUtils.isEmpty(link)) {
            return 0;
        }
        try {
            Uri uri = Uri.parse(link);
            String host = uri.getHost();
            if (host == null || !host.endsWith(OWN_HOST)) {
                return 0;
            }
            List<String> segments = uri.getPathSegments();
            int i = segments.indexOf("clanek");
            if (i >= 0 && i + 1 < segments.size()) {
                String segment = segments.get(i + 1);
                int end = 0;
                while (end < segment.length() && Character.isDigit(segment.charAt(end))) {
                    end++;
                }
                if (end > 0) {
                    return Integer.parseInt(segment.substring(0, end));
                }
            }
        } catch (Exception e) {
            // not an article link
        }
        return 0;
    }

    // endregion

    // region links

    public static void openUrl(String url, Context context) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.error_unknown, Toast.LENGTH_SHORT).show();
        }
    }

    public static void openExternalLink(String url, Activity activity) {
        openUrl(url, activity);
    }

    /** Links to the app's own web open in an in-app browser tab; others are not handled here. */
    public static boolean openInternalLink(String url, Activity activity) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null || !host.endsWith(OWN_HOST)) {
            return false;
        }
        try {
            new CustomTabsIntent.Builder().build().launchUrl(activity, uri);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** A VIEW intent (deep link): article links open the article. Returns whether it was handled. */
    public static boolean openLink(String url, Activity activity) {
        int articleId = parseArticleId(url);
        if (articleId > 0) {
            ArticleActivity.openArticle(new Article(articleId), activity);
            return true;
        }
        return false;
    }

    public static void openContact(Activity activity) {
        ScreenUtils.openFeedback(activity);
    }

    public static void openStorePage(Activity activity) {
        ScreenUtils.openStoreListing(activity.getPackageName(), activity);
    }

    // endregion

    // region toasts and snackbars

    public static void showToast(int textId, Activity activity) {
        ScreenUtils.showToast(textId, activity);
    }

    public static void showSnackbar(String message, CoordinatorLayout layout) {
        if (layout != null && !TextUtils.isEmpty(message)) {
            Snackbar.make(layout, message, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * An error page of a list: the message of the error code as a toast. True when it was shown,
     * so the caller does not show it again.
     */
    public static boolean showMessage(int errorCode, Fragment fragment) {
        if (errorCode == 0 || fragment == null || !fragment.isAdded() || fragment.getContext() == null) {
            return false;
        }
        String message = DataManager.getErrorMessage(errorCode, fragment.getContext());
        if (TextUtils.isEmpty(message)) {
            return false;
        }
        Toast.makeText(fragment.getContext(), message, Toast.LENGTH_LONG).show();
        return true;
    }

    // endregion

    // region dialogs

    private static void track(Dialog dialog) {
        synchronized (dialogs) {
            dialogs.add(new WeakReference<>(dialog));
        }
    }

    /** Dismisses every dialog shown through this class that is still open. */
    public static void clearDialogs() {
        synchronized (dialogs) {
            for (WeakReference<Dialog> ref : dialogs) {
                Dialog dialog = ref.get();
                if (dialog != null && dialog.isShowing()) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        // its window is gone already
                    }
                }
            }
            dialogs.clear();
        }
    }

    private static boolean canShow(Context context) {
        return context != null && (!(context instanceof Activity) || isAlive((Activity) context));
    }

    /** A non-cancelable spinner dialog; the caller shows and dismisses it. */
    public static Dialog createLoadingDialog(Context context) {
        ProgressBar progress = new ProgressBar(context);
        int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
        progress.setPadding(pad, pad, pad, pad);
        Dialog dialog = new AlertDialog.Builder(context).setView(progress).setCancelable(false).create();
        dialog.setCanceledOnTouchOutside(false);
        track(dialog);
        return dialog;
    }

    /** A non-cancelable spinner with the "loading" text. */
    public static Dialog createProgressDialog(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        int pad = (int) (24 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        layout.setGravity(android.view.Gravity.CENTER_VERTICAL);
        layout.addView(new ProgressBar(activity));
        TextView text = new TextView(activity);
        text.setText(R.string.progress_loading);
        text.setPadding(pad, 0, 0, 0);
        layout.addView(text);
        Dialog dialog = new AlertDialog.Builder(activity).setView(layout).setCancelable(false).create();
        dialog.setCanceledOnTouchOutside(false);
        track(dialog);
        return dialog;
    }

    /**
     * A dialog with up to two buttons whose actions get the pressed button view. A button with
     * no text is left out; every button closes the dialog before its action runs.
     */
    public static Dialog showDialog(String title, String message, String positive, View.OnClickListener positiveAction,
                                    String negative, View.OnClickListener negativeAction, Context context) {
        if (!canShow(context)) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        if (!TextUtils.isEmpty(positive)) {
            builder.setPositiveButton(positive, null);
        }
        if (!TextUtils.isEmpty(negative)) {
            builder.setNegativeButton(negative, null);
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        bindButton(dialog, AlertDialog.BUTTON_POSITIVE, positiveAction);
        bindButton(dialog, AlertDialog.BUTTON_NEGATIVE, negativeAction);
        track(dialog);
        return dialog;
    }

    private static void bindButton(AlertDialog dialog, int which, View.OnClickListener action) {
        Button button = dialog.getButton(which);
        if (button != null) {
            button.setOnClickListener(v -> {
                dialog.dismiss();
                if (action != null) {
                    action.onClick(v);
                }
            });
        }
    }

    private static String text(Context context, int id) {
        return id != 0 ? context.getString(id) : null;
    }

    public static Dialog showConfirmDialog(String title, String message, String positive, View.OnClickListener positiveAction,
                                           String negative, View.OnClickListener negativeAction, Activity activity) {
        return showDialog(title, message, positive, positiveAction, negative, negativeAction, activity);
    }

    public static Dialog showConfirmDialog(int title, int message, int positive, View.OnClickListener positiveAction,
                                           int negative, View.OnClickListener negativeAction, Activity activity) {
        return showDialog(text(activity, title), text(activity, message), text(activity, positive), positiveAction,
                text(activity, negative), negativeAction, activity);
    }

    public static Dialog showErrorDialog(int title, int message, int positive, View.OnClickListener positiveAction,
                                         int negative, View.OnClickListener negativeAction, Activity activity) {
        return showConfirmDialog(title, message, positive, positiveAction, negative, negativeAction, activity);
    }

    /** A message with an OK button. */
    public static Dialog showDialog(String title, String message, Context context) {
        return showDialog(title, message, context.getString(R.string.btn_ok), null, null, null, context);
    }

    public static Dialog showErrorDialog(String title, String message, Context context) {
        return showDialog(title, message, context);
    }

    public static Dialog showMessage(String title, String message, Activity activity) {
        return showDialog(title, message, activity);
    }

    public static Dialog showSyncResult(String title, String message, Activity activity) {
        return showDialog(title, message, activity);
    }

    public static Dialog showInfoDialog(int title, int message, Activity activity) {
        return showDialog(text(activity, title), text(activity, message), activity);
    }

    /** A message whose OK button runs the action. */
    public static Dialog showAlert(String title, String message, View.OnClickListener action, Context context) {
        return showDialog(title, message, context.getString(R.string.btn_ok), action, null, null, context);
    }

    /** An error of a numbered operation: the code in the title, the message below. */
    public static Dialog showErrorMessage(int code, String message, Activity activity) {
        return showDialog(activity.getString(R.string.error_code, code), message, activity);
    }

    public static Dialog showError(int code, String message, Activity activity) {
        return showErrorMessage(code, message, activity);
    }

    /** Device, version and push facts for support, shown on the version row of the settings. */
    public static Dialog showDebugInfo(Context context) {
        String text = "Version: " + ScreenUtils.getAppVersion(context)
                + "\nDevice: " + ScreenUtils.getDeviceId(context)
                + "\nPush: " + data.AppSettings.getPushToken()
                + "\nDeveloper mode: " + data.AppSettings.isDeveloperMode();
        return showDialog(context.getString(R.string.title_version_info), text, context);
    }

    // endregion
}
