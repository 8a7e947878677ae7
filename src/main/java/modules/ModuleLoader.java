package modules;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cz.dornetix.reflex.App;

/**
 * Start step that hooks the app into the activity lifecycle: the resumed screen's class name is
 * kept in App (onTrimMemory skips cleanup while an article or issue screen is in front).
 */
public final class ModuleLoader {

    private ModuleLoader() {
    }

    public static void init(App app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                App.setCurrentActivityName(activity.getClass().getName());
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
