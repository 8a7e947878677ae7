// Stand-in for Firebase Performance's SessionManager (not served by any registry): only the process-wide
// instance that app.perf.di hands out; it holds no settings.
package com.google.firebase.perf.session;

public class SessionManager {

    private static final SessionManager INSTANCE = new SessionManager();

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return INSTANCE;
    }
}
