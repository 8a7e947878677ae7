package modules;

import cz.dornetix.reflex.App;

/**
 * Start step before login and the data services. The screens report themselves to App on resume
 * (App.setCurrentActivityName), so there is nothing of this tree's own to load here.
 */
public final class ModuleLoader {

    private ModuleLoader() {
    }

    public static void init(App app) {
    }
}
