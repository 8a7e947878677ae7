package app.perf.di;

import app.checks.Checks;
import app.inject.Provider;

import com.google.firebase.perf.session.SessionManager;

/**
 * Provider over the module. Every get() asks the module again, which returns the shared session
 * singleton.
 */
public final class SessionManagerFactory implements Provider {
    private final PerfModule module;

    public SessionManagerFactory(PerfModule module) {
        this.module = module;
    }

    public static SessionManagerFactory create(PerfModule module) {
        return new SessionManagerFactory(module);
    }

    public static SessionManager provideSessionManager(PerfModule module) {
        return (SessionManager) Checks.checkNotNull(module.getSessionManager());
    }

    @Override
    public SessionManager get() {
        return provideSessionManager(this.module);
    }

}
