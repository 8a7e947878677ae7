/*
 * Holds four dependencies passed in at construction and exposes them, along with three library
 * singletons looked up on each call, through package-private getters. The factory classes in this
 * package read those getters. The fields are final, so a module's dependencies are fixed once it
 * is built.
 */
package app.perf.di;

import app.core.AppDependency;
import app.dependency.DependencyProvider;
import app.provider.DependencyProvider2;

import com.google.firebase.perf.config.ConfigResolver;
import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;

public class PerfModule {

    private final AppDependency firstDependency;
    private final DependencyProvider secondDependency;
    private final DependencyProvider2 thirdDependency;
    private final DependencyProvider2 fourthDependency;

    /**
     * Arguments are stored as given with no null check here; the factories pass each getter result
     * through Preconditions.checkProvidesResult instead.
     */
    public PerfModule(AppDependency firstDependency, DependencyProvider secondDependency, DependencyProvider2 thirdProvider, DependencyProvider2 fourthProvider) {
        this.firstDependency = firstDependency;
        this.secondDependency = secondDependency;
        this.thirdDependency = thirdProvider;
        this.fourthDependency = fourthProvider;
    }

    /**
     * Returns the library's getInstance result rather than a field, so the value does not depend
     * on this module's constructor arguments.
     */
    ConfigResolver getConfig() {
        return ConfigResolver.getInstance();
    }

    AppDependency getFirstDependency() {
        return firstDependency;
    }

    DependencyProvider getSecondDependency() {
        return secondDependency;
    }

    DependencyProvider2 getThirdDependency() {
        return thirdDependency;
    }

    /**
     * Like getConfig, this getter and getSessionManager delegate to the library's getInstance on
     * each call.
     */
    RemoteConfigManager getRemoteConfigManager() {
        return RemoteConfigManager.getInstance();
    }

    SessionManager getSessionManager() {
        return SessionManager.getInstance();
    }

    DependencyProvider2 getFourthDependency() {
        return fourthDependency;
    }
}
