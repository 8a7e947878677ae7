/*
 * Provider for the AppDependency held by PerfModule, passed through
 * Preconditions.checkProvidesResult and cast. get calls the static provideFirstDependency with the
 * module bound at construction, so each call reads the module again.
 */
package app.perf.di;

import app.di.Preconditions;
import app.core.AppDependency;
import app.inject.Provider;

public final class FirstDependencyFactory implements Provider {

    private final PerfModule module;

    public FirstDependencyFactory(PerfModule module) {
        this.module = module;
    }

    public static FirstDependencyFactory create(PerfModule module) {
        return new FirstDependencyFactory(module);
    }

    public static AppDependency provideFirstDependency(PerfModule module) {
        return (AppDependency) Preconditions.checkProvidesResult(module.getFirstDependency());
    }

    @Override
    public AppDependency get() {
        return provideFirstDependency(this.module);
    }

}
