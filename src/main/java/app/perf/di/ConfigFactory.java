/*
 * Provider for the ConfigResolver that PerfModule.getConfig returns, passed through
 * Preconditions.checkProvidesResult and cast. get calls the static provideConfig with the module
 * bound at construction.
 */
package app.perf.di;

import app.di.Preconditions;
import app.inject.Provider;

import com.google.firebase.perf.config.ConfigResolver;

public final class ConfigFactory implements Provider {

    private final PerfModule module;

    public ConfigFactory(PerfModule module) {
        this.module = module;
    }

    public static ConfigFactory create(PerfModule module) {
        return new ConfigFactory(module);
    }

    public static ConfigResolver provideConfig(PerfModule module) {
        return (ConfigResolver) Preconditions.checkProvidesResult(module.getConfig());
    }

    @Override
    public ConfigResolver get() {
        return provideConfig(this.module);
    }

}
