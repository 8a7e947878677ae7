// Stand-in for Firebase Performance's RemoteConfigManager (not served by any registry): only the process-wide
// instance that app.perf.di hands out; it holds no settings.
package com.google.firebase.perf.config;

public class RemoteConfigManager {

    private static final RemoteConfigManager INSTANCE = new RemoteConfigManager();

    private RemoteConfigManager() {
    }

    public static RemoteConfigManager getInstance() {
        return INSTANCE;
    }
}
