/*
 * Provider for the DependencyProvider2 that PerfModule.getFourthDependency returns, passed through
 * Preconditions.checkProvidesResult and cast. get calls the static provideFourthDependency with
 * the module bound at construction, so each call reads the module again.
 */
package app.perf.di;

import app.di.Preconditions;
import app.inject.Provider;
import app.provider.DependencyProvider2;

public final class FourthDependencyFactory implements Provider {

    private final PerfModule module;

    public FourthDependencyFactory(PerfModule module) {
        this.module = module;
    }

    public static FourthDependencyFactory create(PerfModule module) {
        return new FourthDependencyFactory(module);
    }

    public static DependencyProvider2 provideFourthDependency(PerfModule module) {
        return (DependencyProvider2) Preconditions.checkProvidesResult(module.getFourthDependency());
    }

    @Override
    public DependencyProvider2 get() {
        return provideFourthDependency(this.module);
    }

}
