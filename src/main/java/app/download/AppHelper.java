package app.download;

import android.app.Activity;
import android.view.View;

import app.cnc.ScreenUtils;

import android.app.Application;

/**
 * Store and link helpers of the version gate and the termination notice.
 */
public final class AppHelper {

    private AppHelper() {
    }

    /** Nothing to set up: the helpers below take the activity they act on. */
    public static void init(Application application) {
    }

    /** The store page of this app. */
    public static void openStore(Activity activity) {
        ScreenUtils.openStoreListing(activity.getPackageName(), activity);
    }

    /** A page given by the version data (stored terms) instead of the store. */
    public static void openCustomUrl(String url, Activity activity) {
        ScreenUtils.openUrl(url, activity);
    }

    /**
     * The notice that issues can no longer be bought in the app is shown on every request from
     * a live screen.
     */
    public static boolean shouldShowTerminate(Activity activity) {
        return ScreenUtils.isAlive(activity);
    }

    /**
     * A dialog whose first button (text positive, or OK when null) runs positiveAction and whose
     * second button (text negative, if any) runs negativeAction; both close it.
     */
    public static void showDialog(String positive, String title, String message, View.OnClickListener positiveAction,
                                  String negative, View.OnClickListener negativeAction, Activity activity) {
        AppSettings.showDialog(title, message, positive != null ? positive : activity.getString(android.R.string.ok),
                positiveAction, negative, negativeAction, activity);
    }
}
