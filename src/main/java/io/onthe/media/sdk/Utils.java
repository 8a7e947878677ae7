/*
 * Builds the tracker's request query strings, creates the Retrofit client for its API, and keeps
 * initialization data in one SharedPreferences file. Every query builder writes the same shape:
 * "?k[]=" plus project id, ":" and event name, then bracketed "key:value," pairs, then "&s=" and
 * the user key. Any query over 6000 characters is rejected with IoSdkUrlTooLongException. API
 * clients come either from one lazily cached instance or fresh on each request. saveInitData sets
 * a saved flag that restored reads, and clearInitData wipes the flag along with everything else.
 */
package io.onthe.media.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import app.cnc.HttpClientProvider;

import okhttp3.OkHttpClient;

import io.onthe.media.sdk.exception.IoSdkUrlTooLongException;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;

class Utils {

    public static String getBaseQuery(String query) {
        return query.replaceFirst("https://api.tracker.example/&/", "")
                .replaceFirst("&s=.+", "");
    }

    /**
     * Created on the first getCommonApiInstance call and reused after that.
     */
    private static ApiMethods commonApiInstance;
    /**
     * Builds a fresh Retrofit client on the fixed host (moved by the app's host setting, see
     * HttpClientProvider); each call creates a separate HTTP client.
     */
    private static ApiMethods createApiInstance() {

        // Read, write and connect each time out after 5 seconds.
        OkHttpClient.Builder okHttpClient = HttpClientProvider.newBuilder()
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .connectTimeout(5, TimeUnit.SECONDS);

        // In debug mode, full request and response bodies are logged.
        if (Settings.debugMode) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            okHttpClient.addInterceptor(loggingInterceptor);
        }

        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.tracker.example")
                .client(okHttpClient.build())
                .build();
        return retrofit.create(ApiMethods.class);
    }

    /**
     * Unlike getCommonApiInstance, each call returns a client with its own HTTP client.
     */
    public static ApiMethods getNewApiInstance() {
       return createApiInstance();
    }

    public static ApiMethods getCommonApiInstance() {
        if (commonApiInstance == null)
            commonApiInstance = createApiInstance();
        return commonApiInstance;
    }

    /**
     * The context is not consulted; the answer is whatever Settings.isInternetConnected currently
     * holds.
     */
    public static boolean isInternetConnectionAvailable(final Context context) {
        return Settings.isInternetConnected;
    }


    /**
     * The project id and user key are read from UserData's static getters, not from the
     * parameters. apply() writes asynchronously. The saved flag is what restored() later checks.
     */
    public static void saveInitData(Context context, String domain, String debugId, boolean writeInConsole) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "shared_pref_io_sdk_data", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor
                .putString("shared_key_project_id", UserData.getUserProjectId())
                .putString("shared_key_user_key", UserData.getUserKey())
                .putString("shared_key_domain", domain)
                .putString("shared_key_debug_id", debugId)
                .putBoolean("shared_key_write_in_console", writeInConsole)
                .putBoolean("shared_key_data_saved", true)
                .apply();
    }

    /**
     * Returns true only after saveInitData has run and clearInitData has not run since.
     */
    public static boolean restored(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "shared_pref_io_sdk_data", Context.MODE_PRIVATE);

        return sharedPref.getBoolean("shared_key_data_saved", false);
    }

    /**
     * clear() removes every key in this preferences file, including the saved flag, so restored()
     * returns false afterwards.
     */
    public static void clearInitData(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "shared_pref_io_sdk_data", Context.MODE_PRIVATE);

        sharedPref.edit().clear().apply();
    }

    /**
     * Event name and project id go in unsanitized here, unlike in getExtendedQueryString.
     */
    public static String getQueryString(boolean read, UserData userData, RequireParams requireParams, String eventString, Map<String, Object> additionalFields) throws IoSdkUrlTooLongException {
        StringBuilder query = new StringBuilder();
        query.append("?k[]=").append(UserData.getUserProjectId()).append(":").append(eventString);

        query.append("[");
        // A read event takes its previous URL from RequireParams' static getter instead of this
        // instance's.
        if (read) {
            query.append("pr").append(":").append(ValueEncoder.enc(RequireParams.getPreviousForRead())).append(",");
        } else {
            query.append("pr").append(":").append(ValueEncoder.enc(requireParams.getPreviousUrl())).append(",");
        }

        // The platform value is appended without ValueEncoder.enc, unlike the other fields.
        query.append("platform").append(":").append(requireParams.getPlatform()).append(",");
        query.append("referrer").append(":").append(ValueEncoder.enc(requireParams.getReferrer())).append(",");
        query.append("domain").append(":").append(ValueEncoder.enc(requireParams.getDomain())).append(",");

        if (additionalFields != null) {
            for (String key : additionalFields.keySet()) {
                Object data = additionalFields.get(key);

                StringBuilder dataBuilder = new StringBuilder();
                // Array values are joined with "|", so {"a","b"} becomes "a|b" and an empty array
                // becomes "". Any other value is cast to String and would throw ClassCastException
                // if it were not one.
                if (data instanceof String[]) {
                    String[] values = (String[]) data;
                    for (String value : values) {
                        dataBuilder.append(value).append("|");
                    }
                    if (dataBuilder.length() > 0) dataBuilder.deleteCharAt(dataBuilder.length() - 1);
                } else {
                    dataBuilder.append((String) data);
                }

                // Drops every character that is not a letter or underscore, plus an underscore at
                // position 0. For example, "_my-key1" becomes "mykey". Only the first leading
                // underscore goes, so "__a" becomes "_a".
                query.append(key.replaceAll("([^a-zA-Z_]|^_)", ""))
                        .append(":").append(ValueEncoder.enc(dataBuilder.toString())).append(",");
            }
        }

        if (requireParams.getDebugId() != null) {
            query.append("debug_id").append(":").append(ValueEncoder.enc(requireParams.getDebugId())).append(",");
        }
        // Each pair ends with ",", so the closing bracket follows a trailing comma.
        query.append("]").append("&s=").append(UserData.getUserKey());

        // The limit is checked on the full string, user key included.
        if (query.length() > 6000) throw new IoSdkUrlTooLongException("Url max count=6000");
        return query.toString();
    }

    /**
     * Builds a "time" event that carries only the encoded url field.
     */
    public static String getTimeEventQuery(String url, UserData userData) throws IoSdkUrlTooLongException {
        StringBuilder query = new StringBuilder();
        query.append("?k[]=").append(UserData.getUserProjectId()).append(":").append("time");

        query.append("[");
        query.append("url").append(":").append(ValueEncoder.enc(url)).append(",");
        query.append("]").append("&s=").append(UserData.getUserKey());

        if (query.length() > 6000) throw new IoSdkUrlTooLongException("Url max count=6000");
        return query.toString();
    }

    /**
     * Estimates a query's length without building it. With type "view", additional fields "abc"
     * and user key "k1", the result is 5 + 4 + 19 + 5 + 3 = 36.
     */
    public static int getPotentialQueryLength(String type, String additionalFields) {
        String queryPrefix = "?k[]=";
        String queryPostfix = "&s=" + UserData.getUserKey();
        // fixed overhead on top of the prefix
        int symbolsForSplitter = 19;

        return queryPrefix.length() + type.length() + symbolsForSplitter + queryPostfix.length() + additionalFields.length();
    }

    public static String getExtendedQueryString(UserData userData, String eventString, Map<String, Object> additionalFields) throws IoSdkUrlTooLongException {
        StringBuilder query = new StringBuilder();
        // The event name is cleaned with the same rule used for keys.
        eventString = eventString.replaceAll("([^a-zA-Z_]|^_)", "");
        query.append("?k[]=").append(UserData.getUserProjectId()).append(":").append(eventString);

        query.append("[");
        if (additionalFields != null) {
            for (String key : additionalFields.keySet()) {
                Object data = additionalFields.get(key);

                StringBuilder dataBuilder = new StringBuilder();
                if (data instanceof String[]) {
                    String[] values = (String[]) data;
                    for (String value : values) {
                        dataBuilder.append(value).append("|");
                    }
                    if (dataBuilder.length() > 0) dataBuilder.deleteCharAt(dataBuilder.length() - 1);
                } else {
                    dataBuilder.append((String) data);
                }

                query.append(key.replaceAll("([^a-zA-Z_]|^_)", ""))
                        .append(":").append(ValueEncoder.enc(dataBuilder.toString())).append(",");
            }
        }

        // Only the debug id is taken from a freshly constructed RequireParams; no other field of
        // it is added here.
        RequireParams requireParams = new RequireParams();
        if (requireParams.getDebugId() != null) {
            query.append("debug_id").append(":").append(ValueEncoder.enc(requireParams.getDebugId())).append(",");
        }
        query.append("]").append("&s=").append(UserData.getUserKey());

        if (query.length() > 6000) throw new IoSdkUrlTooLongException("Url max count=6000");
        return query.toString();
    }

    /**
     * Carries a single title field; the bracket closes straight after it, with no trailing comma.
     */
    public static String getErrorQueryString(UserData userData, String error, String type) throws IoSdkUrlTooLongException {
        StringBuilder query = new StringBuilder();
        query.append("?k[]=").append(UserData.getUserProjectId()).append(":").append(type);

        query.append("[");
        query.append("title").append(":").append(ValueEncoder.enc(error)).append("]");
        query.append("&s=").append(UserData.getUserKey());

        if (query.length() > 6000) throw new IoSdkUrlTooLongException("Url max count=6000");
        return query.toString();
    }
}
