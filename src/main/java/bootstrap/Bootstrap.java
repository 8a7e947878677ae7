package bootstrap;

import androidx.appcompat.app.AppCompatDelegate;

import cz.dornetix.reflex.App;

/**
 * First step of the app's start, before any service: process-wide UI defaults.
 */
public final class Bootstrap {

    private Bootstrap() {
    }

    public static void init(App app) {
        // The drawer, menus and cards use vector icons, also inside other drawables.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
}
