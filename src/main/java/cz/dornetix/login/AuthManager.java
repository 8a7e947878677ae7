/*
 * Drives OpenID Connect sign-in, token refresh and sign-out through the AppAuth library. The
 * provider's discovery configuration is fetched at construction and again on demand. Each
 * successful fetch is cached in the "AuthConfig" preferences, and a failed fetch restores the
 * cached copy. Login and end-session requests wait until a configuration exists, retrying the
 * fetch once more before giving up. Their results come back as activity results, whose intents go
 * to handleAuthResponse or handleEndSessionResponse. Token state lives in the shared
 * AuthStateStore, which most methods here read or write, and outcomes reach callers through
 * ResultCallback as a success flag plus, for token operations, an access token.
 */
package cz.dornetix.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import app.cnc.HttpClientProvider;

import cz.dornetix.reflex.R;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.EndSessionRequest;
import net.openid.appauth.EndSessionResponse;
import net.openid.appauth.TokenResponse;

class AuthManager {

    /**
     * Fixed at true, so startLogin forces the provider's login prompt whenever the user is already
     * flagged as logged in.
     */
    public static final Boolean promptLogin = true;
    /** AppAuth's connections follow the app's host setting. */
    private static final AppAuthConfiguration appAuthConfig = new AppAuthConfiguration.Builder().setConnectionBuilder(HttpClientProvider.CONNECTION_BUILDER).build();
    /**
     * Stays null until a discovery fetch succeeds or a cached copy is restored; the login and
     * end-session entry points test it before building any request.
     */
    private AuthorizationServiceConfiguration serviceConfig;
    private final Context appContext;

    /**
     * Receives the outcome of an asynchronous step: whether it succeeded and, for token
     * operations, an access token that may be null even on success.
     */
    protected interface ResultCallback {
        void onResult(boolean result, String value);
    }

    /**
     * Starts a discovery fetch right away with no callback, so later login or logout calls usually
     * find serviceConfig already set.
     */
    protected AuthManager(Context context) {
        appContext = context.getApplicationContext();
        loadConfig(null);
    }

    /**
     * A successful fetch replaces serviceConfig and caches its JSON. On failure, the cached JSON
     * is parsed and any parse error is swallowed. The callback reports whether a configuration
     * exists now, not whether this fetch succeeded: a failed fetch with a usable cached copy still
     * reports true.
     */
    private void onConfigLoaded(long startTime, ConfigCallback callback, final AuthorizationServiceConfiguration config, final AuthorizationException ex) {
        if (config != null && ex == null) {
            serviceConfig = config;
            // Cache the loaded configuration
            SharedPreferences prefs = appContext.getSharedPreferences("AuthConfig", Context.MODE_PRIVATE);
            prefs.edit().putString("config", serviceConfig.toJsonString()).apply();
        } else {
            try {
                SharedPreferences prefs = appContext.getSharedPreferences("AuthConfig", Context.MODE_PRIVATE);
                String storedConfig = prefs.getString("config", null);
                if (storedConfig != null) {
                    // Overwrites any configuration already in memory with the cached copy from the
                    // last successful fetch.
                    serviceConfig = AuthorizationServiceConfiguration.fromJson(storedConfig);
                }
            } catch (Exception ex2) {
                // Ignore
            }
        }

        if (callback != null) {
            callback.onReady(serviceConfig != null);
        }
    }

    /**
     * The fetch runs asynchronously over the app's connection builder, and onConfigLoaded receives
     * its result together with the callback, which may be null.
     */
    private void loadConfig(final ConfigCallback callback) {
        final long startTime = System.currentTimeMillis();
        AuthorizationServiceConfiguration.fetchFromIssuer(
                Uri.parse("https://login.publisher.example"), (config, ex) -> AuthManager.this.onConfigLoaded(startTime, callback, config, ex),
                HttpClientProvider.CONNECTION_BUILDER
        );
    }

    /**
     * Final step of the end-session retry chain: it never loads again, so with no configuration
     * the flow silently does not start and the caller receives no result.
     */
    private void resumeEndSession(Activity activity, int reqCode, boolean success) {
        if (serviceConfig != null) {
            startEndSession(activity, reqCode);
        }
    }

    /**
     * Tests the field rather than the flag; both reflect the same outcome, because onConfigLoaded
     * reports serviceConfig != null.
     */
    private void endSessionWhenReady(Activity activity, int reqCode, boolean success) {
        if (serviceConfig != null) {
            startEndSession(activity, reqCode);
        } else {
            // A second attempt to load the configuration; if it also fails, resumeEndSession
            // does nothing and no flow starts.
            loadConfig(success1 -> AuthManager.this.resumeEndSession(activity, reqCode, success1));
        }
    }

