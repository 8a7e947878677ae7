// Stand-in for Firebase Performance's ConfigResolver (not served by any registry): only the process-wide
// instance that app.perf.di hands out; it holds no settings.
package com.google.firebase.perf.config;

public class ConfigResolver {

    private static final ConfigResolver INSTANCE = new ConfigResolver();

    private ConfigResolver() {
    }

    public static ConfigResolver getInstance() {
        return INSTANCE;
    }
}
