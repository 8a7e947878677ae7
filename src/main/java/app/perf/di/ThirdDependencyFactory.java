/*
 * Provider for the DependencyProvider2 that PerfModule.getThirdDependency returns, passed through
 * Preconditions.checkProvidesResult and cast. get calls the static provideThirdDependency with the
 * module bound at construction, so each call reads the module again.
 */
package app.perf.di;

import app.di.Preconditions;
import app.inject.Provider;
import app.provider.DependencyProvider2;

public final class ThirdDependencyFactory implements Provider {

    private final PerfModule module;

    public ThirdDependencyFactory(PerfModule module) {
        this.module = module;
    }

    public static ThirdDependencyFactory create(PerfModule module) {
        return new ThirdDependencyFactory(module);
    }

    public static DependencyProvider2 provideThirdDependency(PerfModule module) {
        return (DependencyProvider2) Preconditions.checkProvidesResult(module.getThirdDependency());
    }

    @Override
    public DependencyProvider2 get() {
        return provideThirdDependency(this.module);
    }

}
