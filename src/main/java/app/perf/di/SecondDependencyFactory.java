/*
 * Provider for the DependencyProvider held by PerfModule, passed through
 * Preconditions.checkProvidesResult and cast. get calls the static provideSecondDependency with
 * the module bound at construction, so each call reads the module again.
 */
package app.perf.di;

import app.di.Preconditions;
import app.dependency.DependencyProvider;
import app.inject.Provider;

public final class SecondDependencyFactory implements Provider {
    private final PerfModule module;

    public SecondDependencyFactory(PerfModule module) {
        this.module = module;
    }

    public static SecondDependencyFactory create(PerfModule module) {
        return new SecondDependencyFactory(module);
    }

    public static DependencyProvider provideSecondDependency(PerfModule module) {
        return (DependencyProvider) Preconditions.checkProvidesResult(module.getSecondDependency());
    }

    @Override
    public DependencyProvider get() {
        return provideSecondDependency(this.module);
    }
}