    /**
     * Saves an empty AuthState, dropping tokens and any registration response, unlike
     * handleEndSessionResponse, which keeps the registration.
     */
    protected void clearState() {
        AuthStateStore.getInstance(appContext).saveState(new AuthState());
    }

    /**
     * Starts an end-session flow, using the current state's token and
     * returning to the login URI. Without configuration it loads it first and retries once more at
     * most.
     */
    protected void startEndSession(Activity activity, int reqCode) {
        // With no configuration, the chain loadConfig → endSessionWhenReady → loadConfig →
        // resumeEndSession fetches at most twice before giving up.
        if (serviceConfig == null) {
            loadConfig((success) -> endSessionWhenReady(activity, reqCode, success));
            return;
        }

        // The stored ID token identifies the session to end, and the provider returns to the same
        // login URI that authorization uses.
        final AuthState currentState = AuthStateStore.getInstance(appContext).getState();
        final EndSessionRequest authRequest = new EndSessionRequest
                .Builder(serviceConfig)
                .setIdTokenHint(currentState.getIdToken())
                .setPostLogoutRedirectUri(ApiClient.getLoginUri())
                .build();

        final AuthorizationService authService = new AuthorizationService(activity.getApplicationContext(), appAuthConfig);
        Intent authIntent = authService.getEndSessionRequestIntent(authRequest);
        // The activity receives the outcome under reqCode; handleEndSessionResponse is the method
        // that reads that result intent.
        activity.startActivityForResult(authIntent, reqCode);
    }

