package startup;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Holds back the first frame of the activity's content while a condition is true, so the window
 * background (the launch screen) stays up until startup is ready.
 */
public final class StartupGate {

    public interface Condition {
        boolean shouldKeep();
    }

    private final Activity activity;

    private StartupGate(Activity activity) {
        this.activity = activity;
    }

    public static StartupGate install(Activity activity) {
        return new StartupGate(activity);
    }

    public void keepWhile(Condition condition) {
        final View content = activity.findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (condition.shouldKeep()) {
                    return false;
                }
                content.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }
}
