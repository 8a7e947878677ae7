package subscription;

import android.app.Activity;

import app.cnc.ScreenUtils;
import cz.dornetix.reflex.ui.purchase.PurchaseActivity;

/**
 * The subscription offer shown to a reader without a subscription once home has loaded: the
 * purchase screen opens at most once per app run.
 */
public class SubscriptionScreen {

    private static boolean shownThisRun;

    private final Activity activity;
    private boolean due;

    private SubscriptionScreen(Activity activity) {
        this.activity = activity;
    }

    public static SubscriptionScreen create(Activity activity) {
        return new SubscriptionScreen(activity);
    }

    /** Decides whether the offer is due: not yet shown in this run and the screen still alive. */
    public SubscriptionScreen prepare() {
        due = !shownThisRun && ScreenUtils.isAlive(activity);
        return this;
    }

    public void show() {
        if (due) {
            shownThisRun = true;
            due = false;
            PurchaseActivity.openScreen(activity);
        }
    }
}
