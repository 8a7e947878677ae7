/*
 * Provider for the SessionManager that PerfModule.getSessionManager returns, passed through
 * Preconditions.checkProvidesResult and cast. get calls the static provideSessionManager with the
 * module bound at construction, repeating the lookup each time.
 */
package app.perf.di;

import app.di.Preconditions;
import app.inject.Provider;

import com.google.firebase.perf.session.SessionManager;

public final class SessionManagerFactory implements Provider {
    private final PerfModule module;

    public SessionManagerFactory(PerfModule module) {
        this.module = module;
    }

    public static SessionManagerFactory create(PerfModule module) {
        return new SessionManagerFactory(module);
    }

    public static SessionManager provideSessionManager(PerfModule module) {
        return (SessionManager) Preconditions.checkProvidesResult(module.getSessionManager());
    }

    @Override
    public SessionManager get() {
        return provideSessionManager(this.module);
    }

}
