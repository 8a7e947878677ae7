/*
 * Sends login HTTP requests with a bearer token through one lazily built OkHttp client. Its cookie
 * jar wraps one shared in-memory CookieManager, so cookies persist across calls within the
 * process. fetchUserInfo builds a GET and executeRequest runs it synchronously, wrapping status
 * and body in a DataResponse. Callers see only the body, or null.
 */
package cz.dornetix.login;

import android.net.Uri;

import app.cnc.HttpClientProvider;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.TimeUnit;

abstract class ApiClient {
    private static CookieManager cookieManager;
    private static OkHttpClient httpClient;
    private static final int[] codes = {0, 4, 9};

    /**
     * A null body leaves the builder at its default GET and a non-null body makes it a POST.
     * Either way the token goes into the Authorization header.
     */
    private static Request buildRequest(String url, RequestBody body, String accessToken) {
        Request.Builder builder = new Request.Builder().url(url)
                 .addHeader("Authorization", "Bearer " + accessToken);
        if (body != null) builder.post(body);
        return builder.build();
    }

    /**
     * Blocks on execute(), so it has to run off the main thread. Any failure, in the network or in
     * reading, yields null instead of an exception.
     */
    private static DataResponse executeRequest(Request request) {
        DebugLog.log("Do API Request: " + request.url() + ", " + request.method());
        try {
            Response response = getHttpClient().newCall(request).execute();
            ResponseBody body = response.body();
            // The body is read into a string before close(), because it can't be read once the
            // response is closed.
            String responseBody = body != null ? body.string() : null;
            response.close();
            return DataResponse.create(response.code(), null, responseBody);
        } catch (Exception e) {
            return null;
        }
    }

    private static Request buildGetRequest(String url, String accessToken) {
        return buildRequest(url, null, accessToken);
    }

    static String fetchUserInfo(String accessToken) {
        Request request;
        final Uri uri = CNCLogin.getInstance().getAuthManager().getUserInfoUri();
        // Uses the userinfo URI from the auth manager and falls back to a fixed endpoint when that
        // is null.
        request = buildGetRequest(uri != null ? uri.toString() :"https://login.publisher.example/connect/userinfo", accessToken);
        DataResponse response = executeRequest(request);
        // The body is returned whatever the status code. Null means the request failed.
        if (response != null) {
            return response.getData();
        }
        return null;
    }

    static Uri getLoginUri() {
        return Uri.parse("cnclogin://" + CNCLogin.targetPackage);
    }

    /**
     * Synchronized, so concurrent first calls still create just one manager.
     */
    static synchronized CookieManager getCookieManager() {
        if (cookieManager == null) {
            CookieManager cm = new CookieManager();
            cm.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            cookieManager = cm;
        }
        return cookieManager;
    }

    /**
     * Synchronized lazy creation gives all requests one client with 10 s connect and write
     * timeouts and a 30 s read timeout.
     */
    static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            OkHttpClient.Builder okHttpClientBuilder = HttpClientProvider.newBuilder().cookieJar(new JavaNetCookieJar(getCookieManager()));
            TimeUnit unit = TimeUnit.SECONDS;
            httpClient = okHttpClientBuilder.connectTimeout(10L, unit).writeTimeout(10L, unit).readTimeout(30L, unit).build();
        }
        return httpClient;
    }
}
