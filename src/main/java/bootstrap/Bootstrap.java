package bootstrap;

import cz.dornetix.reflex.App;

/**
 * First step of the app's start, before any service. Nothing in this tree needs a process-wide
 * setting made before Crashlytics, so it sets up nothing.
 */
public final class Bootstrap {

    private Bootstrap() {
    }

    public static void init(App app) {
    }
}
