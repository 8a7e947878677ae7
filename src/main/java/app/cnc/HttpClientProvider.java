package app.cnc;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import net.openid.appauth.connectivity.ConnectionBuilder;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A single shared client, so every request uses the same connection settings and one cookie store.
 */
public class HttpClientProvider {

    /**
     * The one host setting: a system property holding a base URL such as http://127.0.0.1:8080.
     * When set, every request of every client built here goes to that server (same path and
     * query); when unset, requests go to the hosts the code names.
     */
    public static final String CONTENT_SERVER = "content.server";

    private static final Interceptor HOST_INTERCEPTOR = chain -> {
        Request request = chain.request();
        HttpUrl url = onServer(request.url());
        return chain.proceed(url == null ? request : request.newBuilder().url(url).build());
    };

    /**
     * AppAuth's connections (discovery, code exchange, token refresh) under the same setting and
     * rule; AppAuth's own default when the setting is unset.
     */
    public static final ConnectionBuilder CONNECTION_BUILDER = uri -> {
        HttpUrl url = onServer(HttpUrl.get(uri.toString()));
        return url == null ? DefaultConnectionBuilder.INSTANCE.openConnection(uri) : (HttpURLConnection) url.url().openConnection();
    };

    /** The URL on the set server (same path and query), or null when the setting is unset. */
    private static HttpUrl onServer(HttpUrl url) {
        String server = System.getProperty(CONTENT_SERVER);
        HttpUrl base = server == null || server.isEmpty() ? null : HttpUrl.parse(server);
        return base == null ? null : url.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
    }

    /** A client builder that obeys the host setting; every OkHttp client of the app starts here. */
    public static OkHttpClient.Builder newBuilder() {
        return new OkHttpClient.Builder().addInterceptor(HOST_INTERCEPTOR);
    }

    public static HttpClientProvider getInstance() {
        return HttpClientProvider.ClientHolder.instance;
    }

    /**
     * The holder class is loaded only on first getInstance, which makes creating the singleton
     * lazy and thread-safe without locking.
     */
    private abstract static class ClientHolder {
        static final HttpClientProvider instance = new HttpClientProvider();
    }

    private final OkHttpClient client;
    private final Map headers = new HashMap<>();  // 请求头
    private final CookieManager cookieManager = new CookieManager(); // 让客户端支持 Cookie

    /**
     * 私有构造器：初始化 OkHttpClient
     */
    private HttpClientProvider() {
        // Accepts cookies from every server, so a cookie set by one host is stored and sent back
        // on later matching requests.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

        // 构建 OkHttpClient
        client = newBuilder()
                // 配置 CookieJar
                .cookieJar(new JavaNetCookieJar(cookieManager))
                // 连接/读写超时
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * 构建一个请求
     * @param url 目标地址
     * @param extraHeaders 追加的请求头
     * @return 构建好的请求
     */
    public Request buildRequest(String url, Map<String, String> extraHeaders) {
        // The map passed here is applied as request headers, not as URL query parameters.
        return buildRequestWithBody(url, null, extraHeaders);
    }

    public Request buildRequestWithBody(String url, RequestBody requestBody, Map<String, String> extraHeaders) {
        Request.Builder builder = new Request.Builder()
                .url(url);

        // 合并全局 header + 临时 extraHeaders
        Map<String, String> mergedHeaders = new HashMap<>(headers);
        if (extraHeaders != null) {
            for (Map.Entry<String, String> entry : extraHeaders.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Entries with a null key or value are skipped instead of being sent.
                if (key != null && value != null) {
                    mergedHeaders.put(key, value);
                }
            }
        }
        // 添加合并后的头部
        for (Map.Entry<String, String> header : mergedHeaders.entrySet()) {
            String headerKey = header.getKey();
            String headerValue = header.getValue();
            if (headerKey != null && headerValue != null) {
                builder.addHeader(headerKey, headerValue);
            }
        }
        // 如果是有body，需要设置requestBody
        if (requestBody != null) {
            // With no body the builder's default method is used; a body is attached only when one
            // is given.
            builder.post(requestBody);
        }
        return builder.build();
    }

    /**
     * 同步执行请求，返回响应
     */
    public Response execute(Request request) throws IOException {
        // The call goes through Firebase Performance so it is timed, and it blocks the calling
        // thread until the response arrives.
        return FirebasePerfOkHttpClient.execute(client.newCall(request));
    }

    public OkHttpClient getClient() {
        return client;
    }

}
