/*
 * Sends analytics events to the tracker's server. init stores the application context, a UserData
 * for the project and the required domain parameters. sendEvent and sendExtendedEvent validate
 * their fields, turn them into a query string through Utils and pass it to send, which enqueues an
 * asynchronous GET when a connection is available. init and both send methods are synchronized on
 * the class, so the shared validator and its last error string are read by the same caller that
 * set them.
 */
package io.onthe.media.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.cnc.FragmentVisibility;

import io.onthe.media.sdk.exception.IoSdkAlreadyInitializedException;
import io.onthe.media.sdk.exception.IoSdkUrlTooLongException;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Entry of the tracker: standard events (page views and read depths) and extended (named) events.
 * Each event is validated first; a refused event is not sent and its error code is returned.
 */
public final class IoSdk {
    private static final String TAG = "IoSdk";

    /**
     * Application context and user data set once by init; userData also serves as the initialized
     * flag.
     */
    private static Context appContext;
    private static UserData userData;
    private static final Validator validator = new Validator();

    private IoSdk() {}

    /**
     * @throws IoSdkAlreadyInitializedException on a second call
     */
    public static synchronized void init(Context context, String projectId, String domain) {
        // A second init throws instead of replacing the user data already in use.
        if (userData != null) throw new IoSdkAlreadyInitializedException("IoSdk already initialized");
        appContext = context.getApplicationContext();
        userData = new UserData(appContext, projectId);
        RequireParams.init(domain, null, "android-app://" + appContext.getPackageName());
        Utils.saveInitData(appContext, domain, null, Settings.debugMode);
    }

    public static boolean isInitialized() {
        return userData != null;
    }

    public static void setDebugMode(boolean debugMode) {
        Settings.debugMode = debugMode;
    }

    /**
     * Sends a standard event for the page at url titled pageTitle; an empty title is left out, so
     * the validator refuses the event.
     */
    public static synchronized ErrorCode sendEvent(IoSdkStandartEvents event, String url, String pageTitle, Map<String, Object> fields) {
        // Works on a copy, so the caller's map is never changed by the url and title added below.
        Map<String, Object> additionalFields = fields != null ? new HashMap<>(fields) : new HashMap<>();
        if (url != null) additionalFields.put(RequireParams.urlKey, url);
        if (!TextUtils.isEmpty(pageTitle)) additionalFields.put(RequireParams.pageKey, pageTitle);

        RequireParams requireParams = new RequireParams();
        ErrorCode code = validator.validate(event, requireParams, additionalFields);
        // Refused events return before anything is sent; refused only logs, and only in debug
        // mode.
        if (code != ErrorCode.NO_ERROR) return refused(code);
        try {
            boolean read = event.isReadEvent();
            send(Utils.getQueryString(read, userData, requireParams, event.getEventString(), additionalFields));
            // After a page-view event, not a read event, the url and the previous url are recorded
            // with RequireParams.
            if (!read) RequireParams.pageSent(url, requireParams.getPreviousUrl());
        } catch (IoSdkUrlTooLongException e) {
            Log.w(TAG, e.getMessage());
        }
        return code;
    }

    /**
     * Sends a named event with its fields.
     */
    public static synchronized ErrorCode sendExtendedEvent(String eventString, Map<String, Object> fields) {
        ErrorCode code = validator.validateExtendedParams(eventString, fields);
        // The field check runs before the init check, so a bad field is reported even before init;
        // a valid event sent before init gets REQUIRE_PARAMS_ERROR.
        if (code == ErrorCode.NO_ERROR && !isInitialized()) code = ErrorCode.REQUIRE_PARAMS_ERROR;
        if (code != ErrorCode.NO_ERROR) return refused(code);
        try {
            send(Utils.getExtendedQueryString(userData, eventString, fields));
        } catch (IoSdkUrlTooLongException e) {
            Log.w(TAG, e.getMessage());
        }
        return code;
    }

    private static ErrorCode refused(ErrorCode code) {
        if (Settings.debugMode) Log.w(TAG, code + ": " + validator.getLastErrorString());
        return code;
    }

    private static void send(String query) {
        // Settings.isInternetConnected is refreshed before every send attempt.
        Settings.isInternetConnected = FragmentVisibility.isNetworkAvailable(appContext);
        if (!Utils.isInternetConnectionAvailable(appContext)) return;
        // The "&/" prefix plus the query is passed as a relative @Url, which Retrofit resolves
        // against the base URL of the instance Utils returns.
        Utils.getCommonApiInstance().send("&/" + query).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Closing the body releases the OkHttp connection; the response content itself is
                // not used.
                if (response.body() != null) response.body().close();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (Settings.debugMode) Log.w(TAG, "event not sent", t);
            }
        });
    }
}
