package cz.dornetix.login;

import android.net.Uri;

import c8.JavaNetCookieJar;
import c8.OkHttpClient;
import c8.Request;
import c8.RequestBody;
import c8.Response;
import c8.ResponseBody;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.TimeUnit;

/**
 * Shared across all callers; the cookie manager and HTTP client are created lazily once per
 * process and reused.
 */
abstract class ApiClient {
    private static CookieManager cookieManager;
    private static OkHttpClient httpClient;
    private static final int[] codes = {0, 4, 9};

    private static Request buildRequest(String url, RequestBody body, String accessToken) {
        Request.Builder rb = new Request.Builder().j(url)
                 .a("Authorization", "Bearer " + accessToken);
        if (body != null) rb.f(body);
        return rb.b();
    }

    /**
     * Returns null on any failure, including network errors, so callers cannot tell a failed call
     * from a missing response. The body is read fully before the response is closed, because it
     * cannot be read after closing.
     */
    private static DataResponse executeRequest(Request request) {
        DebugLog.log("Do API Request: " + request.j() + ", " + request.e());
        try {
            Response response = getHttpClient().a(request).f();
            ResponseBody body = response.a();
            String responseBody = body != null ? body.x() : null;
            response.close();
            return DataResponse.create(response.k(), null, responseBody);
        } catch (Exception e) {
            return null;
        }
    }

    private static Request buildGetRequest(String url, String accessToken) {
        return buildRequest(url, null, accessToken);
    }

    /**
     * Falls back to a fixed userinfo endpoint when the auth manager has no URI. Returns null both
     * on request failure and when the response carries no body.
     */
    static String fetchUserInfo(String accessToken) {
        Request request;
        final Uri uri = CNCLogin.getInstance().getAuthManager().getUserInfoUri();
        request = buildGetRequest(uri != null ? uri.toString() :"https://login.publisher.example/connect/userinfo", accessToken);
        DataResponse response = executeRequest(request);
        if (response != null) {
            return response.getData();
        }
        return null;
    }

    static Uri getLoginUri() {
        return Uri.parse("cnclogin://" + CNCLogin.targetPackage);
    }

    /**
     * Synchronized so concurrent callers share one manager; ACCEPT_ALL keeps every cookie the
     * server sets.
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
     * Built once behind the shared cookie manager so cookies persist across requests. Timeouts are
     * 10 s, 10 s and 30 s in the order set.
     */
    static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder().d(new JavaNetCookieJar(getCookieManager()));
            TimeUnit unit = TimeUnit.SECONDS;
            httpClient = okHttpClientBuilder.c(10L, unit).J(10L, unit).I(30L, unit).b();
        }
        return httpClient;
    }
}