    /**
     * With an authorization response, the response is persisted and then its code is exchanged for
     * tokens, and handleTokenResult reports the outcome. Without one, for example when the user
     * cancels, the callback gets failure with no token and the exception is not stored.
     */
    protected void handleAuthResponse(Intent intent, ResultCallback callback) {
        AuthStateStore store = AuthStateStore.getInstance(appContext);
        AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);
        AuthorizationException ex = AuthorizationException.fromIntent(intent);
        if (response != null) {
            // Persists the authorization response before the exchange, so applyTokenResponse later
            // updates the same stored state.
            store.applyAuthorizationResponse(response, ex);
            final AuthorizationService service = new AuthorizationService(appContext, appAuthConfig);
            service.performTokenRequest(response.createTokenExchangeRequest(), (tokenResponse, exception) -> handleTokenResult(store, callback, tokenResponse, exception));
        } else {
            if (callback != null) {
                callback.onResult(false, null);
            }
        }
    }

    /**
     * Builds an authorization-code request that uses the service ID as client ID and the login URI
     * as redirect. It is launched for result under reqCode. With no configuration, loading is
     * retried through loginWhenReady and resumeLogin, which finishes the activity with an error if
     * none appears.
     */
    protected void startLogin(LoginActivity activity, int reqCode) {
        if (serviceConfig == null) {
            loadConfig((success) -> loginWhenReady(activity, reqCode, success));
        } else {
            AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(
                    serviceConfig,
                    CNCLogin.serviceId,
                    "code",
                    ApiClient.getLoginUri());
            // isLoggedIn reads a persisted flag, so an earlier successful login makes every later
            // request ask for prompt=login.
            if (promptLogin && CNCLogin.isLoggedIn()) {
                authRequestBuilder.setPrompt("login");
            }
            // offline_access asks the provider for a refresh token, which refreshTokens depends on
            // to renew access tokens later.
            authRequestBuilder.setScope("openid profile email cnc.myaccount offline_access");
            try {
                final AuthorizationService authService = new AuthorizationService(activity, appAuthConfig);
                Intent authIntent = authService.getAuthorizationRequestIntent(authRequestBuilder.build());
                // The intent category depends on the platform level: below API 33 it gets
                // CATEGORY_DEFAULT, and from 33 on CATEGORY_BROWSABLE.
                if (Build.VERSION.SDK_INT < 33) {
                    authIntent.addCategory(Intent.CATEGORY_DEFAULT);
                } else {
                    authIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                }
                activity.startActivityForResult(authIntent, reqCode);
            } catch (ActivityNotFoundException noBrowser) {
                activity.finishWithResult(false, activity.getString(R.string.login_error_no_browser), null);
            } catch (Exception ex) {
                activity.finishWithResult(false, activity.getString(R.string.login_error), null);
            }
        }
    }

    /**
     * Called after the first deferred load and checks the field directly. A success here restarts
     * startLogin, which now takes the request-building branch.
     */
    private void loginWhenReady(LoginActivity activity, int reqCode, boolean success) {
        if (serviceConfig != null) {
            startLogin(activity, reqCode);
        } else {
            // Retries configuration loading once more; if that also fails, resumeLogin finishes
            // the activity with the login error.
            loadConfig((success1) -> resumeLogin(activity, reqCode, success1));
        }
    }

    /**
     * Last step of the login retry chain; it never loads again, so a second failure ends the login
     * activity with an error.
     */
    private void resumeLogin(LoginActivity activity, int reqCode, boolean success) {
        if (serviceConfig != null) {
            startLogin(activity, reqCode);
        } else {
            activity.finishWithResult(false, activity.getString(R.string.login_error), null);
        }
    }

    /**
     * Captures the current token before refreshing so onRefreshResult can report it when the
     * refresh fails with a general error. A missing token or a set refresh flag forces a refresh.
     * performActionWithFreshTokens also refreshes on its own when the token has expired, and
     * otherwise returns the current tokens.
     */
    protected void refreshTokens(ResultCallback callback) {
        final AuthStateStore store = AuthStateStore.getInstance(appContext);
        final AuthState state = store.getState();
        final AuthorizationService service = new AuthorizationService(appContext, appAuthConfig);
        final String previousToken = state.getAccessToken();
        if (shouldRefresh(state)) {
            state.setNeedsTokenRefresh(true);
        }
        state.performActionWithFreshTokens(service, (accessToken, idToken, ex) -> onRefreshResult(previousToken, store, state, callback, accessToken, idToken, ex));
    }

    /**
     * Expiry is not checked here; only a missing access token or the explicit refresh flag count.
     */
    protected boolean shouldRefresh(AuthState state) {
        return state.getAccessToken() == null
                || state.getNeedsTokenRefresh();
    }

    /**
     * Reads the cached store state with no refresh, so the token may be expired.
     */
    protected String getAccessToken() {
        AuthStateStore store = AuthStateStore.getInstance(appContext);
        AuthState state = store.getState();
        return state.getAccessToken();
    }

    /**
     * Any end-session result without an exception counts as a successful logout. The state is
     * reset to an empty one but keeps the last registration response. On an exception the stored
     * state is left as it was. The callback receives only the success flag.
     */
    protected void handleEndSessionResponse(Intent intent, ResultCallback callback) {
        // The parsed response is discarded; only the presence of an exception decides success.
        EndSessionResponse.fromIntent(intent);
        AuthorizationException ex = AuthorizationException.fromIntent(intent);
        AuthStateStore store = AuthStateStore.getInstance(appContext);
        if (ex == null) {
            // Logout has succeeded
            AuthState state = store.getState();
            AuthState newState = new AuthState();
            if (state.getLastRegistrationResponse() != null) {
                newState.update(state.getLastRegistrationResponse());
            }
            store.saveState(newState);
        }
        if (callback != null) {
            callback.onResult(ex == null, null);
        }
    }

    /**
     * Null until a configuration with a discovery document is loaded, or when that document lists
     * no end-session endpoint.
     */
    protected Uri getEndSessionEndpoint() {
        return serviceConfig != null && serviceConfig.discoveryDoc != null ? serviceConfig.discoveryDoc.getEndSessionEndpoint() : null;
    }

    protected Uri getUserInfoUri() {
        return serviceConfig != null && serviceConfig.discoveryDoc != null ? serviceConfig.discoveryDoc.getUserinfoEndpoint() : null;
    }

    /**
     * Exact negation of shouldRefresh on the same stored state.
     */
    protected boolean isAuthorized() {
        AuthStateStore store = AuthStateStore.getInstance(appContext);
        AuthState state = store.getState();
        return state.getAccessToken() != null && !state.getNeedsTokenRefresh();
    }

    protected boolean needsRefresh() {
        AuthStateStore store = AuthStateStore.getInstance(appContext);
        AuthState state = store.getState();
        return shouldRefresh(state);
    }

    /**
     * A general error (network, server, response) reports failure and keeps the old token; any other
     * result saves the state and reports the new token, which may be null, with success only
     * without an error.
     */
    private static void onRefreshResult(String previousToken, AuthStateStore store, AuthState state, ResultCallback callback, String accessToken, String idToken, AuthorizationException exception) {
        boolean success;
        String token = previousToken;
        // A general error leaves the stored state and the previous token untouched
        if (exception != null && exception.type == AuthorizationException.TYPE_GENERAL_ERROR) {
            success = false;
        } else {
            // Non-general errors, such as token endpoint errors, are still saved so the state
            // records them. success is then false and the callback gets whatever accessToken
            // AppAuth passed.
            store.saveState(state);
            success = exception == null;
            token = accessToken;
        }
        if (callback != null) {
            callback.onResult(success, token);
        }
    }

    /**
     * Reports success only when the exchange succeeded; the token passed on may still be null.
     */
    private static void handleTokenResult(AuthStateStore store, ResultCallback callback, TokenResponse tokenResponse, AuthorizationException exception){
        // Persists the token result, including any error, before reporting. Success means no
        // exception; the token comes from the updated state.
        AuthState newState = store.applyTokenResponse(tokenResponse, exception);
        if (callback != null) callback.onResult(exception == null, newState.getAccessToken());
    }
}
