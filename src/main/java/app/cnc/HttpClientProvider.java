package app.cnc;

import c8.A_2;
import c8.C_2;
import c8.D_2;
import c8.E_2;
import c8.x_2;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A single shared client, so every request uses the same connection settings and one cookie store.
 */
public class HttpClientProvider {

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

    private final A_2 client;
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
        client = new A_2.a_2()
                // 配置 CookieJar
                .d(new x_2(cookieManager))
                // 连接/读写超时
                .c(10, TimeUnit.SECONDS)
                .J(10, TimeUnit.SECONDS)
                .I(30, TimeUnit.SECONDS)
                .b();
    }

    /**
     * 构建一个请求
     * @param url 目标地址
     * @param queryParams 追加的请求头
     * @return 构建好的请求
     */
    public C_2 buildRequest(String url, Map<String, String> queryParams) {
        // The map passed here is applied as request headers, not as URL query parameters, even
        // though it arrives from Request.withParams.
        return buildRequestWithBody(url, null, queryParams);
    }

    public C_2 buildRequestWithBody(String url, D_2 requestBody, Map<String, String> queryParams) {
        C_2.a_2 builder = new C_2.a_2()
                .j(url);

        // 合并全局 header + 临时 queryParams
        Map<String, String> mergedHeaders = new HashMap<>(headers);
        if (queryParams != null) {
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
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
                builder.a(headerKey, headerValue);
            }
        }
        // 如果是有body，需要设置requestBody
        if (requestBody != null) {
            // With no body the builder's default method is used; a body is attached only when one
            // is given.
            builder.f(requestBody);
        }
        return builder.b();
    }

    /**
     * 同步执行请求，返回响应
     */
    public E_2 execute(C_2 request) throws IOException {
        // The call goes through Firebase Performance so it is timed, and it blocks the calling
        // thread until the response arrives.
        return FirebasePerfOkHttpClient.execute(client.a(request));
    }

    public A_2 getClient() {
        return client;
    }

}
