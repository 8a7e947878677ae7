package cz.dornetix.login;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

/**
 * Keeps one AuthState per process, stored as JSON under "state" in the "AuthState" preferences and
 * cached in memory after the first read.
 */
class AuthStateStore {

    /**
     * Held weakly, so the store can be collected when unused and a later getInstance builds a new
     * one that rereads preferences.
     */
    private static final AtomicReference<WeakReference<AuthStateStore>> instance = new AtomicReference<>(new WeakReference<>(null));

    private final SharedPreferences preferences;
    private final ReentrantLock lock;
    private final AtomicReference<AuthState> cachedState;

    private AuthStateStore(Context context) {
        preferences = context.getSharedPreferences("AuthState", Context.MODE_PRIVATE);
        lock = new ReentrantLock();
        cachedState = new AtomicReference<>();
    }

    /**
     * Retrieves the shared instance of the {@link AuthState} state store.
     */
    public static AuthStateStore getInstance(Context context) {
        AtomicReference<WeakReference<AuthStateStore>> ref = instance;
        // Two threads that both see null here can each build a store; the last set wins.
        AuthStateStore store = ref.get().get();
        if (store == null) {
            store = new AuthStateStore(context.getApplicationContext());
            ref.set(new WeakReference<>(store));
        }
        return store;
    }

    /**
     * A missing or unparseable stored value yields a fresh AuthState, so callers never get null.
     */
    private AuthState readState() {
        lock.lock();
        try {
            String currentState = preferences.getString("state", null);
            if (currentState == null) {
                return new AuthState();
            }

            try {
                return AuthState.jsonDeserialize(currentState);
            } catch (JSONException ex) {
                // if we cannot deserialize the current state, return
                // a fresh state to allow the application to continue.
                return new AuthState();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Uses commit rather than apply so a failed write surfaces as an exception before the cache is
     * updated; null removes the stored value.
     */
    private void writeState(AuthState state) {
        lock.lock();
        try {
            SharedPreferences.Editor editor = preferences.edit();
            if (state == null) {
                editor.remove("state");
            } else {
                editor.putString("state", state.jsonSerializeString());
            }

            boolean success = editor.commit();
            if (!success) {
                throw new IllegalStateException("Failed to write state to shared prefs");
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Retrieves the current {@link AuthState} instance.
     */
    public AuthState getState() {
        if (cachedState.get() != null) {
            return cachedState.get();
        }

        AuthState state = readState();
        // If another thread cached a state first, its object is returned so all callers share one
        // instance.
        if (cachedState.compareAndSet(null, state)) {
            return state;
        } else {
            return cachedState.get();
        }
    }

    /**
     * Replaces the current {@link AuthState} instance with the provided
     * state, and writes it to shared preferences.
     *
     * @return the updated state object. (For convenience)
     */
    public AuthState saveState(AuthState state) {
        // The cache is set only after the write succeeds; a failed write leaves the old cached
        // state.
        writeState(state);
        cachedState.set(state);
        return state;
    }

    /**
     * Updates and persists the {@link AuthState} in response to
     * an OAuth2 authorization response.
     */
    public AuthState applyAuthorizationResponse(
            AuthorizationResponse response,
            AuthorizationException ex) {
        AuthState current = getState();
        current.update(response, ex);
        return saveState(current);
    }

    /**
     * Updates and persists the {@link AuthState} in response to
     * an OAuth2 token response.
     */
    public AuthState applyTokenResponse(
            TokenResponse response,
            AuthorizationException ex) {
        AuthState current = getState();
        current.update(response, ex);
        return saveState(current);
    }
}
