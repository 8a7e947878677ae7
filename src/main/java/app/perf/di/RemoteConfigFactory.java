/*
 * Provider for the RemoteConfigManager that PerfModule.getRemoteConfigManager returns, passed
 * through Preconditions.checkProvidesResult and cast. get calls the static
 * provideRemoteConfigManager with the module bound at construction, repeating the lookup each
 * time.
 */
package app.perf.di;

import app.di.Preconditions;
import app.inject.Provider;

import com.google.firebase.perf.config.RemoteConfigManager;

public final class RemoteConfigFactory implements Provider {
    private final PerfModule module;

    public RemoteConfigFactory(PerfModule module) {
        this.module = module;
    }

    public static RemoteConfigFactory create(PerfModule module) {
        return new RemoteConfigFactory(module);
    }

    public static RemoteConfigManager provideRemoteConfigManager(PerfModule module) {
        return (RemoteConfigManager) Preconditions.checkProvidesResult(module.getRemoteConfigManager());
    }

    @Override
    public RemoteConfigManager get() {
        return provideRemoteConfigManager(this.module);
    }
}
